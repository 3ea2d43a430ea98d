/*
 * Builds the "video" media description of an SDP offer or answer for a stream session. The
 * description can be left out (null), sent as an inactive zero-port section, sent as an inactive
 * description, or sent as a full active description. One attribute vector and one payload-type
 * vector are created per call and filled in order: mid, codec rtpmaps, then feedback, extmap,
 * simulcast, ICE, direction and ssrc lines. Codecs come from the remote media info when there is
 * one, otherwise from the local codec set. H264 profiles listed in a setting are read at
 * construction and dropped from remote codec lists.
 */
package com.norvanix.media.sdp2;

import com.norvanix.media.PlayerType;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.DynamicCodec;
import com.norvanix.media.codec.video.AudioCodecSetting;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.session2.DescriptionConfig;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaStreamSession;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rest.RestClient;
import com.google.common.base.Strings;

import gov.nist.core.NameValue;
import gov.nist.javax.sdp.fields.AttributeField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;

import org.ice4j.ice.Agent;
import org.ice4j.ice.IceMediaStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdpFactoryImpl extends BaseSdpBuilder {

	/**
	 * Reference codec order used when ordering remote codecs for a session that has no proxy and a
	 * provider that is not WebRTC; the static block fills it with a VideoCodec and an
	 * AudioCodecSetting.
	 */
	static List<Codec> defaultCodecs = new LinkedList<>();

	private static Logger log = LoggerFactory.getLogger("VideoSdpFactory");

	/**
	 * Number of leading characters of a profile-level-id that are compared against the exclusions,
	 * e.g. "42e01f" gives "42".
	 */
	private static final int PROFILE_PREFIX_LENGTH = 2;
	/**
	 * Lowercased profile prefixes to skip; filled once by the constructor, so a later change to
	 * the setting does not affect an existing instance.
	 */
	private ArrayList<String> excludedProfiles = new ArrayList<>();

	static {
		defaultCodecs = new LinkedList<>();
		defaultCodecs.add(new VideoCodec());
		defaultCodecs.add(new AudioCodecSetting());
	}

	public SdpFactoryImpl(MediaStreamSession mediaStream, Codecs codecs) {
		super(mediaStream, codecs);
		loadExcludedProfiles();

	}


	@Override
	public MediaDescription createMediaDescription2(final SdpMediaInfo mediaProcessor, Connection connection, final DescriptionConfig config, RtpSsrcInfo rtpSsrcInfo, boolean createIceAttributes, List<HeaderExtensionType> extensions, int mid) throws SdpException, IOException {
		// Because && binds tighter than ||, the last clause is (mediaProcessor == null &&
		// !controlling): a non-controlling side always needs remote media info.
		if (!Settings.VIDEO_ENABLED.getValue() || config == null || config.getSdpState() == null || mediaProcessor == null && !config.isControlling()) {
			if (log.isDebugEnabled()) {
				log.debug("Return null sdp\n" + config + "\nmediaProcessor " + mediaProcessor);
			}
			return null;
		}

		final MediaStreamSession streamSession = config.getSession();

		// True only when every link of the client chain is present and the client is a
		// RestClient. Any null link yields false.
		boolean restclient = streamSession != null && streamSession.getMediaClient() != null
				&& streamSession.getMediaClient().getWCSClient() != null
				&& streamSession.getMediaClient().getWCSClient().getClient() != null
				? streamSession.getMediaClient().getWCSClient().getClient() instanceof RestClient : false;

		// controlling side without a media processor (and not a REST client) gets no video section
		if (streamSession != null && streamSession.getMediaProcessor() == null && config.isControlling() && !restclient) {
			if (log.isDebugEnabled()) {
				log.debug("Return null sdp\n" + config);
			}
			return null;
		}
		// Both vectors are appended to by every later step; adding the mid attribute first puts it
		// ahead of all codec attributes.
		Vector<AttributeField> attributes = new Vector<>();
		Vector<String> rtpAvpTypes = new Vector<>();
		addMidAttribute(attributes);

		addCodecs(mediaProcessor, streamSession, rtpAvpTypes, attributes, config);

		// With no usable payload type, a non-controlling side still answers with an inactive
		// zero-port section listing the remote dynamic payload types, while a controlling side
		// omits video.
		if (rtpAvpTypes.size() == 0) {
			if (!config.isControlling() && mediaProcessor != null) {
				if (log.isDebugEnabled()) {
					log.debug("Return empty sdp controlling false and mediaProcessor not available");
				}
				addDynamicPayloadTypes(mediaProcessor, rtpAvpTypes);
				return createInactiveSdp(attributes, rtpAvpTypes);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Return null sdp");
				}
				return null;
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Return empty sdp, no rtp avp types");
			}
			// A session whose processor is missing or inactive gets an inactive description only
			// outside a SIP call; inside one it falls through to the active description.
			if (streamSession != null && (streamSession.getMediaProcessor() == null || SdpDirection.inactive.equals(streamSession.getMediaProcessor().getSdpState()))) {
				if (mediaStream.getMediaSession().getSipCall() == null) {
					return createInactiveMediaDescription(attributes, rtpAvpTypes, "video");
				}
			}
		}
		return createActiveSdp(connection, config, rtpSsrcInfo, createIceAttributes, attributes, rtpAvpTypes, mediaProcessor, extensions, mid);
	}

	/**
	 * Besides building the zero-port section, tears down ICE for video and marks the stream
	 * inactive; this teardown runs even when createZeroPortSdp returns null.
	 */
	private MediaDescription createInactiveSdp(Vector<AttributeField> attributes, Vector<String> rtpAvpTypes) throws SdpException {
		MediaDescription zeroPortSdp = createZeroPortSdp(attributes, rtpAvpTypes);
		Agent agent = mediaStream.getMediaSession().getAgent();
		if (agent != null) {
			IceMediaStream iceMediaStream = agent.getStream("video");
			if (iceMediaStream != null) {
				agent.removeStream(iceMediaStream);
			}
		}
		mediaStream.setIceMediaStream(null);
		mediaStream.setSdpState(SdpDirection.inactive);
		return zeroPortSdp;
	}

	private MediaDescription createActiveSdp(Connection connection, DescriptionConfig config, RtpSsrcInfo rtpSsrcInfo, boolean createIceAttributes, Vector<AttributeField> attributes, Vector<String> rtpAvpTypes, SdpMediaInfo processor, List<HeaderExtensionType> extensions, int mid) throws SdpException, IOException {
		// The port is the stream's local port, the profile is RTP/SAVPF for RTC sessions and
		// RTP/AVP otherwise, and the format list keeps the order in which codecs were added.
		MediaDescription description = SdpFactory.getInstance().createMediaDescription("video", mediaStream.getLocalPort(), 1, isRtcSession() ? "RTP/SAVPF" : "RTP/AVP", rtpAvpTypes.toArray(new String[0]));
		description.setConnection(connection);

		// The wildcard "*" applies FIR, NACK and PLI feedback to every listed payload type.
		AttributeField attributeF = new AttributeField();
		attributeF.setName("rtcp-fb");
		attributeF.setValue("* ccm fir");
		attributes.add(attributeF);
		attributeF = new AttributeField();
		attributeF.setName("rtcp-fb");
		attributeF.setValue("* nack");
		attributes.add(attributeF);
		attributeF = new AttributeField();
		attributeF.setName("rtcp-fb");
		attributeF.setValue("* nack pli");
		attributes.add(attributeF);

		// The custom id attribute is written only for a positive mid; zero or a negative value
		// skips it.
		if (mid > 0) {
			attributeF = new AttributeField();
			attributeF.setName("x-norvanix-unique-id");
			attributeF.setValue(mid + "");
			attributes.add(attributeF);
		}


		if (isRtcSession()) {
			attributeF = new AttributeField();
			attributeF.setName("rtcp-fb");
			attributeF.setValue("* goog-remb");
			attributes.add(attributeF);
		}
		addExtmapAttributes(attributes, processor, extensions);

		// Each remote rid is mirrored to the opposite direction, and its first token is added to
		// the simulcast list. For example, rids "h send" and "l send" give "a=rid:h recv",
		// "a=rid:l recv" and "a=simulcast:recv h;l". The direction word comes from the first rid
		// only, and the trailing ";" is cut off by the substring call.
		if (processor != null && processor.isSimulcast()) {
			attributeF = new AttributeField();
			String simulcast = null;
			for (String content : processor.getRids()) {
				AttributeField ridAttr = new AttributeField();
				ridAttr.setName("rid");
				String value = null;
				if (content.contains("send")) {
					if (simulcast == null) {
						simulcast = "recv ";
					}
					value = content.replaceAll("send", "recv");
					simulcast += value.split(" ")[0] + ";";
				} else {
					if (simulcast == null) {
						simulcast = "send ";
					}
					value = content.replaceAll("recv", "send");
					simulcast += value.split(" ")[0] + ";";
				}
				ridAttr.setValue(value);
				attributes.add(ridAttr);
			}
			simulcast = simulcast.substring(0, simulcast.length() - 1);
			attributeF.setName("simulcast");
			attributeF.setValue(simulcast);
			attributes.add(attributeF);
		}
		MediaSession media = mediaStream.getMediaSession();
		// ICE and direction attributes go in first; the ssrc attribute is added and sending
		// enabled on the video session only when the local state is sendonly or sendrecv.
		addIceAttributes(createIceAttributes, attributes, media, "video", config.isControlling(), mid);
		addStateAttribute(config, attributes);
		if (SdpDirection.sendonly.equals(config.getSdpState()) || SdpDirection.sendrecv.equals(config.getSdpState())) {
			addSsrcAttribute(rtpSsrcInfo, attributes);
			media.getVideoSession().setSendAllowed(true);
		}
		description.setAttributes(attributes);
		return description;
	}

	private MediaDescription createZeroPortSdp(Vector<AttributeField> attributes, Vector<String> rtpAvpTypes) throws SdpException {
		if (!isRtcSession() && Settings.SIP_REMOVE_VIDEO_SDP_SECTION_INSTEAD_OF_ADDING_INACTIVE_WITH_ZERO_PORT.getValue()) {
			return null;
		}
		MediaDescription description = SdpFactory.getInstance().createMediaDescription("video", 0, 1, isRtcSession() ? "RTP/SAVPF" : "RTP/AVP", rtpAvpTypes.toArray(new String[0]));
		description.setConnection(SdpFactory.getInstance().createConnection("0.0.0.0"));

		AttributeField inactiveAttr = new AttributeField();
		// The NameValue is built as a flag, so only the name "inactive" is written, with no value.
		inactiveAttr.setAttribute(new NameValue(SdpDirection.inactive + "", "", true));
		attributes.add(inactiveAttr);
		description.setAttributes(attributes);
		return description;
	}

	private void addCodecs(SdpMediaInfo processor, MediaStreamSession proxy, Vector<String> rtpAvpTypes, Vector<AttributeField> attributes, DescriptionConfig config) throws SdpException {
		if (processor != null) {
			addInviteCodecs(processor, proxy, rtpAvpTypes, attributes);
		} else {
			addLocalCodecs(proxy, rtpAvpTypes, attributes);
		}
	}

	/**
	 * Supplies format numbers for the zero-port section, taken from the remote dynamic codecs in
	 * their given order.
	 */
	private void addDynamicPayloadTypes(SdpMediaInfo processor, Vector<String> rtpAvpTypes) {
		for (DynamicCodec codec : processor.getDynamicCodecs()) {
			rtpAvpTypes.add(codec.getPt() + "");
		}

	}

	/**
	 * For a stream whose id contains "CLIENT-" and that has a proxy, local video codecs are
	 * ordered by the proxy processor's codec list, and this path assumes that processor is
	 * non-null. All other streams use local priority. Each codec then adds its payload type and an
	 * rtpmap.
	 */
	private void addLocalCodecs(MediaStreamSession proxy, Vector<String> rtpAvpTypes, Vector<AttributeField> attributes) throws SdpException {
		List<Codec> videoCodecs = codecs.getVideoCodecs();
		if (log.isDebugEnabled()) {
			log.info("SdpFactory create: videoCodecs: " + videoCodecs);
		}
		if (proxy != null && mediaStream.getId().contains("CLIENT-")) {
			List<Codec> proxyCodecs = proxy.getMediaProcessor().getCodecs();
			// When enabled, H264 entries with packetization mode 0 are removed through the
			// iterator from the list that the proxy's getCodecs returned, before it is used for
			// ordering.
			if (Settings.PROXY_USE_H264_PACKETIZATION_MODE_1_ONLY.getValue()) {
				// drop proxy H264 codecs that use packetization mode 0
				for (Iterator<Codec> iterator = proxyCodecs.iterator(); iterator.hasNext(); ) {
					Codec codec = iterator.next();
					if (codec.getName().equals("H264")) {
						int packetizationMode = FmtpParams.getPacketizationMode(codec.getFormats());
						if (packetizationMode == 0) {
							iterator.remove();
							if (log.isDebugEnabled()) {
								log.debug("Removed proxy codec " + codec);
							}
						}
					}
				}
			}
			Codecs.sortByPriorityList(videoCodecs, proxyCodecs);
		} else {
			Codecs.sortByPriority(videoCodecs);
		}

		for (Codec codec : videoCodecs) {
			rtpAvpTypes.add(codec.getPt() + "");
			writeRtpMap(codec, attributes);
		}
	}


	/**
	 * Ordering of the remote codec list depends on the case. A "CLIENT-" stream with a proxy
	 * follows the proxy's codecs. Any other stream with a proxy either collects codecs from the
	 * proxy or, when avoid-transcoding is disabled, uses local priority. WebRTC without a proxy
	 * uses local priority, and everything else follows defaultCodecs.
	 */
	private void addInviteCodecs(SdpMediaInfo processor, MediaStreamSession proxy, Vector<String> rtpAvpTypes, Vector<AttributeField> attributes) throws SdpException {
		if (log.isDebugEnabled()) {
			log.debug("addMyCodecsFromInvite processor " + processor + " proxy " + proxy);
		}
		List<Codec> myCodecsList = processor.getCodecs();

		if (proxy != null) {
			if (mediaStream.getId().contains("CLIENT-")) {
				if (log.isDebugEnabled()) {
					log.debug("Sort codecs based on proxy session: " + myCodecsList);
				}
				Codecs.sortByPriorityList(myCodecsList, proxy.getMediaProcessor().getCodecs());
			} else {
				// Unless the avoid-transcoding algorithm is disabled, the codecs are collected from the proxy session.
				// Otherwise they are sorted by local priority.
				if (!Settings.DISABLE_RTC_AVOID_TRANSCODING_ALG.getValue()) {
					if (log.isDebugEnabled()) {
						log.debug("Sort codecs based on proxy session: " + myCodecsList);
					}
					collectCodecs(myCodecsList, proxy);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Sort codecs based on local priority: " + myCodecsList);
					}
					Codecs.sortByPriority(myCodecsList);
				}
			}
		} else if (PlayerType.isWebRtc(mediaStream.getMediaSession().getMediaProvider())) {
			Codecs.sortByPriority(myCodecsList);
		} else {
			Codecs.sortByPriorityList(myCodecsList, defaultCodecs);
		}

		// Each codec's remote fmtp list is looked up by payload type. For example,
		// profile-level-id "64001f" gives prefix "64", and if "64" is excluded, the codec adds
		// neither a format number nor an rtpmap. A missing id or one shorter than two characters
		// keeps the codec.
		for (Codec codec : myCodecsList) {
			String profileLevelId = FmtpParams.getProfileLevelId((List) processor.getRemoteFormats().get(codec.getPt()));
			if (!Strings.isNullOrEmpty(profileLevelId) && profileLevelId.length() >= PROFILE_PREFIX_LENGTH) {
				String profile = profileLevelId.substring(0, PROFILE_PREFIX_LENGTH);
				if (excludedProfiles.contains(profile.toLowerCase())) {
					if (log.isDebugEnabled()) {
						log.debug("Exclude profile " + profileLevelId);
					}
					continue;
				}
			}
			rtpAvpTypes.add(codec.getPt() + "");
			// Remote formats are written back with the codec, together with whether the session's
			// stream is published.
			writeRtpMapAndFormats(codec, (List) processor.getRemoteFormats().get(codec.getPt()), attributes, isStreamPublished());
		}
	}

	/**
	 * Reports false when the media session has no stream.
	 */
	private boolean isStreamPublished() {
		boolean published = false;
		if (mediaStream.getMediaSession().getStream() != null) {
			published = mediaStream.getMediaSession().getStream().isPublished();
		}
		return published;
	}

	private void loadExcludedProfiles() {
		// The setting is split on commas, and each entry is lowercased to match the lowercased
		// prefix check but otherwise kept as written.
		String[] profileNames = Settings.WEBRTC_SDP_H_264_EXCLUDE_PROFILES.getValue().split(",");
		for (String profileName : profileNames) {
			excludedProfiles.add(profileName.toLowerCase());
		}

	}
}
