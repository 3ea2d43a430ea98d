/*
 * Replays a length-prefixed dump of raw RTP packets carrying VP8 through the Vp8Depacketizer and a
 * VP8 decoder, showing each decoded picture in the window inherited from AvcPlayerTest. Timestamps
 * and sequence numbers come from the parsed packets. Playback is paced at about 33 ms per decoded
 * unit.
 */
package com.norvanix.media.utils.dump;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.rtp.vp8.Vp8Depacketizer;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.utils.AVRational;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.Server;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class Vp8PlayerTest extends AvcPlayerTest {

	@BeforeClass
	public static void startServer() throws IOException{
		Server.main(new String[]{});
	}

	@Override
	@Test
	public void playFile() throws FileNotFoundException, TranscoderException, InterruptedException {

		LengthPrefixedReader reader = new LengthPrefixedReader(
				"/usr/local/MediaHost/vp8_dump_dir/192.168.1.74:40508/192.168.1.12:8443-43affb81-c584-44e5-9bfb-9cb1927e5019.vp8raw");

		Vp8Depacketizer d = new Vp8Depacketizer(new MockMediaClient("TEST"));
		FFDecoder decoder;
		// Uses the same 1/90000 time base as the H264 players.
		decoder = FFCodecFactory.createDecoder(new DecoderConfig("VP8", new AVRational(1, 90000), true));
		DecoderResult res;

		while (reader.hasNext()) {

			RtpPacket p = RtpPacket.parse(reader.readFrame());

			d.addPacket(p);

			AbstractDepacketizer nalHeader;
			while ((nalHeader = d.getDepacketizer()) != null) {
				// A unit without a header is skipped, and continue moves on without the 33 ms
				// pause.
				if(nalHeader.getHeader()==null){
					continue;
				}
				res = decoder.decode(nalHeader.getPayload(true), nalHeader.getTimestamp(), nalHeader.getSeqNumber(), nalHeader.getPayloadType(), nalHeader.getClockRate(),
						nalHeader.getHeader());

				// A null result means no picture came from this unit, so nothing is shown or
				// released.
				if (res != null) {
					showFrame(res);
					res.decrementRef();
				}
				Thread.sleep(33);
			}

		}

		decoder.close();
		d.reset();
	}

}
