/*
 * Connects Flash clients to the media server: it registers each connecting client with an SDK
 * client stub, asks the manager API to approve publish and play requests, and feeds incoming audio
 * and video packets into the matching media session. A publish or subscribe builds a Stream with a
 * fixed SDP and sends it through ManagerApiConnection. Only when that call succeeds is the stream
 * handed to the MediaHandler base class. Packets enter through onAudioPacket and onVideoPacket,
 * optionally via a BufferedFlashStreamingHandler, then playAudio and playVideo pick a codec from
 * the leading bytes, and feedAudio and feedVideo find the session by the descriptor's media
 * session id. The buffer, AAC codec and config, last audio timestamp and pending manager futures
 * are instance fields, so every call on one handler instance shares them.
 */
package com.norvanix.server.client.handler.wcs4;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionState;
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
import com.norvanix.media.utils.buffer.BufferedFlashStreamingHandler;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;
import com.norvanix.sdk.config.Config;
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
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.util.RestUtils;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.client.FlashClient;
import com.norvanix.server.rtmfp.client.IStreamPromise;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;
import com.norvanix.server.rtmp.rtmp.server.client.RtmpFlashClient;
import com.norvanix.server.rtmp.rtmp.server.ServerStream;
import com.norvanix.util.AmfConverter;
import com.norvanix.util.Utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashStreamingHandler extends MediaHandler implements FlashHandler {

    /**
     * Name of the per-client logger taken from the session's WCS client; it is used only for the
     * AAC config hex dump in playAudio.
     */
    private static final String LOGGER_NAME = "_com.norvanix.server.client.handler.FlashStreamingHandler";

    private static Logger log = LoggerFactory.getLogger("FlashStreamingHandler");

    /**
     * Millisecond timestamp of the last audio packet handed to a session; -1 means none yet, which
     * skips loss counting on the first packet, and onPublish resets it after each successful
     * publish.
     */
    private int lastTime = -1;
    /**
     * Most recent playStream request to the manager; onUnsubscribe cancels it if it is still
     * running.
     */
    private CompletableFuture<Stream> subscriberCfs;
    /**
     * Most recent publishStream request; while it is not done onPublish refuses another publish,
     * and onUnpublish cancels it.
     */
    private CompletableFuture<Stream> publisherCfs;

    /**
     * SDP offered for every Flash publish: a video section with H264 and FLV payloads and an audio
     * section listing Speex, G.711 and mono AAC at nine sample rates, all send-only; the static
     * block below may replace it.
     */
    public static String defaultFlashSDP = "v=0\r\n"
            + "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "t=0 0\r\n"
            + "a=sdplang:en\r\n"
            + "m=video 0 RTP/AVP 119 127\r\n"
            + "a=rtpmap:119 H264/90000\r\n"
            + "a=fmtp:119 profile-level-id=42e01f;packetization-mode=1\r\n"
            + "a=rtpmap:127 FLV/90000\r\n"
            + "a=sendonly\r\n"
            + "m=audio 0 RTP/AVP 97 8 0 102 103 104 105 106 107 108 109 110\r\n"
            + "a=rtpmap:97 SPEEX/16000\r\n"
            + "a=rtpmap:8 PCMA/8000\r\n"
            + "a=rtpmap:0 PCMU/8000\r\n"
            //aac
            + "a=rtpmap:102 mpeg4-generic/48000/1\r\n"
            + "a=rtpmap:103 mpeg4-generic/44100/1\r\n"
            + "a=rtpmap:104 mpeg4-generic/32000/1\r\n"
            + "a=rtpmap:105 mpeg4-generic/24000/1\r\n"
            + "a=rtpmap:106 mpeg4-generic/22050/1\r\n"
            + "a=rtpmap:107 mpeg4-generic/16000/1\r\n"
            + "a=rtpmap:108 mpeg4-generic/12000/1\r\n"
            + "a=rtpmap:109 mpeg4-generic/11025/1\r\n"
            + "a=rtpmap:110 mpeg4-generic/8000/1\r\n"
            + "a=sendonly\r\n";

    /**
     * SDP for Flash playback: H264 only for video, the same audio list, receive-only; it is also
     * replaceable from configuration.
     */
    public static String defaultSubscribeFlashSDP = "v=0\r\n"
            + "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "t=0 0\r\n"
            + "a=sdplang:en\r\n"
            + "m=video 0 RTP/AVP 96\r\n"
            + "a=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 profile-level-id=42e01f;packetization-mode=1\r\n"
            + "a=recvonly\r\n"
            + "m=audio 0 RTP/AVP 97 8 0 102 103 104 105 106 107 108 109 110\r\n"
            + "a=rtpmap:97 SPEEX/16000\r\n"
            + "a=rtpmap:8 PCMA/8000\r\n"
            + "a=rtpmap:0 PCMU/8000\r\n"
            //aac
            + "a=rtpmap:102 mpeg4-generic/48000/1\r\n"
            + "a=rtpmap:103 mpeg4-generic/44100/1\r\n"
            + "a=rtpmap:104 mpeg4-generic/32000/1\r\n"
            + "a=rtpmap:105 mpeg4-generic/24000/1\r\n"
            + "a=rtpmap:106 mpeg4-generic/22050/1\r\n"
            + "a=rtpmap:107 mpeg4-generic/16000/1\r\n"
            + "a=rtpmap:108 mpeg4-generic/12000/1\r\n"
            + "a=rtpmap:109 mpeg4-generic/11025/1\r\n"
            + "a=rtpmap:110 mpeg4-generic/8000/1\r\n"
            + "a=recvonly\r\n";

    static {
        // At class load both texts are replaced by the named configuration entries, with the
        // built-in text passed as the fallback argument; the fields are public, static and
        // non-final, so any later assignment affects every instance.
        defaultFlashSDP = com.norvanix.sdk.config.Config.getInstance().readConfigAsString("flash_handler_publish.sdp", defaultFlashSDP);
        defaultSubscribeFlashSDP = com.norvanix.sdk.config.Config.getInstance().readConfigAsString("flash_handler_play.sdp", defaultSubscribeFlashSDP);
    }

    /**
     * AAC codec built from the most recent AAC config packet; later AAC data packets reuse it and
     * are dropped while it is null.
     */
    private Codec codec;
    /**
     * Bytes of that config packet after its two header bytes; once set, feedAudio passes them to
     * the audio session on every later packet.
     */
    private byte[] codecConfig = null;

    /**
     * Failures reported by the client are ignored; sendData's error path calls fail on the client
     * side, not this method.
     */
    @Override
    public void fail(IClient client, String value){
        return;
    }

    //Called from client to connect
    @Override
    public CompletableFuture<Boolean> connect(IClient client, CallArguments callArguments){

        //Create client config for SDK
        ClientConfig cc = new ClientConfig();
        // Zero width and height, a single 640x480 resolution and DTLS off describe the Flash
        // endpoint to the SDK.
        MediaConfig mc = new MediaConfig();
        mc.setWidth(0);
        mc.setHeight(0);
        mc.setSupportedResolutions("640x480");
        mc.setUseDTLS(false);
        mc.setClientConfig(cc);
        // Random login: a 130-bit random BigInteger written in base 32, at most 26 characters; it
        // keys the client in WCSClients alongside the client id.
        String login = new BigInteger(130, new Random()).toString(32);
        // The optional "custom" map in the first argument becomes the SDK custom config. Its
        // suppress_sound entry is read with Boolean.parseBoolean, so a missing entry or anything
        // but "true" (any case) gives false, and a non-string value throws ClassCastException. The
        // FlashClient casts here and below require a FlashClient.
        if (callArguments.getArgumentAsTransferObject(0).getData().containsKey("custom")) {
            Map customParams = (Map<String, Object>) callArguments.getArgumentAsTransferObject(0).getData().get("custom");
            ((FlashClient)client).setSuppressSound(Boolean.parseBoolean((String) customParams.get("suppress_sound")));
            cc.setCustomConfig(customParams);
        }

        // Registration is turned off and the auth date is the connect time.
        cc.setLogin(login);
        cc.setRegRequired(false);
        cc.setAuthDate(new Date());
        if (log.isDebugEnabled()) {
            log.debug(cc.toString());
        }

        //Create SDK client stub

        WCSClient flashWCSClient;
        try{
            // appCallbackClass from the first argument names the stub's callback class; if
            // construction throws WCSClientInitializationException the client is disconnected with
            // code 1000 and the future completes with false rather than exceptionally.
            flashWCSClient = new MediaWCSClient(cc, mc, client, callArguments.getArgumentAsTransferObject(0).getString("appCallbackClass"));

        } catch (WCSClientInitializationException e){
            client.disconnect(1000, "Failed to create appCallbackClass");
            return CompletableFuture.completedFuture(false);
        }
        // Flash is the only media provider for this client.
        List providers = new ArrayList<String>();
        providers.add("Flash");
        flashWCSClient.setMediaProviders(providers);


        //Assign client to sdk stub
        flashWCSClient.setFlashClient((FlashClient)client);

        // This prints at info level, but only when debug logging is on.
        if (log.isDebugEnabled()) {
            //Display client info
            log.info(cc.toString());
        }
        // The ESTABLISHED status receives the client's REST context, the client is registered
        // under its id and login, and the manager is notified; the returned future is completed
        // with true at once, independent of that notification.
        Status state = new Status();
        state.setStatus(ConnectionStatus.ESTABLISHED.toString());
        client.injectRestContext(state);
        WCSClients.getInstance().add(client.getClientId(), login, flashWCSClient);
        ManagerApiConnection.instance().notifyApiAsync(client.getRestClientConfig(), "ConnectionStatusEvent", state, false);
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public boolean connection(IClient client, Connection connection) {
        // Always refuses; the Connection argument is ignored.
        return false;
    }

    @Override
    public Invoker getParent() {
        // The handler acts as its own parent invoker.
        return this;
    }

    @Override
    public CompletableFuture<Boolean> disconnect(IClient client, String reason) {
        // Teardown happens only for a client still found in the registry; otherwise the call just
        // returns true.
        WCSClient wcsClient = WCSClients.getInstance().remove(client.getClientId());
        if (wcsClient != null) {
            log.info("Disconnect client: " + wcsClient);
            // Stops the shared input buffer without clearing the field; onUnpublish is the method
            // that sets it to null.
            if (rtmpInBuffer != null) {
                rtmpInBuffer.stop();
            }
            // The DISCONNECTED status with the reason goes to the manager and the disconnect is
            // logged before the SDK client is closed and released.
            Status state = new Status();
            state.setStatus(ConnectionStatus.DISCONNECTED.toString());
            state.setInfo(reason);
            client.injectRestContext(state);
            ManagerApiConnection.instance().notifyApiAsync(client.getRestClientConfig(), "ConnectionStatusEvent", state, false);
            logClientDisconnect(wcsClient, reason);
            ((MediaWCSClient)wcsClient).close();

            wcsClient.release();
        }
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public void initStream(IClient client, CallArguments callArguments) {
        // Only logs; no stream is set up here.
        log.info("initStream callArguments: " + callArguments + " client: " + client);
    }

    private BufferedFlashStreamingHandler rtmpInBuffer;
    private boolean rtmpInBufferEnabled;

    @Override
    public CompletableFuture<Boolean> onPublish(IClient client, StreamDescriptor descriptor) {
        try {
            // The license check runs first, and any exception rejects the publish with false
            // before any state changes.
            Server.licenseManager.check();
        } catch (Exception e) {
            log.error("License error", e);
            return CompletableFuture.completedFuture(false);
        }
        // Buffer settings are read on each publish, but an existing buffer is kept, so new sizes
        // apply only after onUnpublish has cleared it.
        rtmpInBufferEnabled = Settings.RTMP_IN_BUFFER_ENABLED.getValue().booleanValue();
        if (rtmpInBufferEnabled) {
            if (rtmpInBuffer == null) {
                rtmpInBuffer = new BufferedFlashStreamingHandler(Settings.RTMP_IN_BUFFER_START_SIZE.getValue().longValue(),
                        Settings.RTMP_IN_BUFFER_INITIAL_SIZE.getValue().longValue(),
                        Settings.RTMP_IN_BUFFER_POLLING_TIME.getValue().longValue(),
                        Settings.RTMP_IN_BUFFER_MAX_BUFFERINGS_ALLOWED.getValue().intValue());
            }
        }

        // A name is refused only while an existing published session with it is still alive; a
        // dead session with the same name does not block.
        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(descriptor.getName());
        //если у нас уже есть поток с таким именем - отклоняем
        if (session != null && MediaHandlerUtils.isPublishedStreamAlive(session)) {
            log.warn("Already have published stream with name " + descriptor.getName());
            return CompletableFuture.completedFuture(false);
        }
        //или если публикация уже запрошена и ещё не завершена - отклоняем
        if (publisherCfs != null && !publisherCfs.isDone()) {
            log.warn("Already have publish task with name " + descriptor.getName());
            return CompletableFuture.completedFuture(false);
        }
        String queryString = null;
        // Only RTMP clients supply a query string, read from the descriptor as a ServerStream; its
        // pairs go into the stream's custom map for the manager.
        if (client instanceof RtmpFlashClient){
            queryString = ((ServerStream) descriptor).getQueryString();
        }

        Stream stream = new Stream();
        // Status starts as PENDING and hasAudio as false; feedAudio sets hasAudio once audio
        // actually arrives. Recording follows RECORD_FLASH_PUBLISHED_STREAMS.
        stream.setStatus(StreamStatus.PENDING);
        if (queryString != null) {
            stream.setCustom("custom", processQueryString(queryString));  //add query params to stream object
        }
        stream.setHasAudio(false);
        stream.setName(descriptor.getName());
        stream.setSdp(defaultFlashSDP);
        stream.setPublished(true);
        stream.setRecord(Settings.RECORD_FLASH_PUBLISHED_STREAMS.getValue());
        stream.setMediaProvider("Flash");
        stream.setMediaType("publish");
        // A new random media session id is put on the descriptor before the manager call, so
        // feedAudio and feedVideo can find the session by it later.
        stream.setMediaSessionId(UUID.randomUUID().toString());
        client.injectRestContext(stream);
        //привязываем публикацию к идентификатору медиасессии
        descriptor.setMediaSessionId(stream.getMediaSessionId());
        // Kept so that a second publish is refused while this one is pending and so that
        // onUnpublish can cancel it.
        publisherCfs = ManagerApiConnection.instance()
                .queryApiAsync(client.getRestClientConfig(), "publishStream", stream, false);
        // handle turns a failed or cancelled call into false instead of an exceptional future. The
        // result value is not read; the checks use the local stream, and a name on it that differs
        // from the descriptor's is copied back to the descriptor.
        return publisherCfs.handle((streamInfo, throwable) -> {
            stream.getCustom().clear();
            if (throwable != null) {
                log.warn("publishStream failed {}", throwable.getMessage());
                return false;
            }
            if (!descriptor.getName().equals(stream.getName())) {
                log.warn("Stream name was changed to " + stream.getName());
                descriptor.setName(stream.getName());
            }
            // Only now does the base class take the stream, after which the input buffer starts
            // and loss tracking is reset.
            super.publishStream(client, stream);
            if (rtmpInBuffer != null) {
                rtmpInBuffer.start();
            }
            lastTime = -1;
            return true;
        });
    }

    @Override
    public void onUnpublish(IClient client, StreamDescriptor descriptor) {
        // The published stream is looked up by name in the client's SDK stub. The buffer is
        // stopped and discarded even when no stream is found, so the next publish builds a fresh
        // one with current settings.
        Stream stream = ((MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId()))
                .findPublishStreamByName(descriptor.getName());
        if (rtmpInBuffer != null) {
            rtmpInBuffer.stop();
            rtmpInBuffer = null;
        }
        // cancel(true) on a pending publish makes its handle stage return false; the logged value
        // is whether the cancel took effect.
        if (publisherCfs != null && !publisherCfs.isDone()) {
            log.warn("Cancel publish task " + publisherCfs.cancel(true));
        }
        if (stream != null) {
            super.unPublishStream(client, stream);
        } else {
            log.warn("No published stream with name "+descriptor.getName());
        }
    }

    @Override
    public CompletableFuture<Boolean> onSubscribe(IClient client, IStreamPromise promise) {
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        // The name may carry a query after '?'; for example "cam?token=1" gives stream "cam" and
        // query "token=1". Only the text between the first and second '?' is used as the query.
        String[] params = promise.getName().split("\\?");
        String streamName = params[0];
        Stream stream = new Stream();
        stream.setStatus(StreamStatus.PENDING);
        if (params.length > 1) {
            Map customParams = processQueryString(params[1]);
            stream.setCustom("custom", customParams);
            // With RTMP_USE_STREAM_PARAMS_AS_CONNECTION set, the play query also replaces the
            // connection's custom config.
            if (Settings.RTMP_USE_STREAM_PARAMS_AS_CONNECTION.getValue()) {
                wcsClient.getClientConfig().setCustomConfig(customParams);
            }
        }
        // The id is name, then promise id, then client id; for example name "cam", promise id 3
        // and client "c1" give "cam3c1". onUnsubscribe rebuilds it the same way to find the
        // stream.
        stream.setMediaSessionId(getMediaSessionId(client, String.valueOf(promise.getId()), streamName));
        stream.setPublished(false);
        stream.setName(streamName);
        stream.setSdp(defaultSubscribeFlashSDP);
        stream.setHasVideo(true);
        stream.setMediaProvider("Flash");
        stream.setMediaType("play");
        client.injectRestContext(stream);
        // Kept so that onUnsubscribe can cancel a request that is still pending.
        subscriberCfs = ManagerApiConnection.instance().queryApiAsync(client.getRestClientConfig(), "playStream", stream, false);
        return subscriberCfs.
                handle((streamInfo, throwable) -> {

                    // streamInfo is null when the call failed, hence the check before its custom
                    // map is cleared.
                    if (streamInfo != null) {
                        streamInfo.getCustom().clear();
                    }

                    //если в playStream что-то пошло не так
                    if (throwable != null) {
                        log.warn("playStream failed " + throwable.getMessage());
                        promise.failed();//вызываем сдк метод, что было FAILED
                        return false;
                    }
                    // When neither rejection below applies, MediaHandlerUtils.playStream decides
                    // the result and completes the promise path.
                    MediaWCSClient flashWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
                    //если клиент уже подписан на этот стрим -> это уже фатал ерра
                    if (flashWCSClient.containsSubscribeStream(streamInfo)) {
                        promise.failed();
                        return false;
                    }
                    //Если сессия уже есть с таким id - снова фатал ерра
                    if (SessionManager.getInstance().createSession(streamInfo.getMediaSessionId()) != null) {
                        promise.failed();
                        return false;
                    }
                    return MediaHandlerUtils.playStream(flashWCSClient, streamInfo, promise, false);

                });
    }

    /**
     * Callers pass the promise or session id as the second argument and the stream name as the
     * third, so the result is name, then id, then client id.
     */
    private String getMediaSessionId(IClient clientContext, String streamName, String cbName) {
        return cbName+streamName+clientContext.getClientId();
    }

    @Override
    public void onUnsubscribe(IClient client, IStreamPromise promise) {
        MediaWCSClient flashWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
        // The query is stripped before the id is rebuilt, so it matches the id built in
        // onSubscribe.
        Stream stream = flashWCSClient.getSubscribeStreamById(getMediaSessionId(client, String.valueOf(promise.getId()), promise.getName().split("\\?")[0]));
        if (subscriberCfs != null && !subscriberCfs.isDone()) {
            log.warn("Cancel subscribe task " + subscriberCfs.cancel(true));
        }
        if (stream != null) {
            // Before the stream stops, the promise receives the callback stream name for this
            // media session.
            promise.created(flashWCSClient.getCallbackHandler().getCallbackStreamName(stream.getMediaSessionId()));
            super.stopStream(client, stream);
        } else {
            log.warn("Stream with id - " + getMediaSessionId(client, String.valueOf(promise.getId()), promise.getName()) + " not found");
        }
    }

    /**
     * Data packets are ignored.
     */
    @Override
    public void onDataPacket(IClient client, StreamDescriptor descriptor, String type, byte[] data) {
    }

    @Override
    public void onAudioPacket(IClient client, StreamDescriptor descriptor, int time, byte[] data) {
        //если включен буфер, пускаем все данные через него
        if (rtmpInBuffer != null) {
            rtmpInBuffer.onAudioPacket(client, descriptor, time, data);
            return; //сразу выходим из метода
        }
        // Without a buffer, packets go straight to playAudio.
        playAudio(client, descriptor, time, data);
    }

    public void playAudio(IClient client, StreamDescriptor descriptor, int time, byte[] data) {
        if (log.isDebugEnabled()) {
            log.debug("sent audio time - "+time+", data - "+data.length);
        }
        // Empty packets are dropped before the header byte is read.
        if (data.length == 0) {
            log.debug("onAudioPacket audio data is null!");
            return;
        }
        if (descriptor == null) {
            log.info("onAudioPacket - No publication for client: " + client);
            return;
        }
        Codec audioCodec;
        // The codec id is the upper four bits of the first byte: 0xAF is 175, and 175 >>> 4 is 10,
        // the AAC branch. 7 and 8 pick G.711 A-law and µ-law, and 11 picks Speex, each with a new
        // codec object per packet.
        int c = data[0] & 0xFF;
        int codec = c >>> 4;
        switch (codec) {
            case 7:
                audioCodec = new G711Alaw();
                break;
            case 8:
                audioCodec = new G711Ulaw();
                break;
            case 10:
                if (data.length < 2) {
                    log.warn("AAC audio packet is too short: " + data.length);
                    return;
                }
                // A second byte of 0 marks a config packet, which is stored but never played; any
                // other value is a data packet and needs a stored codec.
                if (data[1] == 0) {
                    //aac config
                    if (data.length < 4) {
                        log.warn("AAC config packet is too short: " + data.length);
                        return;
                    }
                    AudioSettings aacAudioSettings = new AudioSettings();
                    // The sampling index is the low three bits of byte 2 followed by the top bit
                    // of byte 3. Bytes 0x12 and 0x10 give (2 << 1) | 0 = 4, which is looked up in
                    // AAC.samplingFrequencyIndexMap. Channels are bits 3 and 4 of byte 3: 0x10 &
                    // 0x18 = 16, and 16 >> 3 = 2. A zero count leaves the settings' default.
                    int sampleRate = AAC.samplingFrequencyIndexMap.get(((data[2] & 7) << 1) | (data[3] & 128) >> 7);
                    aacAudioSettings.setSampleRate(sampleRate);
                    int channels = (data[3] & 0x18) >> 3;
                    if (channels > 0) {
                        aacAudioSettings.setChannels(channels);
                    }
                    this.codec = AACFactory.create(aacAudioSettings);
                    //save aac config
                    codecConfig = Arrays.copyOfRange(data, 2 , data.length);
                    
                    // The hex dump goes to the session's per-client logger when a session exists,
                    // otherwise to the class logger.
                    MediaSession configSession = SessionManager.getInstance().getSession(descriptor.getMediaSessionId());
                    Logger playbackLog = configSession != null ? configSession.getMediaClient().getWCSClient().getLogger(LOGGER_NAME) : log;
                    if (playbackLog.isDebugEnabled()) {
                        playbackLog.debug("Audio codec config " + Hex.encodeHexString(data));
                    }
                    return;
                } else if (this.codec != null) {
                    audioCodec = this.codec;
                } else {
                    log.warn("Codec config not found for aac from flash");
                    return;
                }
                break;
            case 11:
                audioCodec = SpeexFactory.newSpeexCodec();
                break;
            default:
                log.warn("Unknown audio codec type " + data[0]);
                return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Audio codec - "+audioCodec);
        }
        feedAudio(descriptor, time, data, audioCodec);
    }

    private void feedAudio(StreamDescriptor descriptor, int time, byte[] data, Codec audioCodec) {
        if (descriptor.getMediaSessionId() != null) {
            MediaSession mediaSession = SessionManager.getInstance().getSession(descriptor.getMediaSessionId());

            // Packets go on only while the session is PRE_INITIALIZED; with any other state or no
            // session they are dropped silently and lastTime is not updated.
            if (mediaSession != null && mediaSession.getState().equals(SessionState.PRE_INITIALIZED)) {
                int framePeriod;
                //count audio frames lost since the previous packet
                if (lastTime != -1) {
                    if (audioCodec.getName().equals("mpeg4-generic")) {
                        // Expected packet spacing: an AAC frame holds 1024 samples, so at 44100 Hz
                        // this is (int)(1024 / 44100 * 1000) = 23 ms; other codecs assume 20 ms.
                        framePeriod = ((int)(1024d / (double)audioCodec.getSampleRate()*1000));
                    } else {
                        framePeriod = 20;
                    }
                    // With lastTime 1000, time 1080 and a 20 ms period, (80 - 20) / 20 = 3 packets
                    // are lost. A normal 20 ms step gives 0, and a repeated or earlier timestamp
                    // gives zero or less, so nothing is reported.
                    int lostPackets = (time - lastTime - framePeriod) / framePeriod;
                    if (lostPackets > 0) {
                        mediaSession.getMediaClient().lostAudioPacket(lostPackets);
                    }
                }
                if (codecConfig != null) {
                    mediaSession.getAudioSession().setStreamerConfig(codecConfig);
                }
                if (mediaSession.getStream() != null) {
                    mediaSession.getStream().setHasAudio(true);
                }
                // The codec is set on the audio session for every packet, then the packet is
                // played with its time both in sample-rate ticks from ClockUtils.msToTicks and in
                // milliseconds.
                mediaSession.getAudioSession().setAudioCodecByName(audioCodec);
                mediaSession.getMediaClient().playAudio("", audioCodec, data, ClockUtils.msToTicks(time, audioCodec.getSampleRate()), time);
                lastTime = time;
            }
        } else if (log.isDebugEnabled()) {
            log.debug("Publication "+descriptor.getName()+" doesn't have mediaSessionId");
        }
    }

    @Override
    public void onVideoPacket(IClient client, StreamDescriptor descriptor, int time, byte[] data) {
        //если включен буфер, пускаем все данные через него
        if (rtmpInBuffer != null) {
            rtmpInBuffer.onVideoPacket(client, descriptor, time, data);
            return; //сразу выходим из метода
        }
        playVideo(client, descriptor, time, data);
    }

    public void playVideo(IClient client, StreamDescriptor descriptor, int time, byte[] data) {
        if (log.isDebugEnabled()) {
            log.debug("sent video time - " + time + ", data - " + data.length);
        }
        // When VIDEO_ENABLED is off, all video is dropped before any other check.
        if (!Settings.VIDEO_ENABLED.getValue()) {
            return;
        }
        if (descriptor == null) {
            log.info("onVideoPacket - No publication for client: " + client);
            return;
        }
        if (data.length == 0) {
            log.debug("onVideoPacket video data is empty!");
            return;
        }
        Codec videoCodec;
        // length > 1 guards the reads of the second byte. A first byte of 23 with a second byte of
        // 0 or 1, or 39 with 1, selects VideoCodec; 18, 34 or 50 as the first byte selects
        // FlvVideoCodec from that byte alone.
        if (data.length > 1 && ((data[0] == 23 && data[1] == 0) || (data[0] == 23 && data[1] == 1) || (data[0] == 39 && data[1] == 1))) {
            videoCodec = new VideoCodec();
        } else if (data[0] == 18 || data[0] == 34 || data[0] == 50) {
            videoCodec = new FlvVideoCodec();
        } else {
            log.warn("Unknown video codec type " + data[0]);
            return;
        }
        boolean isKeyFrame = false;
        // The key-frame flag is true only for bytes 23 then 1, and only when the chosen codec's
        // name is H264; every other case leaves it false.
        if (videoCodec.getName().equals("H264")) {
            if (data[0] == 23) {
                if (data[1] == 0) {
                    isKeyFrame = false;
                }
                else if (data[1] == 1) {
                    isKeyFrame = true;
                }
            } else {
                isKeyFrame = false;
            }
        }

        feedVideo(descriptor, time, data, videoCodec, isKeyFrame);
    }

    private void feedVideo(StreamDescriptor descriptor, int time, byte[] data, Codec videoCodec, boolean isKeyFrame) {
        if (descriptor.getMediaSessionId() != null) {
            MediaSession mediaSession = SessionManager.getInstance().getSession(descriptor.getMediaSessionId());
            if (mediaSession != null && mediaSession.getState().equals(SessionState.PRE_INITIALIZED)) {
                // Descriptor metadata, when present, is applied to the video format on every
                // packet before the packet is passed on.
                if (descriptor.getPlayMetaData() != null) {
                    mediaSession.getVideoSession().getVideoFormat().applyMetaData(descriptor.getPlayMetaData().getVideoParameters());
                }
                mediaSession.getVideoSession().onReceiveDataWithCodec(videoCodec);
                // The timestamp is passed twice, with 0 between, and the stream is marked as
                // having video only after the packet has been handed over.
                mediaSession.getMediaClient().playVideo("", videoCodec, data, isKeyFrame, time, Integer.valueOf(0), time);
                if (mediaSession.getStream() != null) {
                    mediaSession.getStream().setHasVideo(true);
                }
            }
        } else if (log.isDebugEnabled()) {
            log.debug("Publication "+descriptor.getName()+" doesn't have mediaSessionId");
        }
    }

    /**
     * Builds a play Stream from the first argument's name and mediaSessionId, with the same id
     * scheme as onSubscribe, and starts playback through the base class.
     */
    public void playStream(IClient client, CallArguments callArguments) {
        Stream stream = new Stream();
        TransferObject to = callArguments.getArgumentAsTransferObject(0);
        stream.setMediaSessionId(getMediaSessionId(client, to.getString("mediaSessionId"), to.getString("name")));
        stream.setPublished(false);
        stream.setName(to.getString("name"));
        stream.setSdp(defaultSubscribeFlashSDP);
        stream.setHasVideo(true);
        stream.setMediaProvider("Flash");
        stream.setMediaType("play");
        super.playStream(client, stream);

        // For names starting with "rtsp" the calling thread waits on this Stream's monitor and
        // returns early only if something calls notify on the same object. An interrupt is logged
        // and swallowed, which leaves the thread's interrupt flag cleared.
        if (to.getString("name").indexOf("rtsp") == 0){
            log.debug("waiting for stream initialization - " + to.getString("name"));
            //wait up to 5 seconds for the stream to be initialized
            synchronized (stream){
                try {
                    stream.wait(5000);
                } catch (InterruptedException e) {
                    log.debug("Exception: " + e.getMessage());
                }
            }
        }
        return;
    }

    /**
     * The id is rebuilt from the same two fields as in playStream, so the base class finds the
     * same session; the other fields match playStream except that no media type is set.
     */
    public void stopStream(IClient client, CallArguments callArguments) {
        Stream stream = new Stream();
        TransferObject callArgument = callArguments.getArgumentAsTransferObject(0);
        stream.setMediaSessionId(getMediaSessionId(client, callArgument.getString("mediaSessionId"), callArgument.getString("name")));
        stream.setPublished(false);
        stream.setName(callArgument.getString("name"));
        stream.setSdp(defaultSubscribeFlashSDP);
        stream.setHasVideo(true);
        stream.setMediaProvider("Flash");
        super.stopStream(client, stream);
        return;
    }

    public void sendData(IClient client, CallArguments callArguments) {
        log.info("sendData - " + callArguments);
        // Jackson converts the first argument's data map into Data, and the event goes to the
        // manager with a null REST config. On failure the error is mapped to a Status and sent to
        // the client's fail method in AMF form.
        TransferObject arg = callArguments.getArgumentAsTransferObject(Integer.valueOf(0));
        Data dataObject = Utils.objectMapper.convertValue(arg.getData(), Data.class);

        client.injectRestContext(dataObject);
        ManagerApiConnection.instance().queryApiAsyncThenDo(null, "OnDataEvent", dataObject, true,
                (data, throwable) -> {
                    if (throwable != null) {
                        Status status = RestUtils.exceptionToStatus(throwable);
                        client.call("fail", AmfConverter.toAmf(status));
                    }
                });
    }

    /**
     * Parsing of the query pairs is left to RestUtils.parseQueryPairs.
     */
    private Map<String, Object> processQueryString(String str) {
        return RestUtils.parseQueryPairs(str);
    }
}
