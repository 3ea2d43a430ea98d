/*
 * Runs media sessions through SDP offer/answer exchanges against a mock media client and canned
 * SDP constants, then logs the streamer and player codecs that each session ends up with. Each
 * call scenario builds two sessions that share one Codecs object: a SIP-side session wrapped in a
 * FlashStreamingMediaClient, and a client-side session that is registered with the mock under the
 * plain stream name. The remote SDP set on one session supplies the directions used to build the
 * other session's local SDP, so each scenario must keep the order: set remote, build configs,
 * create local. Publish scenarios use a single streaming-mode session that answers with recvonly
 * configs.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionFactory;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.FlashStreamingMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sip.SipUserAgent;

import javax.sdp.SessionDescription;

public class MediaSessionTest extends Test {

    @Override
    public void run() {
        // The scenarios run in this fixed order inside one try block. The first one that throws
        // skips every scenario after it.
        try {



            outgoingFlashCall();
            incomingFlashCall();

            incomingBria2WebRTCCall();

            incomingWebRTCCallH264Packetization0();

            publishWebRTC();

            publishWebRTCBundle();


            publishWebRTCBundleSimulcast();


            createSdpWithBundle();


        } catch (Exception e) {
            // The exception is logged and swallowed, so run returns normally even when a scenario
            // fails.
            log.error("Test failed ", e);

        }
    }


    /**
     * Outgoing call. The client-side session gets its remote offer first and builds its answer
     * from fixed sendrecv configs. The SIP side then gets its remote SDP and builds its local SDP
     * from directions read back from its own remote state.
     */
    public void outgoingFlashCall() throws Exception {

        String streamName = "OUTGOING-FLASH-CALL";
        MockMediaClient mediaClient = new MockMediaClient(streamName);


        // This one Codecs instance is handed to both sessions created below.
        Codecs codecs = Codecs.create(streamName, true, CodecMode.SIP);

        StreamingMediaClient streamingMediaClient = new FlashStreamingMediaClient(mediaClient, false);

        // The factory receives the streaming client before the session exists. The returned
        // session is therefore set back on the client right after, which closes the two-way link.
        MediaSession sipSession = SessionFactory.createInitializedSession(
                streamName, streamingMediaClient,
                "Flash",
                false, false,
                new SipUserAgent(), codecs, null
        );
        streamingMediaClient.setMediaSession(sipSession);

        // The client-side session is created with a null user agent and a "CLIENT-" prefixed name.
        // It is registered in the mock under the unprefixed stream name.
        StreamingMediaClient clientClient = new StreamingMediaClient(mediaClient, false, true);
        MediaSession clientMediaSession = SessionFactory.createInitializedSession("CLIENT-" + streamName, clientClient, "Flash",
                false, false,
                null,
                codecs,
                null
        );
        clientClient.setMediaSession(clientMediaSession);
        mediaClient.addClientMediaSession(streamName, clientMediaSession);


        //P-> Y incoming SDP
        clientMediaSession.setRemoteSDP(TestSdpFactory.FLASH_DEFAULT_SDP, false, false);

        // These client-side configs use a fixed sendrecv direction instead of a direction read
        // from a remote SDP state.
        AnswerDescriptionConfig clientAdc = new AnswerDescriptionConfig(true, SdpDirection.sendrecv);
        MediaDescriptionConfig clientMdf = new MediaDescriptionConfig(true, SdpDirection.sendrecv);
        clientAdc.setSession(clientMediaSession.getAudioSession());
        clientMdf.setSession(clientMediaSession.getVideoSession());

        //local sdp inited from P-> Y incoming SDP
        clientMediaSession.createLocalSdp(clientAdc, clientMdf, null);
        //sip incoming
        sipSession.setRemoteSDP(TestSdpFactory.BRIA_G729_H264, true, false);

        // getRemoteSdpState reads state that is filled in by the setRemoteSDP call just above.
        // Moving this line before that call would change the direction used.
        AnswerDescriptionConfig sipAnswerDescription = new AnswerDescriptionConfig(false, sipSession.getAudioSession().getRemoteSdpState());
        sipAnswerDescription.setSession(sipSession.getAudioSession());

        MediaDescriptionConfig sipMedia = new MediaDescriptionConfig(false, sipSession.getVideoSession().getRemoteSdpState());
        sipMedia.setSession(sipSession.getVideoSession());

        //Y-P local sdp
        sipSession.createLocalSdp(sipAnswerDescription, sipMedia, null);

        // Logs an S-P line for the SIP session and a P-Y line for the client session, in the form
        // built by printCodecs.
        log.info(printCodecs(sipSession, clientMediaSession));
        // Both sessions are stopped at the end, client first, so one scenario's sessions do not
        // overlap the next.
        clientMediaSession.stop();
        sipSession.stop();

    }


    /**
     * Incoming call, with the steps in reverse order. The SIP session receives the remote offer
     * first, and the client session's local SDP is built from configs that carry the SIP session's
     * remote directions. Then the client answer arrives, and the SIP local SDP is built from the
     * client session's remote directions.
     */
    public void incomingFlashCall() throws Exception {
        String streamName = "INCOMING-FLASH-CALL";
        MockMediaClient mediaClient = new MockMediaClient(streamName);


        Codecs codecs = Codecs.create(streamName, true, CodecMode.SIP);


        StreamingMediaClient streamingMediaClient = new FlashStreamingMediaClient(mediaClient, false);

        MediaSession sipSession = SessionFactory.createInitializedSession(
                streamName, streamingMediaClient,
                "Flash",
                false, false,
                new SipUserAgent(), codecs, null
        );
        streamingMediaClient.setMediaSession(sipSession);

        StreamingMediaClient clientClient = new StreamingMediaClient(mediaClient, false, true);
        MediaSession clientMediaSession = SessionFactory.createInitializedSession("CLIENT-" + streamName, clientClient, "Flash",
                false, false,
                null,
                codecs,
                null
        );
        clientClient.setMediaSession(clientMediaSession);
        mediaClient.addClientMediaSession(streamName, clientMediaSession);

        //compose local sdps
        //P-S
        sipSession.setRemoteSDP(TestSdpFactory.BRIA_G729_H264, false, false);

        //Local sdp
        AnswerDescriptionConfig adc = new AnswerDescriptionConfig(true, sipSession.getAudioSession().getRemoteSdpState());

        // Both directions come from the SIP session's remote state, so they depend on the
        // setRemoteSDP call above having run first.
        MediaDescriptionConfig mdf = new MediaDescriptionConfig(true, sipSession.getVideoSession().getRemoteSdpState());
        adc.setSession(sipSession.getAudioSession());
        mdf.setSession(sipSession.getVideoSession());
        clientMediaSession.createLocalSdp(adc, mdf, null);


        // client answer
        clientMediaSession.setRemoteSDP(TestSdpFactory.FLASH_DEFAULT_SDP, true, false);

        // The audio config takes its direction from the client session but is bound to the SIP
        // session's audio session. The video config uses the client session for both its direction
        // and its binding.
        AnswerDescriptionConfig clientAdc = new AnswerDescriptionConfig(false, clientMediaSession.getAudioSession().getRemoteSdpState());
        clientAdc.setSession(sipSession.getAudioSession());
        MediaDescriptionConfig clientMdf = new MediaDescriptionConfig(false, clientMediaSession.getVideoSession().getRemoteSdpState());
        clientMdf.setSession(clientMediaSession.getVideoSession());
        sipSession.createLocalSdp(clientAdc, clientMdf, null);


        log.info(printCodecs(sipSession, clientMediaSession));
        clientMediaSession.stop();
        sipSession.stop();


    }


    /**
     * Same flow as incomingFlashCall, with the "WebRTC" type string passed to the factory and
     * different offer and answer SDP constants.
     */
    public void incomingBria2WebRTCCall() throws Exception {

        String streamName = "INCOMING-Bria2WebRTC-CALL";
        MockMediaClient mediaClient = new MockMediaClient(streamName);


        Codecs codecs = Codecs.create(streamName, true, CodecMode.SIP);


        StreamingMediaClient streamingMediaClient = new FlashStreamingMediaClient(mediaClient, false);

        MediaSession sipSession = SessionFactory.createInitializedSession(
                streamName,
                streamingMediaClient,
                "WebRTC",
                false, false,
                new SipUserAgent(), codecs, null
        );
        streamingMediaClient.setMediaSession(sipSession);

        StreamingMediaClient clientClient = new StreamingMediaClient(mediaClient, false, true);
        MediaSession clientMediaSession = SessionFactory.createInitializedSession(
                "CLIENT-" + streamName, clientClient, "WebRTC",
                false, false,
                null,
                codecs,
                null
        );
        clientClient.setMediaSession(clientMediaSession);
        mediaClient.addClientMediaSession(streamName, clientMediaSession);


        //compose local sdps
        sipSession.setRemoteSDP(TestSdpFactory.BRIA_4_8_1_OPUS_H264, false, false);

        AnswerDescriptionConfig adc = new AnswerDescriptionConfig(true, sipSession.getAudioSession().getRemoteSdpState());

        MediaDescriptionConfig mdf = new MediaDescriptionConfig(true, sipSession.getVideoSession().getRemoteSdpState());

        adc.setSession(sipSession.getAudioSession());
        mdf.setSession(sipSession.getVideoSession());

        clientMediaSession.createLocalSdp(adc, mdf, null);

        // client answer
        clientMediaSession.setRemoteSDP(TestSdpFactory.FF_55_0_3_ANSWER, true, false);

        // The same mixed binding as in incomingFlashCall applies here: client-session direction,
        // SIP-session audio binding.
        AnswerDescriptionConfig clientAdc = new AnswerDescriptionConfig(false, clientMediaSession.getAudioSession().getRemoteSdpState());
        clientAdc.setSession(sipSession.getAudioSession());
        MediaDescriptionConfig clientMdf = new MediaDescriptionConfig(false, clientMediaSession.getVideoSession().getRemoteSdpState());
        clientMdf.setSession(clientMediaSession.getVideoSession());
        sipSession.createLocalSdp(clientAdc, clientMdf, null);


        log.info(printCodecs(sipSession, clientMediaSession));
        clientMediaSession.stop();
        sipSession.stop();


    }

    /**
     * Same flow as incomingBria2WebRTCCall with a different SIP offer constant. It also logs both
     * generated local SDPs through SessionDescription.toString.
     */
    public void incomingWebRTCCallH264Packetization0() throws Exception {
        String streamName = "INCOMING-WebRTCCallH264Packetization0-CALL";
        MockMediaClient mediaClient = new MockMediaClient(streamName);


        Codecs codecs = Codecs.create(streamName, true, CodecMode.SIP);


        StreamingMediaClient streamingMediaClient = new FlashStreamingMediaClient(mediaClient, false);

        MediaSession sipSession = SessionFactory.createInitializedSession(
                streamName, streamingMediaClient, "WebRTC",
                false, false,
                new SipUserAgent(), codecs, null
        );
        streamingMediaClient.setMediaSession(sipSession);

        StreamingMediaClient clientClient = new StreamingMediaClient(mediaClient, false, true);
        MediaSession clientMediaSession = SessionFactory.createInitializedSession(
                "CLIENT-" + streamName, clientClient, "WebRTC",
                false, false,
                null,
                codecs,
                null
        );
        clientClient.setMediaSession(clientMediaSession);
        mediaClient.addClientMediaSession(streamName, clientMediaSession);


        //compose local sdps
        sipSession.setRemoteSDP(TestSdpFactory.GENERIC_OPUS_H264_PACKETIZATION_0, false, false);

        AnswerDescriptionConfig adc = new AnswerDescriptionConfig(true, sipSession.getAudioSession().getRemoteSdpState());

        MediaDescriptionConfig mdf = new MediaDescriptionConfig(true, sipSession.getVideoSession().getRemoteSdpState());
        adc.setSession(sipSession.getAudioSession());
        mdf.setSession(sipSession.getVideoSession());
        // createLocalSdp returns the SessionDescription it built. It is kept here only to be
        // logged, and the variable is reused for the SIP side below.
        SessionDescription sd = clientMediaSession.createLocalSdp(adc, mdf, null);
        log.info("Local proxy sdp " + sd.toString());
        // client answer
        clientMediaSession.setRemoteSDP(TestSdpFactory.FF_55_0_3_ANSWER, true, false);

        AnswerDescriptionConfig clientAdc = new AnswerDescriptionConfig(false, clientMediaSession.getAudioSession().getRemoteSdpState());
        clientAdc.setSession(sipSession.getAudioSession());
        MediaDescriptionConfig clientMdf = new MediaDescriptionConfig(false, clientMediaSession.getVideoSession().getRemoteSdpState());
        clientMdf.setSession(clientMediaSession.getVideoSession());
        sd = sipSession.createLocalSdp(clientAdc, clientMdf, null);
        log.info("Sip local sdp " + sd.toString());


        log.info(printCodecs(sipSession, clientMediaSession));
        clientMediaSession.stop();
        sipSession.stop();


    }


    /**
     * Single-session publish. Codecs is created with a null name in STREAMING mode, the streaming
     * client is built with both flags true, and the session answers one remote offer.
     */
    public void publishWebRTC() throws Exception {
        String streamName = "PUBLISH-WebRTC";
        MockMediaClient mediaClient = new MockMediaClient(streamName);


        Codecs codecs = Codecs.create(null, true, CodecMode.STREAMING);

        StreamingMediaClient streamingMediaClient = new StreamingMediaClient(mediaClient, true, true);
        MediaSession session = SessionFactory.createInitializedSession(
                streamName, streamingMediaClient, "WebRTC",
                false, false,
                new SipUserAgent(), codecs, null
        );
        streamingMediaClient.setMediaSession(session);


        session.setRemoteSDP(TestSdpFactory.CHROME_61_0_3163_79, false, false);
        // The configs are not bound to any session and use a fixed recvonly direction for audio
        // and video, unlike the configs in the call scenarios.
        session.createLocalSdp(new AnswerDescriptionConfig(false, SdpDirection.recvonly)
                , new MediaDescriptionConfig(false, SdpDirection.recvonly), null);

        log.info("PUBLISH:" + printMediaSessionCodecs(session));


        session.stop();
    }


    /**
     * Like publishWebRTC, but the session comes from createSessionWithFlags with three boolean
     * flags and no trailing argument. The local SDP is also printed to standard output.
     */
    public void publishWebRTCBundle() throws Exception {
        String streamName = "PUBLISH-WebRTC";
        MockMediaClient mediaClient = new MockMediaClient(streamName);


        Codecs codecs = Codecs.create(null, true, CodecMode.STREAMING);

        StreamingMediaClient streamingMediaClient = new StreamingMediaClient(mediaClient, true, true);
        MediaSession session = SessionFactory.createSessionWithFlags(
                streamName, streamingMediaClient,
                "WebRTC", true, true, false,
                new SipUserAgent(), codecs
        );
        streamingMediaClient.setMediaSession(session);


        session.setRemoteSDP(TestSdpFactory.CHROMIUM_LATEST, false, false);
        SessionDescription sessionDescription = session.createLocalSdp(new AnswerDescriptionConfig(false, SdpDirection.recvonly)
                , new MediaDescriptionConfig(false, SdpDirection.recvonly), null);
        System.out.println("\nLocalSdp\n" + sessionDescription);
        log.info("PUBLISH:" + printMediaSessionCodecs(session));


        session.stop();
    }


    /**
     * Identical to publishWebRTCBundle except for the remote SDP constant passed to setRemoteSDP.
     */
    public void publishWebRTCBundleSimulcast() throws Exception {
        String streamName = "PUBLISH-WebRTC";
        MockMediaClient mediaClient = new MockMediaClient(streamName);


        Codecs codecs = Codecs.create(null, true, CodecMode.STREAMING);

        StreamingMediaClient streamingMediaClient = new StreamingMediaClient(mediaClient, true, true);
        MediaSession session = SessionFactory.createSessionWithFlags(
                streamName, streamingMediaClient,
                "WebRTC", true, true,
                false, new SipUserAgent(), codecs
        );
        streamingMediaClient.setMediaSession(session);


        session.setRemoteSDP(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST, false, false);
        SessionDescription sessionDescription = session.createLocalSdp(new AnswerDescriptionConfig(false, SdpDirection.recvonly)
                , new MediaDescriptionConfig(false, SdpDirection.recvonly), null);
        System.out.println("\nLocalSdp\n" + sessionDescription);
        log.info("PUBLISH:" + printMediaSessionCodecs(session));


        session.stop();
    }


    /**
     * Builds a local SDP with no remote SDP set first. The configs are created with a true first
     * argument and recvonly, so nothing is read from any remote state.
     */
    public void createSdpWithBundle() throws Exception {
        String streamName = "PUBLISH-WebRTC";
        MockMediaClient mediaClient = new MockMediaClient(streamName);


        Codecs codecs = Codecs.create(null, true, CodecMode.STREAMING);

        StreamingMediaClient streamingMediaClient = new StreamingMediaClient(mediaClient, true, true);
        MediaSession session = SessionFactory.createSessionWithFlags(
                streamName, streamingMediaClient, "WebRTC",
                true, true, false, new SipUserAgent(), codecs
        );
        streamingMediaClient.setMediaSession(session);



        SessionDescription sessionDescription = session.createLocalSdp(new AnswerDescriptionConfig(true, SdpDirection.recvonly),
                new MediaDescriptionConfig(true, SdpDirection.recvonly), null);
        System.out.println("\nLocalSdp\n" + sessionDescription);

    }


    /**
     * Combines two per-session summaries, labelled S-P for the SIP session and P-Y for the client
     * session, on separate lines.
     */
    private String printCodecs(MediaSession sipSession, MediaSession clientMediaSession) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nS-P:" + printMediaSessionCodecs(sipSession) + "\n");
        sb.append("P-Y:" + printMediaSessionCodecs(clientMediaSession) + "\n");
        return sb.toString();
    }

    /**
     * Only the session itself is null-checked here. The audio session and its codecs are
     * dereferenced directly, and the video part is delegated to printVideoCodecs.
     */
    private String printMediaSessionCodecs(MediaSession session) {
        if (session == null) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder();

        AudioSession aSession = session.getAudioSession();
        VideoSession vSession = session.getVideoSession();
        sb.append(" SA:" + aSession.getStreamerCodec().getName() + " PA:" + aSession.getPlayerCodec().getName() + printVideoCodecs(vSession));
        return sb.toString();
    }

    /**
     * Each level (video session, RTP object, config) is checked in turn, and a marker is written
     * for the first one that is null. Example: with a null streamer and a player whose config
     * names a codec, the result is "SV: NULL PV:" followed by that codec.
     */
    private String printVideoCodecs(VideoSession vSession) {
        StringBuilder sb = new StringBuilder();
        if (vSession == null) {
            sb.append("VIDEO SESSION NULL");
            return sb.toString();
        }
        if (vSession.getRtpVideoStreamer() == null) {
            sb.append("SV: NULL");
        } else if (vSession.getRtpVideoStreamer().getConfig() == null) {
            sb.append("SV: CONFIG NULL");
        } else {
            sb.append(" SV:" + vSession.getRtpVideoStreamer().getConfig().getCodec());
        }

        if (vSession.getRtpVideoPlayer() == null) {
            sb.append("PV: NULL");
        } else if (vSession.getRtpVideoPlayer().getConfig() == null) {
            sb.append("PV: CONFIG NULL");
        } else {
            sb.append(" PV:" + vSession.getRtpVideoPlayer().getConfig().getCodec());
        }
        return sb.toString();
    }


}
