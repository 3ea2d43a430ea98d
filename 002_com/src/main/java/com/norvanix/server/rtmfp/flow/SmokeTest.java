/*
 * Test class whose constructor obtains the LogConfig instance and whose single test method has an
 * empty body. A nested runnable reads a stage int, a counter int and a flags byte from a packet
 * buffer, then hands the rest of the buffer to a flow's fragment handler.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.config.LogConfig;
import com.norvanix.server.rtmfp.stats.errors.ErrorCodeException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.Test;

public class SmokeTest {
    private static final Logger LOG = LoggerFactory.getLogger(SmokeTest.class);
    private static final int DUMP_SIZE = 305;

	@Test
	public void testSmoke() throws IOException {
	}

	public SmokeTest() {
		LogConfig.getInstance();
	}




	private class FlowRunnable implements Runnable {

		private PacketBuffer buffer;
		private RtmfpFlow flow;

		private FlowRunnable(PacketBuffer buffer, RtmfpFlow flow) {
			this.buffer = buffer;
			this.flow = flow;
		}

		@Override
		public void run() {
			// The three header values are read in this order before the call, so the handler
			// receives the buffer positioned just after the flags byte.
			int stage = buffer.readInt();
			int counter = buffer.readInt();
			byte flags = buffer.readByte();
			try {
				flow.handleFragment(stage, counter, buffer, flags);
			} catch (ErrorCodeException e) {
				// A failing fragment only prints its stack trace, and the runnable ends normally.
				e.printStackTrace();
			}
		}
	}
}
