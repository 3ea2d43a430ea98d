// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry): a publisher that feeds media into a live stream of an application instance of the
// host. Here it keeps the published stream and counts what is written to it; nothing is played out.
package com.wowza.wms.stream.publish;

import com.wowza.wms.vhost.VHostSingleton;

public class Publisher {

	/**
	 * The stream a publisher feeds while it is published.
	 */
	public static final class Stream {
		private final String name;
		private final String type;
		private long audioFrames;
		private long videoFrames;
		private long bytes;
		private long lastTimecode;

		Stream(String name, String type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}
	}

	private final VHostSingleton vhost;
	private final String applicationName;
	private final String appInstance;
	private String fileExtension;
	private String streamType;
	private Stream stream;
	private boolean closed;

	private Publisher(VHostSingleton vhost, String applicationName, String appInstance) {
		this.vhost = vhost;
		this.applicationName = applicationName;
		this.appInstance = appInstance;
	}

	public static Publisher createInstance(VHostSingleton vhost, String applicationName, String appInstance) {
		return new Publisher(vhost, applicationName, appInstance);
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public synchronized void publish(String name, String type) {
		if (closed) {
			throw new IllegalStateException("Publisher for " + vhost.getName() + "/" + applicationName + "/" + appInstance + " is closed");
		}
		stream = new Stream(name, type != null ? type : streamType);
	}

	public synchronized void unpublish() {
		stream = null;
	}

	public synchronized void close() {
		stream = null;
		closed = true;
	}

	public synchronized Stream getStream() {
		return stream;
	}

	/**
	 * Here and in addVideoData the bytes are dropped, only len and timecode kept; the host's
	 * Publisher writes them into the stream.
	 */
	public synchronized void addAudioData(byte[] data, int len, long timecode) {
		Stream s = published();
		s.audioFrames++;
		s.bytes += len;
		s.lastTimecode = timecode;
	}

	public synchronized void addVideoData(byte[] data, int len, long timecode) {
		Stream s = published();
		s.videoFrames++;
		s.bytes += len;
		s.lastTimecode = timecode;
	}

	private Stream published() {
		if (stream == null) {
			throw new IllegalStateException("Nothing published (" + fileExtension + ")");
		}
		return stream;
	}
}
