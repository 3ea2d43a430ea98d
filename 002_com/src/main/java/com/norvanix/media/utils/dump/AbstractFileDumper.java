/*
 * Base for data sinks that write raw bytes to a file, creating missing parent directories first.
 * Subclasses append content through writeBytes or writeBuffer and release the file with close. The
 * file is opened read-write at position 0 without truncation, so an existing file is overwritten
 * from its start and any longer tail remains.
 */
package com.norvanix.media.utils.dump;

import com.norvanix.sdk.client.MediaClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

/**
 * Base class for file dumpers
 */
public abstract class AbstractFileDumper implements DataSink {
	
    protected final Logger log;
	private RandomAccessFile file;

	public AbstractFileDumper(MediaClient client, String path) throws IOException {
		log=client.getWCSClient().getLogger(AbstractFileDumper.class.toString());

		new File(path).getParentFile().mkdirs();
		file = new RandomAccessFile(path, "rw");
	}
	
	public void writeBytes(byte[] data) throws IOException {
		file.write(data);			
	}
	
	public void writeBuffer(ChannelBuffer data) throws IOException {
		byte[] b = new byte[data.readableBytes()];
		// Copies the readable bytes without moving the reader index, so the caller's buffer stays
		// unchanged.
		data.getBytes(data.readerIndex(), b );
		file.write(b);
	}
	
	public void close() throws IOException {
		file.close();
	}
	
}
