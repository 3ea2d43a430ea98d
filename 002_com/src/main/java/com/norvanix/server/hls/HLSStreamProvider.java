package com.norvanix.server.hls;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.util.url.UrlCodec;
import com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jboss.netty.channel.MessageEvent;

public interface HLSStreamProvider extends IWSClient {

	/**
	 * Read once when the interface is initialised.
	 */
	static final String abrSuffix = Settings.HLS_ABR_STREAM_NAME_SUFFIX.getValue();

	static final String rtspPrefix = "rtsp://";

	static final String rtmpPrefix = "rtmp://";
	
	static final String vodPrefix = "vod://";
	
	static final String vodLivePrefix = "vod-live://";


	/**
	 * Decodes first. URL-based names become the hex of their UTF-8 bytes so they can serve as a
	 * single path segment, while names like "stream1" pass through unchanged.
	 */
	public static String sanitizeName(String name) {
		return normalizeName(name, true);
	}
	
	public static String normalizeName(String name, boolean decode) {
		String normName = decode ? UrlCodec.decode(name) : name;
		// Returns the input undecoded when the decoded name is shorter than 4 characters, e.g.
		// "a%20" decodes to "a " and comes back as "a%20".
		if (Strings.isNullOrEmpty(normName) || normName.length() < 4) {
			return name;
		}
		if (isUrlBased(normName)) {
			return HexUtil.toHex(normName.getBytes(StandardCharsets.UTF_8));
		} else {
			return normName;
		}
	}

	static boolean isRtspUrl(String name) {
		return name.startsWith(rtspPrefix);
	}

	static boolean isRtmpUrl(String name) {
		return name.startsWith(rtmpPrefix);
	}

	static boolean isVodUrl(String name) {
		return name.startsWith(vodPrefix) || name.startsWith(vodLivePrefix);
	}

	static boolean isUrlBased(String name) {
		return isRtspUrl(name) || isRtmpUrl(name) || isVodUrl(name);
	}

	/**
	 * Handle a manifest request for this stream
	 */
	public void handleRequest(MessageEvent e);

	/**
	 * @return HLSStreamProvider state info
	 */
	public ProviderState getState();

	/**
	 * Delete resources
	 */
	public void release();
	
	/**
	 * @return HLSStreamProvider last access time
	 */
	public long getLastAccessTime();

	/**
	 * Close the session
	 */
	public void close();

	/**
	 * Get outputwriters for each profile
	 */
	public Map<IVideoStreamProfile,IFFHLSOutputWriter> getOutputWriters();
	
	public JavaHLSOutputWriter getHlsWriter();

	/**
	 * Get hlsOutputWriter by profile index or stream name
	 */
	public IFFHLSOutputWriter getOutputWriter(String outStreamName);
	
	/**
	 * @return stream name
	 */
	public String getStreamName();

	/**
	 * @return related stream
	 */
	public Stream getStream2();
	
	public WCS4Handler getWcs4Handler();
	
	/**
	 * Check valid client credentials
	 */
	boolean checkAuth(String hash, String clientChannelId);
	
	/**
	 * Get current provider session id
	 */
	int getSessionId();

	/**
	 * Update last access time
	 */
	void touch();

}
