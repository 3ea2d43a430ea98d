/*
 * Destination for dumped media data given as byte arrays or Netty channel buffers.
 */
package com.norvanix.media.utils.dump;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;

public interface DataSink {

	public void write(byte[] data);
	
	public void write(ChannelBuffer data);
	
	public void close() throws IOException ;
	
}
