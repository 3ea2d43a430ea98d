/*
 * Turns a SessionInfo into a javax.sdp SessionDescription. Session-level lines come first: version
 * 0, an origin and connection on the external address, optional AS/TIAS bandwidth, the user-agent
 * name, one time entry, then msid-semantic, a BUNDLE group of every mid and, when requested,
 * setup:actpass. Each MediaInfo is then handed to a fresh MediaSdpBuilder, and the resulting m=
 * block gets an msid line tying it to the session stream id. MediaInfo and SessionInfo are plain
 * mutable holders filled by SdpConversions.
 */
package com.norvanix.sfu.sdp;

import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.sfu.session.MediaType;

import gov.nist.javax.sdp.fields.AttributeField;
import gov.nist.javax.sdp.fields.BandwidthField;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sdp.SessionName;
import javax.sdp.Time;
import javax.sdp.Version;

import org.bouncycastle.tls.crypto.TlsCertificate;
import org.ice4j.ice.LocalCandidate;

public class SdpBuilder {

    /**
     * session.media must be non-null, since it is iterated for both the bundle group and the m=
     * blocks; its order sets the order of mids in the group and of the m= sections.
     */
    public SessionDescription buildSessionDescription(SessionInfo session) throws SdpException, IOException {
        SessionDescription sessionDescription = SdpFactory.getInstance().createSessionDescription();

        Version version = SdpFactory.getInstance().createVersion(0);
        sessionDescription.setVersion(version);

        // Session id is fixed at 0 and the session version is the current time in milliseconds, so
        // a description built later normally carries a larger version.
        Origin origin = SdpFactory.getInstance().createOrigin("MediaServer", 0l, new Date().getTime(), "IN", "IP4",
                SoftphoneFactory.getExternalInetAddress().getHostAddress());
        sessionDescription.setOrigin(origin);

        applyBandwidth(sessionDescription);

        SessionName sessionName = SdpFactory.getInstance().createSessionName(Settings.USER_AGENT.getValue());
        sessionDescription.setSessionName(sessionName);

        Connection connection = SdpFactory.getInstance()
                .createConnection(SoftphoneFactory.getExternalInetAddress().getHostAddress());
        sessionDescription.setConnection(connection);

        Time time = SdpFactory.getInstance().createTime();
        Vector times = new Vector();
        times.add(time);
        sessionDescription.setTimeDescriptions(times);

        Vector sessionAttributes = new Vector();
        Vector mediaDescriptions = new Vector();

        AttributeField msidSemanticAttr = new AttributeField();
        msidSemanticAttr.setName("msid-semantic");
        msidSemanticAttr.setValue("WMS " + session.sessionStreamId);
        sessionAttributes.add(msidSemanticAttr);

        // Appends every mid after the uppercase semantic, e.g. mids 0 and 1 give "BUNDLE 0 1"; an
        // empty media list leaves just "BUNDLE".
        String bundle = "bundle".toUpperCase();
        for (MediaInfo media : session.media) {
            bundle += " " + media.mediaId;
        }

        AttributeField bundleAttr = new AttributeField();
        bundleAttr.setName("group");
        bundleAttr.setValue(bundle);
        sessionAttributes.add(bundleAttr);

        if (session.actpass) {
            AttributeField setupAttr = new AttributeField();
            setupAttr.setName("setup");
            setupAttr.setValue("actpass");
            sessionAttributes.add(setupAttr);
        }

        for (MediaInfo info : session.media) {
            // The session-wide actpass choice is copied onto each MediaInfo before its block is
            // built, so the per-media builder receives it with the rest of the section's data.
            info.actpass = session.actpass;
            MediaSdpBuilder mediaBuilder = new MediaSdpBuilder();
            MediaDescription mediaDescription = mediaBuilder.buildMediaDescription(info, connection);

            // Value is the session stream id followed by the track's stream id, matching the WMS
            // id announced in msid-semantic, so every m= block sits under one media stream.
            AttributeField msidAttr = new AttributeField();
            msidAttr.setName("msid");
            msidAttr.setValue(session.sessionStreamId + " " + info.streamId);
            mediaDescription.getAttributes(false).add(msidAttr);

            mediaDescriptions.add(mediaDescription);
        }

        sessionDescription.setAttributes(sessionAttributes);
        sessionDescription.setMediaDescriptions(mediaDescriptions);

        return sessionDescription;
    }

    private void applyBandwidth(SessionDescription sessionDescription) throws SdpException {
        // b= lines are written only for a positive setting; zero or negative leaves none. Example:
        // 2500000 gives AS 2500 and TIAS 2500000, and integer division turns 1500 into AS 1.
        if (Settings.WEBRTC_SDP_BANDWIDTH_BPS.getValue() > 0) {
            Vector bandwidths = new Vector();

            // AS is given in kbps, TIAS in bps
            BandwidthField bandwidthData = new BandwidthField();
            bandwidthData.setBwtype("AS");
            bandwidthData.setBandwidth(Settings.WEBRTC_SDP_BANDWIDTH_BPS.getValue() / 1000);

            BandwidthField bandwidthFacility = new BandwidthField();
            bandwidthFacility.setBwtype("TIAS");
            bandwidthFacility.setBandwidth((int) (Settings.WEBRTC_SDP_BANDWIDTH_BPS.getValue()));

            bandwidths.add(bandwidthData);
            bandwidths.add(bandwidthFacility);
            sessionDescription.setBandwidths(bandwidths);
        }
    }

    public enum Direction {
        IN, OUT
    }

    /**
     * Everything one m= block needs, filled partly from a track or parsed section and partly from
     * the transport; primaryCodec, secondaryCodec and streamsByPayload are read by SdpConversions
     * to configure the matching track.
     */
    public static class MediaInfo {
        public String streamId;
        public MediaType kind;
        public int level;
        public boolean rtcpMux;
        public boolean actpass;
        public SdpDirection direction;
        public MediaStreamInfo sender;
        public MediaStreamInfo receiver;
        public String mediaId;
        public List<String> tokens;
        public List<Long> ssrcs;
        public String iceUser;
        public String icePassword;
        public List<LocalCandidate> localCandidates;
        public TlsCertificate dtlsCertificate;
        public Direction role;
        public List<Codec> codecs;
        public List<Codec> extensions;
        public Map<Integer, List<FmtpParams>> payloadTypes;
        public List<Codec> extraCodecs;
        public Codec primaryCodec;
        public Codec secondaryCodec;
        public java.util.List<com.norvanix.rtp.HeaderExtensionType> sources;
        public java.util.List<String> rids;
        /**
         * Starts empty rather than null, so it can be handed to a track as its payload map without
         * a null check.
         */
        public Map<Integer, HeaderExtensionType> streamsByPayload = new HashMap<>();

        /**
         * Returns the part of the first token before its first space, or an empty string when
         * there are no tokens; "a b" gives "a".
         */
        public String getFirstToken() {
            if (tokens == null || tokens.isEmpty()) {
                return "";
            }

            // A token with no space is returned whole.
            String token = tokens.get(0);
            int space = token.indexOf(" ");
            return space < 0 ? token : token.substring(0, space);
        }
    }

    /**
     * Each new instance draws a fresh random sessionStreamId, used in msid-semantic and every msid
     * line; bundle is fixed true and actpass defaults to false.
     */
    public static class SessionInfo {
        public final boolean bundle = true;
        public boolean actpass = false;
        public List<MediaInfo> media;
        public String sessionStreamId = UUID.randomUUID().toString();
    }

}
