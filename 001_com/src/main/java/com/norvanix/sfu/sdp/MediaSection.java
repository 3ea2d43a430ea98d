/*
 * Common view over one parsed m= section, whatever its kind. SdpParser obtains sections through
 * create, and SdpConversions reads their direction, ids, codecs, SSRCs and rids to fill the
 * MediaInfo of an answer.
 */
package com.norvanix.sfu.sdp;

import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.sfu.session.MediaType;

import java.util.List;
import java.util.Map;

import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;

public interface MediaSection {
    /**
     * Matches the exact m= media type string; any other type returns null, so callers must check
     * the result, as SdpParser does by skipping it.
     */
    static MediaSection create(MediaDescription query, Codecs config) throws SdpParseException {
        switch (query.getMedia().getMediaType()) {
        case "audio":
            return new AudioDescription(query, config);
        case "video":
            return new VideoDescription(query, config);
        case "application":
            return new DataChannelDescription(query, config);
        default:
            return null;
        }
    }

	MediaType getKind();

	SdpDirection getDirection();

	String getMediaId();

	List<String> getTokens();

	List<Codec> getExtraCodecs();

	/**
	 * Adds an attribute after parsing; SdpParser uses it to give a section the session-level
	 * fingerprint.
	 */
	void putAttribute(String name, String value);

	Map<Integer, List<FmtpParams>> getPayloadTypes();

	List<String> getRids();

	String getFingerprint();

	String getAttribute(String name);

	MediaStreamInfo getSenderInfo();

	String getIcePassword();

	String getIceUfrag();

	List<Long> getSsrcs();

	List<List<Long>> getSsrcGroups();

	String getRtxId();
}
