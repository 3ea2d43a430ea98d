/*
 * Bridges a Flash client to the media server for room publishing and playback. connect creates a
 * MediaWCSClient and registers it under the client id, and the unpublish, subscribe and
 * unsubscribe callbacks look it up again in WCSClients by that id, so connect must run first.
 * onPublish and onSubscribe send publishStream or playStream to the manager API with a fixed Flash
 * SDP, then hand the returned stream to the MediaHandler base class. onAudioPacket and
 * onVideoPacket parse FLV tag headers and push the payload into the published MediaSession, and
 * audio keeps per-instance state (last timestamp, AAC codec and config) across packets.
 */
package com.norvanix.server.client.handler.wcs4;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.video.FlvVideoCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AAC;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.codec.audio.g711.G711Ulaw;
import com.norvanix.media.codec.audio.speex2.SpeexFactory;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.FlashHandler;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.client.handler.wcs4.media.MediaHandler;
import com.norvanix.server.client.handler.wcs4.media.MediaHandlerUtils;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.util.RestUtils;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.client.FlashClient;
import com.norvanix.server.rtmfp.client.IStreamPromise;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;
import com.norvanix.util.AmfConverter;
import com.norvanix.util.Utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flash room handler
 */
public class FlashRoomHandler extends MediaHandler implements FlashHandler {

    private static Logger log = LoggerFactory.getLogger("FlashRoomHandler");

    /**
     * SDP sent with each publish: one send-only H264 video section (payload 96) and one send-only
     * audio section offering SPEEX at 16 kHz (97), PCMA (8) and PCMU (0).
     */
    private static String defaultFlashSDP = "v=0\r\no=- 1988962254 1988962254 IN IP4 0.0.0.0\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=sdplang:en\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 profile-level-id=42e01f;packetization-mode=1\r\na=sendonly\r\nm=audio 0 RTP/AVP 97 8 0\r\na=rtpmap:97 SPEEX/16000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:0 PCMU/8000\r\na=sendonly\r\n";
    /**
     * Same media sections as the publish SDP but marked recvonly; used by onSubscribe, playStream
     * and stopStream.
     */
    private static String defaultSubscribeFlashSDP = "v=0\r\no=- 1988962254 1988962254 IN IP4 0.0.0.0\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=sdplang:en\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 profile-level-id=42e01f;packetization-mode=1\r\na=recvonly\r\nm=audio 0 RTP/AVP 97 8 0\r\na=rtpmap:97 SPEEX/16000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:0 PCMU/8000\r\na=recvonly\r\n";

    /**
     * Timestamp in ms of the last audio packet played; -1 means none yet, which skips loss
     * detection for the next packet. It is reset after each successful publish.
     */
    private int lastTime = -1;

    /**
     * AAC codec built from the last sequence header; raw AAC frames reuse it and are dropped with
     * a warning while it is still null.
     */
    private Codec codec;
    /**
     * Bytes after the two-byte AAC tag header of the last sequence header; once set, it is applied
     * to the audio session's streamer on each later audio packet, whatever that packet's codec.
     */
    private byte[] codecConfig = null;

    /**
     * Failure notifications are ignored by this handler.
     */
    @Override
    public void fail(IClient client, String reason) {

    }

