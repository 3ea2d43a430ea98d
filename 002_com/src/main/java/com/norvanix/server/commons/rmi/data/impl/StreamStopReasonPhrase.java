/*
 * Reason phrases attached when a stream stops or fails, held as public static String fields in a
 * class with no methods; each phrase is used as written. The final fields are compile-time
 * constants, so the compiler copies their text into the classes that use them, and a changed
 * phrase reaches such a class only after that class is recompiled.
 */
package com.norvanix.server.commons.rmi.data.impl;

public class StreamStopReasonPhrase {

	/**
	 * Failures in the ICE and DTLS steps, including loss of ICE keep-alive and a DTLS fingerprint
	 * mismatch.
	 */
	public static final String ICE_FAILED = "Failed by ICE error";
	public static final String ICE_TIMEOUT = "Failed by ICE timeout";
	public static final String ICE_KEEP_ALIVE_FAILED = "Failed by ICE keep alive";
	public static final String DTLS_WRONG_FINGERPRINT = "Failed by DTLS fingerprint error";
	public static final String DTLS_FAILED = "Failed by DTLS error";
	/**
	 * HLS and RTMP writer failures, followed by the two RTP-related failures.
	 */
	public static final String FF_HLS_WRITER_FAILED = "Failed by HLS writer error";
	public static final String FF_RTMP_WRITER_FAILED = "Failed by RTMP writer error";
	public static final String RTP_ACTIVITY_FAILED = "Failed by RTP activity";
	public static final String RTP_IDLE_BITRATE_FAILED = "Failed by idle bitrate";
	/**
	 * Stops that come from a session disconnect, a REST /terminate call, the publisher stopping,
	 * or the user.
	 */
	public static final String SESSION_DISCONNECTED = "Stopped by session disconnect";
	public static final String STOPPED_BY_REST = "Stopped by rest /terminate";
	public static final String STOPPED_BY_PUBLISHER = "Stopped by publisher stop";
	public static final String STOPPED_BY_USER = "Stopped by user";
	public static final String ERROR = "Failed by error";
	public static final String ADD_STREAM_TO_PROXY_FAILED = "Failed to add stream to proxy";
	public static final String DISTRIBUTOR_STOPPED = "Distributor stopped";
	/**
	 * Rejections for a publish stream or session that is not ready or does not exist, and for a
	 * name or media session id that is null or already taken.
	 */
	public static final String PUBLISH_STREAM_NOT_READY = "Publish stream is not ready";
	public static final String STREAM_NOT_FOUND = "Stream not found";
	public static final String STREAM_NAME_IN_USE = "Stream name is already in use";
	public static final String MEDIASESSION_ID_NULL = "MediaSessionId is null";
	public static final String MEDIASESSION_ID_IN_USE = "MediaSessionId is already in use";
	public static final String SESSION_NOT_READY = "Session not ready";
	public static final String SESSION_NOT_EXIST = "Session does not exist";
	/**
	 * RTSP and file source failures: bad format, failed connect, missing stream, agent shutdown,
	 * bad URI, and read or streaming errors.
	 */
	public static final String RTSP_WRONG_FORMAT = "Rtsp has wrong format";
	public static final String FILE_WRONG_FORMAT = "File has wrong format";
	public static final String RTSP_CONNECT_FAILED = "Failed to connect to rtsp stream";
	public static final String RTSP_STREAM_NOT_FOUND = "Rtsp stream not found";
	public static final String RTSP_AGENT_SHUTDOWN = "RtspAgent shutdown";
	public static final String STREAM_FAILED = "Stream failed";
	public static final String NO_COMMON_CODECS = "No common codecs";
	public static final String BAD_RTSP_URI = "Bad URI";
	public static final String FILE_STREAM_EXCEPTION = "Got exception while streaming file";
	public static final String REQUESTED_STREAM_SHUTDOWN = "Requested stream shutdown";
	public static String FAILED_TO_READ_FILE = "Failed to read file";
	public static final String FILE_NOT_FOUND = "File not found";

	public static final String FAILED_TO_CONNECT_TO_ORIGIN_STREAM = "Failed to connect to origin stream";
	public static final String CDN_STREAM_NOT_FOUND = "CDN stream not found";
	public static final String FAILED_TO_GET_AGENT_STORAGE = "Failed to get agent storage";
	public static final String AGENT_ORIGIN_STREAM_SHUTDOWN = "Agent servicing origin stream is shutting down";

	public static final String KEEP_ALIVE_TERMINATED = "Terminated by keep-alive";

	/**
	 * Refusals for server load, transcoding that is required but disabled, restricted access, and
	 * no available transcoder.
	 */
	public static final String SERVER_OVERLOAD = "Server overload";

	public static final String TRANSCODING_REQUIRED_BUT_DISABLED = "Transcoding required, but disabled";

	public static final String RESTRICTED_ACCESS = "Restricted access";

	public static final String NO_AVAILABLE_TRANSCODERS = "No available transcoders";
}
