/*
 * Builds Session Description Protocol text as CRLF-terminated lines: a fixed session header in
 * SDP_TEMPLATE, plus one media section per output that marks the media send-only. The media
 * sections carry no session header, so they form a full description only after SDP_TEMPLATE.
 */
package com.norvanix.media.mix;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.sdp.SdpDirection;

public class SdpBuilder {
	
	private static final String EQUALS = "=";
	private static final String SPACE = " ";
	private static final String COLON = ":";
	private static final String SEMICOLON = ";";
	private static final String CRLF = "\r\n";
	private static final String VERSION_LINE = "v"+EQUALS;
	private static final String ORIGIN_LINE = "o"+EQUALS;
	private static final String CONNECTION_LINE = "c"+EQUALS;
	private static final String TIMING_LINE = "t"+EQUALS;
	private static final String MEDIA_LINE = "m"+EQUALS;
	private static final String ATTRIBUTE_LINE = "a"+EQUALS;
	private static final String SLASH = "/";
	private static final String ORIGIN_VALUE = "- 1988962254 1988962254 IN IP4 0.0.0.0";
	private static final String CONNECTION_VALUE = "IN IP4 0.0.0.0";
	private static final String TIMING_VALUE = "0 0";
	private static final String PACKETIZATION_MODE = "packetization-mode=1";
	private static final String ZERO = "0";
	
	private static final String VIDEO_MEDIA_LINE = "m=video 0 RTP/AVP ";
	private static final String AUDIO_MEDIA_LINE = "m=audio 0 RTP/AVP ";
	
	// session-level part of the description, without media lines
	protected static final String SDP_TEMPLATE =VERSION_LINE+ZERO+CRLF+
			ORIGIN_LINE+ORIGIN_VALUE+CRLF+
			CONNECTION_LINE+CONNECTION_VALUE+CRLF+
			TIMING_LINE+TIMING_VALUE+CRLF;
	
	
	/**
	 * Produces an m= line, an rtpmap line and an fmtp line for the codec's payload type, then the
	 * direction line. For example, payload type 96, name H264, rate 90000 and profile level 42e01f
	 * give m=video 0 RTP/AVP 96, a=rtpmap:96 H264/90000 and a=fmtp:96 profile-level-id=42e01f;
	 * packetization-mode=1.
	 */
	public static String buildVideoDescription(Codec codec, String profileLevel) {
		StringBuilder result = new StringBuilder().append(VIDEO_MEDIA_LINE).append(codec.getPt()).append(CRLF);
		result.append(ATTRIBUTE_LINE).append("rtpmap").append(COLON).append(codec.getPt());
		result.append(SPACE).append(codec.getName()).append(SLASH).append(codec.getSampleRate()).append(CRLF);
		result.append(ATTRIBUTE_LINE).append("fmtp").append(COLON).append(codec.getPt()).append(SPACE);
		result.append("profile-level-id").append(EQUALS).append(profileLevel).append(SEMICOLON).append(SPACE);
		result.append(PACKETIZATION_MODE).append(CRLF);
		result.append(ATTRIBUTE_LINE).append(SdpDirection.sendonly.toString().toLowerCase()).append(CRLF);
		return result.toString();
	}
	
	/**
	 * Same layout as the video section but without an fmtp line, and with the channel count added
	 * to rtpmap; pt 111, opus, 48000 and 2 give a=rtpmap:111 opus/48000/2.
	 */
	public static String buildAudioDescription(int pt, String name, int sampleRate, int channels) {
		StringBuilder result = new StringBuilder().append(AUDIO_MEDIA_LINE).append(pt).append(CRLF);
		result.append(ATTRIBUTE_LINE).append("rtpmap").append(COLON).append(pt);
		result.append(SPACE).append(name).append(SLASH).append(sampleRate).append(SLASH).append(channels).append(CRLF);
		result.append(ATTRIBUTE_LINE).append(SdpDirection.sendonly.toString().toLowerCase()).append(CRLF);
		return result.toString();
	}
}
