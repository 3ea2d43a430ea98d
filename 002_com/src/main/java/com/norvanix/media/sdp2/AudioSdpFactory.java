/*
 * Builds the audio media description of an outgoing SDP. createMediaDescription2 picks the codec
 * list in one of two ways: it copies the remote codecs that the linked proxy stream also has, or
 * it calls addCodecs to merge our configured or remote-matched codecs with dynamic codecs from the
 * proxy, in an order set by a priority setting. The payload-type vector and the attribute vector
 * are filled together and may then be trimmed to one codec. The result is an inactive description
 * when the proxy is inactive; otherwise it is a full one with connection, ptime, extmap, ICE,
 * direction and SSRC attributes. Several steps also remove codecs from the remote media info
 * passed in.
 */
package com.norvanix.media.sdp2;

import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.DynamicCodec;
import com.norvanix.media.codec.audio.g711.AbstractG711;
import com.norvanix.media.codec.audio.speex.Speex16000;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaStreamSession;
import com.norvanix.media.session2.DescriptionConfig;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.sdk.setting.Settings;

import gov.nist.javax.sdp.fields.AttributeField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioSdpFactory extends BaseSdpBuilder {

    private final static Logger log = LoggerFactory.getLogger("AudioSdpFactory");

    public AudioSdpFactory(MediaStreamSession mediaStream, Codecs codecs) {
        super(mediaStream, codecs);
    }

    /**
     * True when the remote media info and the proxy stream's media info share a codec other than
     * telephone-event alone. Any null input or null codec list gives false. Example: remote {PCMU,
     * telephone-event} and proxy {telephone-event} intersect to {telephone-event}, so the result
     * is false.
     */
    private boolean hasCommonAudioCodecs(SdpMediaInfo sdpMediaProcessor, MediaStreamSession proxyMediaStream) {
        if (sdpMediaProcessor == null || proxyMediaStream == null) {
            return false;
        }

        Collection<Codec> mediaProcessorCodecs = sdpMediaProcessor.getAllCodecs();
        com.norvanix.media.sdp.SdpMediaInfo proxySessionMediaProcessor = proxyMediaStream.getMediaProcessor();

        if (mediaProcessorCodecs == null || proxySessionMediaProcessor == null) {
            return false;
        }

        Collection<Codec> proxySessionMediaProcessorCodecs = proxySessionMediaProcessor.getAllCodecs();
        if (proxySessionMediaProcessorCodecs == null) {
            return false;
        }

        // It needs to include codec with media stream
        boolean streamLinked = proxyMediaStream.getMediaSession().getStream() != null;
        if (streamLinked) {
            Codec currentProxyCodec = proxyMediaStream.getMediaSession().getAudioSession().getCurrentCodec();
            proxySessionMediaProcessorCodecs.clear();
            proxySessionMediaProcessorCodecs.add(currentProxyCodec);
        }

        Set<Codec> codecIntersection = intersectCodecs(mediaProcessorCodecs, proxySessionMediaProcessorCodecs);
        boolean ret = !codecIntersection.isEmpty() && !isOnlyTelephoneEvent(codecIntersection);
        if (log.isDebugEnabled())
            log.debug("hasCommonAudioCodecs:\n" +
             "mediaProcessorCodecs: " + mediaProcessorCodecs.stream().map(Codec::getName).collect(Collectors.joining())
             + "\nproxySessionMediaProcessorCodecs: " + proxySessionMediaProcessorCodecs.stream().map(Codec::getName).collect(Collectors.joining())
             + "\nret: " +ret
             + "\nintersection: " +codecIntersection);
        return ret;
    }

    /**
     * Copies the first collection so neither input is changed. Matching relies on Codec equals
     * and hashCode.
     */
    private Set<Codec> intersectCodecs(Collection<Codec> codecs1, Collection<Codec> codecs2) {
        Set<Codec> intersection = new HashSet<>(codecs1);
        intersection.retainAll(codecs2);
        return intersection;
    }

    private boolean isOnlyTelephoneEvent(Set<Codec> codecs) {
        // Names are matched ignoring case, so a single codec named TELEPHONE-EVENT also counts.
        return !codecs.isEmpty() && codecs.size() == 1 &&
                "telephone-event".equalsIgnoreCase(codecs.iterator().next().getName());
    }

    @Override
    public MediaDescription createMediaDescription2(SdpMediaInfo sdpMediaProcessor, Connection connection,
                                                    DescriptionConfig descriptionConfig, RtpSsrcInfo rtpParticipantInfo,
                                                    boolean rtcpMux,
                                                    List<HeaderExtensionType> extensions,
                                                    int mediaIndex) throws SdpException, IOException {
        if (log.isDebugEnabled())
            log.debug("create mediaProcessor: " + sdpMediaProcessor + " connection: " + connection
                + " descriptionConfig: " + descriptionConfig + " rtpParticipantInfo: " + rtpParticipantInfo
                + " rtcpMux: " + rtcpMux);

        // With no remote media info, only the controlling side builds a description. Otherwise
        // nothing is produced for audio.
        if (sdpMediaProcessor == null && !descriptionConfig.isControlling()) {
            return null;
        }

        // Both vectors are filled in step: each payload type added to rtpAvpAudioTypes normally
        // gets its rtpmap attributes in attributes. trimToOneCodec relies on this to drop them
        // together.
        Vector<AttributeField> attributes = new Vector<>();
        Vector<String> rtpAvpAudioTypes = new Vector<>();

        MediaStreamSession proxyMediaStream = descriptionConfig.getSession();
        log.info("proxySession: " + proxyMediaStream);
        boolean hasCommonAudioCodecs = hasCommonAudioCodecs(sdpMediaProcessor, proxyMediaStream);

        // The mid attribute is added first, ahead of any codec attributes.
        addMidAttribute(attributes);
        // Codecs are copied straight from the remote list only when the remote info and proxy
        // exist, our session is RTC, it has no stream yet, and the two sides share a real codec.
        // Every other case goes through addCodecs.
        if (sdpMediaProcessor != null && proxyMediaStream != null
                && mediaStream.getMediaSession().isRtc() && hasCommonAudioCodecs
                && mediaStream.getMediaSession().getStream() == null) {
            addCodecsFromProxySession(sdpMediaProcessor, proxyMediaStream, rtpAvpAudioTypes, attributes);
        } else {
            addCodecs(sdpMediaProcessor, descriptionConfig, attributes, rtpAvpAudioTypes, proxyMediaStream);
        }

        // Defaults to false when there is no remote media info, which lets trimToOneCodec apply to
        // descriptions built without a remote side.
        Boolean remoteRtc = false;
        if (sdpMediaProcessor != null) {
            remoteRtc = sdpMediaProcessor.isRtc();
        }
        // Runs before either description is built, so both the inactive and the full description
        // use the trimmed lists.
        trimToOneCodec(attributes, rtpAvpAudioTypes, descriptionConfig.isControlling(), remoteRtc);

        MediaDescription audioMediaDescription = null;
        // The proxy's direction decides the form. If the proxy is inactive, an inactive audio
        // description is built from the same attributes and payload types.
        if (proxyMediaStream != null && proxyMediaStream.getMediaProcessor() != null
                && SdpDirection.inactive.equals(proxyMediaStream.getMediaProcessor().getSdpState())) {
            audioMediaDescription = createInactiveMediaDescription(attributes, rtpAvpAudioTypes, "audio");
        } else {
            audioMediaDescription = mediaStream.newMediaDescription(rtpAvpAudioTypes, "audio");
            audioMediaDescription.setConnection(connection);
            // A fixed ptime of 20 is added only to the full description.
            AttributeField ptime = new AttributeField();
            ptime.setName("ptime");
            ptime.setValue("20");
            attributes.add(ptime);

            MediaSession mediaSession = mediaStream.getMediaSession();
            addExtmapAttributes(attributes, sdpMediaProcessor, extensions);
            addIceAttributes(rtcpMux, attributes, mediaSession, "audio", descriptionConfig.isControlling(), -1);
            addStateAttribute(descriptionConfig, attributes);
            // The SSRC attribute is added only for sendonly or sendrecv. recvonly and inactive get
            // none.
            if (SdpDirection.sendonly.equals(descriptionConfig.getSdpState())
                    || SdpDirection.sendrecv.equals(descriptionConfig.getSdpState())) {
                addSsrcAttribute(rtpParticipantInfo, attributes);
            }
            audioMediaDescription.setAttributes(attributes);

            if (log.isDebugEnabled())
                log.debug("audioMediaDescription: " + audioMediaDescription);
        }
        return audioMediaDescription;
    }

    private void addCodecs(SdpMediaInfo sdpMediaProcessor, DescriptionConfig descriptionConfig, Vector<AttributeField> attributes, Vector<String> rtpAvpAudioTypes, MediaStreamSession proxyMediaStream) throws SdpException {
        // Dynamic codecs from the proxy side. When the proxy session is initialized, this is only
        // its current codec, and only if that codec is dynamic. Otherwise it is every dynamic
        // codec of the proxy's media info.
        List<DynamicCodec> outsideCodecs = new ArrayList<>();
        if (proxyMediaStream != null) {
            if (proxyMediaStream.getMediaSession().isInitialized()) {
                Codec codec = proxyMediaStream.getCurrentCodec();
                if (codec instanceof DynamicCodec) {
                    outsideCodecs.add((DynamicCodec) codec);
                }
            } else if (proxyMediaStream.getMediaProcessor() != null) {
                outsideCodecs = proxyMediaStream.getMediaProcessor().getDynamicCodecs();
            }
        }

        // With the priority setting, the outside codecs lead the list and our own codecs follow.
        // The codecs returned by the first addOutsideCodecs call are then added again with false.
        // Without the setting, our codecs come first.
        if (Settings.PRIORITY_OUTSIDE_CODECS.getValue()) {
            List<DynamicCodec> safeOutsideCodecs = null;
            if (outsideCodecs.size() > 0) {
                safeOutsideCodecs = addOutsideCodecs(outsideCodecs, rtpAvpAudioTypes, attributes, true);
                // In this branch, removeUnmatchedCodecs runs before addMyCodecs reads the remote
                // media info. The other branch calls it after addMyCodecs has already listed
                // codecs.
                removeUnmatchedCodecs(sdpMediaProcessor, outsideCodecs);
            } else {
                // With no outside codecs, every dynamic codec is removed from the remote media
                // info before our codecs are chosen.
                if (sdpMediaProcessor != null) {
                    for (DynamicCodec codec : sdpMediaProcessor.getDynamicCodecs()) {
                        sdpMediaProcessor.removeCodec(codec);
                    }
                }
            }

            addMyCodecs(sdpMediaProcessor, proxyMediaStream, rtpAvpAudioTypes, attributes, descriptionConfig);

            if (safeOutsideCodecs != null && safeOutsideCodecs.size() > 0) {
                addOutsideCodecs(safeOutsideCodecs, rtpAvpAudioTypes, attributes, false);
            }
        } else {
            addMyCodecs(sdpMediaProcessor, proxyMediaStream, rtpAvpAudioTypes, attributes, descriptionConfig);
            if (outsideCodecs.size() > 0) {
                addOutsideCodecs(outsideCodecs, rtpAvpAudioTypes, attributes, false);
                removeUnmatchedCodecs(sdpMediaProcessor, outsideCodecs);
            } else {
                if (sdpMediaProcessor != null) {
                    for (DynamicCodec codec : sdpMediaProcessor.getDynamicCodecs()) {
                        sdpMediaProcessor.removeCodec(codec);
                    }
                }
            }
        }
    }

    private void trimToOneCodec(Vector<AttributeField> attributes, Vector<String> rtpAvpAudioTypes,
                                boolean controllingInDescriptionConfig, Boolean remoteRtc) throws SdpParseException {
        // Trimming applies only when four conditions hold: our session is not RTC, the one-codec
        // setting is on, we are not controlling, and the remote side is not RTC.
        if (!mediaStream.getMediaSession().isRtc()) {
            if (Settings.ANSWER_WITH_ONE_CODEC_IN_SDP.getValue() && !controllingInDescriptionConfig && !remoteRtc) {
                if (log.isDebugEnabled()) {
                    log.debug("Answering with one codec in SDP. rtpAvpAudioTypes: " + rtpAvpAudioTypes);
                }

                if (!rtpAvpAudioTypes.isEmpty()) {
                    // The first payload type is always kept. After it, every type other than 101
                    // is dropped together with its attributes. Example: the m list [0, 8, 101, 18]
                    // becomes [0, 101].
                    Iterator<String> iterator = rtpAvpAudioTypes.iterator();
                    if (iterator.hasNext()) {
                        iterator.next();
                    }

                    while (iterator.hasNext()) {
                        String pt = iterator.next();
                        // Integer.parseInt throws NumberFormatException if a payload type string
                        // is not a number.
                        if (101 != Integer.parseInt(pt)) {
                            if (log.isDebugEnabled()) {
                                log.debug("Removing pt from m list: " + pt);
                            }
                            removeAttributesByPt(attributes, pt);
                            // Removal goes through the iterator so that the vector can be changed
                            // while it is being walked.
                            iterator.remove();
                        }
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("Result rtpAvpAudioTypes: " + rtpAvpAudioTypes);
                }
            }
        }
    }

    /**
     * Add all of our codecs to SDP
     *
     * @param sdpMediaProcessor
     *            media processor descriptor
     * @param proxyMediaStream
     *            media session of proxy stream
     * @param rtpAvpAudioTypes
     *            payload types
     * @param descriptionConfig
     *            description config
     * @param attributes
     *            the attribute line
     * @throws SdpException
     */
    private void addMyCodecs (SdpMediaInfo sdpMediaProcessor, MediaStreamSession proxyMediaStream,
                              Vector<String> rtpAvpAudioTypes, Vector<AttributeField> attributes,
                              DescriptionConfig descriptionConfig) throws SdpException {
        if (log.isDebugEnabled())
            log.debug("addMyCodecs mediaProcessor: " + sdpMediaProcessor + " proxySession: " + proxyMediaStream
            + " rtpAvpAudioTypes: " + rtpAvpAudioTypes + " audioAttributes: " + attributes
            + " descriptionConfig: " + descriptionConfig);
        if (sdpMediaProcessor != null) {
            // If we have processor set of codecs
            addMediaProcessorCodecs(sdpMediaProcessor, proxyMediaStream, rtpAvpAudioTypes, attributes);
        } else {
            // If we have no processor codecs then add all the codecs we have configured
            addDefaultCodecs(proxyMediaStream, rtpAvpAudioTypes, attributes);
        }
    }

    /**
     * Add all codecs configured for the endpoint to SDP
     *
     * @param proxyMediaStream
     *            media session of proxy stream
     * @param rtpAvpAudioTypes
     *            payload types
     * @param attributes
     *            the attribute line
     * @throws SdpException
     */
    private void addDefaultCodecs(MediaStreamSession proxyMediaStream,
                                  Vector<String> rtpAvpAudioTypes, Vector<AttributeField> attributes) throws SdpException {
        int g711Count = 0;
        List<Codec> audioCodecs = codecs.getAudioCodecs();
        if (log.isDebugEnabled()) {
            log.info("SdpFactory create: audioCodecs: " + audioCodecs);
        }
        // Sorted to follow the proxy's codec order when the proxy has media info. Otherwise the
        // plain priority order is used.
        if (proxyMediaStream != null && proxyMediaStream.getMediaProcessor() != null) {
            Codecs.sortByPriorityList(audioCodecs,
                    proxyMediaStream.getMediaProcessor().getAllCodecs());
        } else {
            Codecs.sortByPriority(audioCodecs);
        }

        for (Codec codec : audioCodecs) {
            // Speex 16000 is left out whenever the Speex-G711 transcoding setting is on.
            if (codec.equals(new Speex16000()) && Settings.SPEEX_G711_SPEEX_TRANSCODING.getValue()) {
                continue;
            }
            if (codec instanceof AbstractG711) {
                // For an RTC session with ANSWER_WITH_ONE_CODEC_IN_SDP.getValue(true) set, only
                // the first G711 codec in sorted order is offered. Example: if two G711 codecs
                // come in a row, only the first gets a payload type and rtpmap.
                if (g711Count != 0 && mediaStream.getMediaSession().isRtc()
                        && Settings.ANSWER_WITH_ONE_CODEC_IN_SDP.getValue(true)) {
                    continue;
                }
                g711Count++;
            }
            rtpAvpAudioTypes.add(codec.getPt() + "");
            writeRtpMap(codec, attributes);
        }
    }

    /**
     * Add only the codecs from the processor's set
     *
     * @param sdpMediaProcessor
     *            media processor descriptor
     * @param proxyMediaStream
     *            media session of proxy stream
     * @param rtpAvpAudioTypes
     *            payload types
     * @param attributes
     *            the attribute line
     * @throws SdpException
     */
    private void addMediaProcessorCodecs(SdpMediaInfo sdpMediaProcessor, MediaStreamSession proxyMediaStream,
                                         Vector<String> rtpAvpAudioTypes, Vector<AttributeField> attributes) throws SdpException {
        int g711Count = 0;
        List<Codec> mediaProcessorCodecs = sdpMediaProcessor.getCodecs();
        // Without a proxy, or when the avoid-transcoding algorithm is disabled, the remote codecs
        // are sorted by priority. Otherwise collectCodecs arranges them against the proxy stream.
        if (proxyMediaStream == null || codecs.isDisableRtcAvoidTranscodingAlg()) {
            Codecs.sortByPriority(mediaProcessorCodecs);
        } else {
            collectCodecs(mediaProcessorCodecs, proxyMediaStream);
        }
        // add all our codecs we support that exist in remote SDP
        for (Codec codec : mediaProcessorCodecs) {
            if (codec instanceof AbstractG711) {
                if (g711Count != 0 && mediaStream.getMediaSession().isRtc()
                        && Settings.ANSWER_WITH_ONE_CODEC_IN_SDP.getValue(true)) {
                    // Extra G711 codecs are also removed from the remote media info, not only
                    // skipped, so later steps no longer find them there.
                    sdpMediaProcessor.removeCodec(codec);
                    continue;
                }
                g711Count++;
            }
            rtpAvpAudioTypes.add(codec.getPt() + "");
            // Remote format parameters are looked up by the codec's payload type in the remote
            // formats.
            writeRtpMapAndFormats(codec, sdpMediaProcessor.getRemoteFormats().get(codec.getPt()), attributes);
        }

    }

    private void addCodecsFromProxySession(SdpMediaInfo sdpMediaProcessor, MediaStreamSession proxyMediaStream,
                                           Vector<String> rtpAvpAudioTypes, Vector<AttributeField> attributes)
            throws SdpException {
        if (log.isDebugEnabled())
            log.debug("addCodecsFromProxySession mediaProcessor: " + sdpMediaProcessor + " proxySession: " + proxyMediaStream
                    + " rtpAvpAudioTypes: " + rtpAvpAudioTypes + " audioAttributes: " + attributes);
        // The order follows the remote list. A remote codec is kept only if the proxy list
        // contains it by equals.
        List<Codec> proxySessionCodecs = proxyMediaStream.getMediaProcessor().getAllCodecs();
        // add all our codecs we support that exist in remote SDP
        for (Codec codec : sdpMediaProcessor.getAllCodecs()) {
            if (proxySessionCodecs.contains(codec)) {
                rtpAvpAudioTypes.add(codec.getPt() + "");
                // Dynamic codecs get only an rtpmap attribute here. Other codecs also carry the
                // remote format parameters for their payload type.
                if (codec instanceof DynamicCodec) {
                    addRtpMapAttribute(attributes, codec);
                } else {
                    writeRtpMapAndFormats(codec, sdpMediaProcessor.getRemoteFormats().get(codec.getPt()),
                            attributes);
                }
            }
        }
    }
}