    /**
     * Builds a fresh WCS client for the Flash connection with SIP registration off, 640x480 as the
     * only supported resolution and DTLS off, then registers it. The first call argument must be a
     * transfer object holding appCallbackClass; if the client cannot be created, the connection is
     * closed with code 1000 but the future still completes with true.
     */
    @Override
    public CompletableFuture<Boolean> connect(IClient client, CallArguments args) {
        //create client config
        ClientConfig clientConfig = new ClientConfig();
        //create media config
        MediaConfig mediaConfig = new MediaConfig();
        mediaConfig.setWidth(0);
        mediaConfig.setHeight(0);
        mediaConfig.setSupportedResolutions("640x480");
        mediaConfig.setUseDTLS(false);
        mediaConfig.setClientConfig(clientConfig);
        // Prepare login
        BigInteger number = new BigInteger(130, new Random());
        // 130 random bits written in base 32 give a login of at most 26 characters, which is also
        // the second key passed to WCSClients.
        String login = number.toString(32);
        clientConfig.setLogin(login);
        //don't use SIP registration
        clientConfig.setRegRequired(false);
        //set auth date
        clientConfig.setAuthDate(new Date());
        //debug
        if (log.isDebugEnabled()) {
            log.debug(clientConfig.toString());
        }
        // Create WCS client from client config
        WCSClient wcsClient;
        try {
            wcsClient = new MediaWCSClient(clientConfig, mediaConfig, client, args.getArgumentAsTransferObject(0).getString("appCallbackClass"));
        } catch (WCSClientInitializationException e) {
            client.disconnect(1000, "Failed to create appCallbackClass");
            return CompletableFuture.completedFuture(true);
        }
        List<String> mediaProvidersArray = new ArrayList<>();
        mediaProvidersArray.add("Flash");
        wcsClient.setMediaProviders(mediaProvidersArray);
        // The cast requires the connecting IClient to be a FlashClient; any other type throws
        // ClassCastException here.
        wcsClient.setFlashClient((FlashClient) client);
        // Notify about established connection
        Status status = new Status();
        status.setStatus(ConnectionStatus.ESTABLISHED.toString());
        client.injectRestContext(status);
        // Sent asynchronously; connect does not wait for the manager to acknowledge the
        // ESTABLISHED status.
        ManagerApiConnection.instance().notifyApiAsync(client.getRestClientConfig(), "ConnectionStatusEvent", status, false);
        if (log.isDebugEnabled()) log.info(clientConfig.toString());
        // Add client
        log.info("Add client with id " + client.getClientId());
        // Registration makes the WCS client findable by client id for the later stream callbacks
        // and for disconnect.
        WCSClients.getInstance().add(client.getClientId(), login, wcsClient);
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public boolean connection(IClient client, Connection connection) {
        // Connection objects are not handled here; false is always returned.
        return false;
    }

    @Override
    public Invoker getParent() {
        return this;
    }

    @Override
    public CompletableFuture<Boolean> disconnect(IClient client, String reason) {
        // Removing first means later lookups by this id find nothing; only a registered client is
        // closed, released and reported as DISCONNECTED, and the future completes with true either
        // way.
        WCSClient wcsClient = WCSClients.getInstance().remove(client.getClientId());
        log.info("Disconnect client: " + wcsClient);
        if (wcsClient != null) {
            ((MediaWCSClient) wcsClient).close();
            wcsClient.release();
            Status status = new Status();
            status.setStatus(ConnectionStatus.DISCONNECTED.toString());
            client.injectRestContext(status);
            ManagerApiConnection.instance().notifyApiAsync(client.getRestClientConfig(), "ConnectionStatusEvent", status, false);

            wcsClient.release();

        }
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public void initStream(IClient client, CallArguments args) {
        // Only logs the request; no stream is set up here.
        log.info("initStream callArguments: " + args + " client: " + client);
    }

    @Override
    public CompletableFuture<Boolean> onPublish(IClient client, StreamDescriptor streamDescriptor) {
        // A publish is accepted only if the license check passes, no session is already published
        // under the name, and the name has a room part after its first dash; each rejection
        // completes with false without calling the manager.
        try {
            Server.licenseManager.check();
        } catch (Exception e) {
            log.error("License error", e);
            return CompletableFuture.completedFuture(false);
        }

        MediaSession existingSession = SessionManager.getInstance().findPublishedByStreamName(streamDescriptor.getName());
        if (existingSession != null) {
            log.warn("Already have published stream with name " + streamDescriptor.getName());
            return CompletableFuture.completedFuture(false);
        }
        // For "alice-42-cam" the parts are alice, 42 and cam, so the room becomes "room-42"; a
        // name without a dash gives one part and is rejected.
        String[] nameParts = streamDescriptor.getName().split("-");
        if (nameParts.length < 2) {
            log.warn("Stream name " + streamDescriptor.getName() + " does not contain a room name");
            return CompletableFuture.completedFuture(false);
        }
        // Prepare stream data
        Map<String, Object> custom = new HashMap<>();
        custom.put("name", "room-" + nameParts[1]);
        Stream stream = new Stream();
        // Starts without audio; onAudioPacket switches the session's stream to hasAudio once audio
        // arrives.
        stream.setHasAudio(false);
        stream.setName(streamDescriptor.getName());
        stream.setSdp(defaultFlashSDP);
        stream.setPublished(true);
        stream.setRecord(false);
        stream.setMediaProvider("Flash");
        stream.setMediaType("publish");
        stream.setCustom("custom", custom);
        if (existingSession != null) {
            stream.setMediaSessionId(existingSession.getId());
        } else {
            // A new random UUID becomes the media session id of the published stream.
            stream.setMediaSessionId(UUID.randomUUID().toString());
        }
        client.injectRestContext(stream);
        /// Call publishStream command
        return ManagerApiConnection.instance()
                .queryApiAsync(client.getRestClientConfig(), "publishStream", stream, false)
                .handle((published, error) -> {
                    // A manager error turns into false rather than an exceptional future; on
                    // success the returned stream is published through the base class and loss
                    // detection restarts with the next audio packet.
                    if (error != null) {
                        log.warn("publish failed", error);
                        return false;
                    }
                    // Publish stream
                    super.publishStream(client, published);
                    lastTime = -1;
                    return true;
                });
    }

    @Override
    public void onUnpublish(IClient client, StreamDescriptor streamDescriptor) {
        // Looks the name up among the streams published by this client's WCS client, which connect
        // must have registered; unknown names are only logged.
        Stream stream = ((MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId())).findPublishStreamByName(streamDescriptor.getName());
        if (stream != null) {
            super.unPublishStream(client, stream);
        } else {
            log.warn("No published stream with name " + streamDescriptor.getName());
        }
    }

    @Override
    public CompletableFuture<Boolean> onSubscribe(final IClient client, final IStreamPromise promise) {
        // Asks the manager to play the stream under the id built by getMediaSessionId, then lets
        // MediaHandlerUtils start playback. Each failure path calls promise.failed() and completes
        // with false: a manager error, a stream this client already subscribes to, or a non-null
        // result from createSession for the returned session id.
        String streamName = promise.getName();
        // Prepare stream data
        Stream stream = new Stream();
        stream.setMediaSessionId(getMediaSessionId(client, streamName));
        stream.setPublished(false);
        stream.setName(streamName);
        stream.setSdp(defaultSubscribeFlashSDP);
        stream.setHasVideo(true);
        stream.setMediaProvider("Flash");
        stream.setMediaType("play");
        client.injectRestContext(stream);
        // Call playSream command
        return ManagerApiConnection.instance().queryApiAsync(client.getRestClientConfig(), "playStream", stream, false)
                .handle((played, error) -> {
                    if (error != null) {
                        log.warn("play failed", error);
                        promise.failed();
                        return false;
                    }

                    MediaWCSClient mediaClient = ((MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId()));
                    if (mediaClient.containsSubscribeStream(played)) {
                        promise.failed();
                        return false;
                    }

                    MediaSession session = SessionManager.getInstance().createSession(played.getMediaSessionId());
                    if (session != null) {
                        promise.failed();
                        return false;
                    }

                    return MediaHandlerUtils.playStream(mediaClient, played, promise, false);
                });
    }

    private String getMediaSessionId(final IClient client, String streamName) {
        // Joins stream name and client id with no separator: "cam1" and "c7" give "cam1c7".
        // Subscribe, unsubscribe, playStream and stopStream all derive the id this way, so they
        // refer to the same subscription.
        return streamName + client.getClientId();
    }

    @Override
    public void onUnsubscribe(IClient client, IStreamPromise promise) {
        // If the subscription is found, the promise is completed with the callback stream name
        // before the base class stops the stream; otherwise only a warning is logged and the
        // promise is left untouched.
        MediaWCSClient mediaClient = ((MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId()));
        final Stream subscribeStream = mediaClient.getSubscribeStreamById(getMediaSessionId(client, promise.getName()));
        if (subscribeStream != null) {
            promise.created(mediaClient.getCallbackHandler().getCallbackStreamName(subscribeStream.getMediaSessionId()));
            super.stopStream(client, subscribeStream);
        } else {
            log.warn("Stream with id - " + getMediaSessionId(client, promise.getName()) + " not found");
        }
    }

    /**
     * Data packets on Flash streams are dropped.
     */
    @Override
    public void onDataPacket(IClient client, StreamDescriptor streamDescriptor, String topic, byte[] payload) {
        // Do nothing
    }

    /**
     * Audio packet received from client
     */
    @Override
    public void onAudioPacket(IClient client, StreamDescriptor streamDescriptor, int time, byte[] soundData) {
        // soundData is read before any other check, so it must not be null; empty packets are
        // dropped.
        if (soundData.length == 0) {
            if (log.isDebugEnabled()) log.debug("onAudioPacket audio data is null!");
            return;
        }
        // Check for stream is exist
        if (streamDescriptor == null) {
            log.info("onAudioPacket - No publication for client: " + client);
            return;
        }
        // Get codec
        int flashCodecId = (soundData[0] & 0xff) >>> 4;
        // Strip the audio tag header
        Codec audioCodec = null;
        // By default the payload drops the single FLV audio tag header byte; the AAC branch
        // replaces it after also dropping the packet-type byte.
        byte[] audioData = Arrays.copyOfRange(soundData, 1, soundData.length);
        // Switch on the FLV sound format in the high nibble of byte 0, e.g. 0xA0 >>> 4 is 10 (AAC)
        // and 0xB0 >>> 4 is 11 (Speex); any other format returns without playing.
        switch (flashCodecId) {
            case 7:
                audioCodec = new G711Alaw();
                if (log.isDebugEnabled()) log.debug("Audio data codec alaw");
                break;
            case 8:
                audioCodec = new G711Ulaw();
                if (log.isDebugEnabled()) log.debug("Audio data codec ulaw");
                break;
            case 10:
                // AAC tags carry a second byte, the AAC packet type: 0 is a sequence header,
                // anything else a raw frame.
                if (soundData.length < 2) {
                    log.warn("AAC audio packet is too short");
                    return;
                }
                if (soundData[1] == 0) {
                    // A sequence header needs at least two config bytes after the tag header.
                    if (soundData.length < 4) {
                        log.warn("AAC config packet is too short");
                        return;
                    }
                    // Reconfigure decoder
                    AudioSettings settings = new AudioSettings();
                    // The sampling frequency index spans two config bytes: the low three bits of
                    // byte 2 and the top bit of byte 3. For bytes 0x12 0x10: 0x12 & 7 = 2, shifted
                    // to 4, OR 0 gives index 4, which is looked up in
                    // AAC.samplingFrequencyIndexMap.
                    int frequencyIndex;
                    frequencyIndex = soundData[2] & 7;
                    frequencyIndex = frequencyIndex << 1;
                    frequencyIndex |= ((soundData[3] & 0x80) >> 7);
                    settings.setSampleRate(AAC.samplingFrequencyIndexMap.get(frequencyIndex));
                    // The channel count comes from bits 3 and 4 of byte 3; for 0x10 that is 2.
                    // Zero leaves the AudioSettings default.
                    int channels = (soundData[3] & 0x18) >> 3;
                    if (channels > 0) {
                        settings.setChannels(channels);
                    }
                    audioCodec = AACFactory.create(settings);
                    // Keeps the new codec and config for later frames; each new sequence header
                    // replaces both.
                    codec = audioCodec;
                    codecConfig = Arrays.copyOfRange(soundData, 2, soundData.length);
                } else {
                    if (codec == null) {
                        log.warn("Codec config not found for aac from flash");
                        return;
                    }
                    audioCodec = codec;
                }
                // Both AAC cases skip the tag header and packet-type byte, so sequence headers are
                // passed on to playAudio as well.
                audioData = Arrays.copyOfRange(soundData, 2, soundData.length);
                if (log.isDebugEnabled()) log.debug("Audio data codec aac");
                break;
            case 11:
                audioCodec = SpeexFactory.newSpeexCodec();
                if (log.isDebugEnabled()) log.debug("Audio data codec speex");
                break;
            default:
                if (log.isDebugEnabled()) log.debug("Audio data codec unknown");
                return;
        }
        // Find session by stream name to play sound
        String id = streamDescriptor.getName();
        // Packets whose stream name has no published session are logged and dropped, and lastTime
        // is left unchanged.
        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(id);
        if (session != null) {
            //detect audio loss and notify client
            if (lastTime != -1) {
                // Assumes 20 ms per packet: with lastTime 1000 and time 1060, (1060 - 1000 - 20) /
                // 20 = 2 lost packets are reported; a gap of 20 ms or less reports none.
                int lostPackets = (time - lastTime - 20) / 20;
                if (lostPackets > 0) {
                    session.getMediaClient().lostAudioPacket(lostPackets);
                }
            }
            if (codecConfig != null) {
                session.getAudioSession().setStreamerConfig(codecConfig);
            }
            session.getAudioSession().setAudioCodecByName(audioCodec);
            // Play sound
            session.getMediaClient().playAudio("", audioCodec, audioData, ClockUtils.msToTicks(time, audioCodec.getSampleRate()), time);
            session.getStream().setHasAudio(true);
            // Updated only after a packet is played, so the next gap is measured from it.
            lastTime = time;
        } else {
            log.warn("Can't find mediasession with id " + id);
        }
    }

    /**
     * Video packet received from client
     */
    @Override
    public void onVideoPacket(IClient client, StreamDescriptor streamDescriptor, int time, byte[] videoData) {
        // Video is dropped entirely when VIDEO_ENABLED is off, before any other check.
        if (!Settings.VIDEO_ENABLED.getValue()) {
            return;
        }
        // Check for stream is exist
        if (streamDescriptor == null) {
            log.info("onVideoPacket - No publication for client: " + client);
            return;
        }
        // Two bytes are needed to read the FLV frame-type/codec byte and the AVC packet type.
        if (videoData == null || videoData.length < 2) {
            if (log.isDebugEnabled()) log.debug("onVideoPacket video data is too short!");
            return;
        }
        // Looked up before parsing; when no session exists, a codec is still chosen but nothing is
        // played.
        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamDescriptor.getName());
        Codec videoCodec = null;
        // h264 video tags
        if (videoData[0] == (byte) 0x17 && videoData[1] == (byte) 0x00
                || videoData[0] == (byte) 0x17 && videoData[1] == (byte) 0x01
                || videoData[0] == (byte) 0x27 && videoData[1] == (byte) 0x01) {
            // FLV tags 0x17 (key frame, AVC) with packet type 0 or 1, and 0x27 (inter frame, AVC)
            // with type 1, select VideoCodec; every other tag, including 0x27 with type 0, goes to
            // FlvVideoCodec.
            videoCodec = new VideoCodec();
        } else {
            videoCodec = new FlvVideoCodec();
        }
        boolean isKeyFrame = false;
        // Only when the chosen codec reports the name H264: 0x17 0x01 is a key frame, while 0x17
        // 0x00 (the AVC sequence header) and 0x27 tags are not.
        if (videoCodec.getName().equals("H264")) {
            if (videoData[0] == (byte) 0x17) { //h264
                if (videoData[1] == (byte) 0x00) {
                    isKeyFrame = false;
                } else if (videoData[1] == (byte) 0x01) {
                    isKeyFrame = true;
                }
            } else {
                isKeyFrame = false;
            }
        }
        if (session != null) {
            session.getVideoSession().onReceiveDataWithCodec(videoCodec);
            // Passes the whole tag including its header bytes, with time used for both timestamps
            // and 0 as the fifth argument.
            session.getMediaClient().playVideo("", videoCodec, videoData, isKeyFrame, time, 0, time);
            session.getStream().setHasVideo(true);
        }
    }

    /**
     * Play stream requested by client
     */
    public void playStream(IClient client, CallArguments callArguments) {
        log.info("Play stream " + callArguments);
        // Prepare stream data
        Stream stream = new Stream();
        // Uses the name field of the first call argument; the media session id is derived as in
        // onSubscribe, so stopStream and onUnsubscribe can find it.
        TransferObject tOb = callArguments.getArgumentAsTransferObject(0);
        stream.setMediaSessionId(getMediaSessionId(client, tOb.getString("name")));
        stream.setPublished(false);
        stream.setName(tOb.getString("name"));
        stream.setSdp(defaultSubscribeFlashSDP);
        stream.setHasVideo(true);
        stream.setMediaProvider("Flash");
        stream.setMediaType("play");
        super.playStream(client, stream);

        // waiting up to 5 seconds for rtsp stream initialization
        if (tOb.getString("name").indexOf("rtsp") == 0) {
            log.debug("waiting for stream initialization - " + tOb.getString("name"));
            synchronized (stream) {
                try {
                    stream.wait(5000);
                } catch (InterruptedException e) {
                    log.debug("Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Stop stream requested by client
     */
    public void stopStream(IClient client, CallArguments callArguments) {
        log.info("stopStream " + callArguments);
        // Prepare stream data
        Stream stream = new Stream();
        TransferObject tOb = callArguments.getArgumentAsTransferObject(0);
        stream.setMediaSessionId(getMediaSessionId(client, tOb.getString("name")));
        stream.setPublished(false);
        stream.setName(tOb.getString("name"));
        stream.setSdp(defaultSubscribeFlashSDP);
        stream.setHasVideo(true);
        stream.setMediaProvider("Flash");
        // Stop stream
        super.stopStream(client, stream);
    }

    /**
     * Send data from client and report its status back
     *
     * @param client        IClient object
     * @param callArguments call arguments with data object
     */
    public void sendData(IClient client, CallArguments callArguments) {
        log.info("sendData" + " - " + callArguments);
        Object convertibleObject = callArguments.getArgumentAsTransferObject(0).toConvertibleObject();
        log.info("Data object " + convertibleObject);
        // The first argument is converted to Data and sent to the manager as OnDataEvent; the
        // outcome reaches the client later as a DataStatusEvent.
        Data data = Utils.objectMapper.convertValue(convertibleObject, Data.class);
        client.injectRestContext(data);

        //send request to WCS server to process data
        ManagerApiConnection.instance().queryApiAsyncThenDo(client.getRestClientConfig(), "OnDataEvent", data, true,
                (result, error) -> {
                    // On error, status and info come from RestUtils.exceptionToStatus and the
                    // operation id from the request; on success the status is ACCEPTED and the
                    // operation id comes from the manager's result.
                    if (error != null) {
                        Status statusObj = RestUtils.exceptionToStatus(error);
                        Data dataInfo = new Data();
                        dataInfo.setOperationId(data.getOperationId());
                        dataInfo.setStatus(statusObj.getStatus());
                        dataInfo.setInfo(statusObj.getInfo());
                        client.call("DataStatusEvent", AmfConverter.toAmf(dataInfo));
                    } else {
                        Data dataInfo = new Data();
                        dataInfo.setOperationId(result.getOperationId());
                        dataInfo.setStatus("ACCEPTED");
                        client.call("DataStatusEvent", AmfConverter.toAmf(dataInfo));
                    }
                });
    }
}
