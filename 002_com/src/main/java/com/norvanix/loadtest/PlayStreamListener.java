/*
 * Handles the control connection of one play session by reacting to server messages by name.
 * getUserData stores the auth token; setRemoteSDP later reads it to open a second session on the
 * same client and URL for the media transport. The one mutable field, authToken, is therefore
 * shared between those two message handlers, and the order in which they arrive decides its value.
 */
package com.norvanix.loadtest;

import com.norvanix.server.client.CallArguments;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.wsclient.WsPingMessage;
import com.norvanix.server.ws.client.ConnectionListener;
import com.norvanix.server.ws.client.Session;
import com.norvanix.server.ws.client.WsClient;
import com.norvanix.server.ws.client.WsState;
import com.norvanix.server.ws.json.JsonUtil;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * Drives one play session: connect, wait for getVersion, request playStream, then open a media
 * transport once the answer (setRemoteSDP) arrives; the stream reports PLAYING when it is open.
 */
public class PlayStreamListener implements ConnectionListener<WsPingMessage> {

    private final Session session;

    private final WsClient client;

    /**
     * Stream name sent in the playStream request.
     */
    private final String streamName;

    /**
     * Written only on getUserData and read only on setRemoteSDP.
     */
    private String authToken;
    /**
     * The media transport connects to this same URL as the control session.
     */
    private final String playUrl;

    public PlayStreamListener(Session session, WsClient client, String name, String playUrl) {
        this.session = session;
        this.client = client;
        this.streamName = name;
        this.playUrl = playUrl;
    }

    @Override
    public void onStateChange(Session session, WsState state) {
        switch (state) {
            case CONNECTED:
                // On connect, announces the "defaultApp" app key with MSE as the only media
                // provider; other states need no action.
                Connection c = new Connection();
                c.setAppKey("defaultApp");
                c.setMediaProviders(Lists.newArrayList("MSE"));
                WsPingMessage connection = new WsPingMessage();
                connection.setMessage("connection");
                connection.setData(Lists.<Object>newArrayList(c));
                session.send(connection);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(WsPingMessage msg) {
        // Prints each message name so the console shows the order of the handshake.
        System.out.println(msg.getMessage());
        if ("getUserData".equals(msg.getMessage())) {
            CallArguments args = new CallArguments(msg.getData());
            Map map = args.getArgumentAsMap(0);
            // Throws a NullPointerException if the first argument has no "authToken" key.
            this.authToken = map.get("authToken").toString();
        } else if ("setRemoteSDP".equals(msg.getMessage())) {
            // The server reports PLAYING once this transport is connected.
            URI url = URI.create(playUrl);
            // Opens the transport through the same client, so it shares that client's options and
            // converter.
            Session mediaSession = client.createSession(url);
            // authToken is null here unless getUserData arrived before the answer.
            mediaSession.addListener2(new MediaTransportHandler(mediaSession, authToken));
            try {
                mediaSession.connect();
            } catch (Exception e) {
                System.out.println("Failed to connect");
            }
        } else if ("getVersion".equals(msg.getMessage())) {
            Stream s = new Stream();
            s.setMediaProvider("MSE");
            s.setMediaType("play");
            // A fresh random media session id is used for every play request.
            s.setMediaSessionId(UUID.randomUUID().toString());
            s.setHasAudio(true);
            s.setHasVideo(true);
            s.setName(streamName);
            // Sent as PENDING; later status changes come back through notifyStreamStatusEvent.
            s.setStatus(StreamStatus.PENDING);
            // A fixed receive-only SDP offer with one H264 video line and several audio payload
            // types.
            s.setSdp("v=0\r\no=- 1988962254 1988962254 IN IP4 0.0.0.0\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=sdplang:en\r\nm=video 0 RTP/AVP 112\r\na=rtpmap:112 H264/90000\r\na=fmtp:112 packetization-mode=1; profile-level-id=42001f\r\na=recvonly\r\nm=audio 0 RTP/AVP 108 96 97 98 99 100 102 103 104\r\na=rtpmap:108 mpeg4-generic/48000/1\r\na=rtpmap:96 mpeg4-generic/8000/1\r\na=rtpmap:97 mpeg4-generic/11025/1\r\na=rtpmap:98 mpeg4-generic/12000/1\r\na=rtpmap:99 mpeg4-generic/16000/1\r\na=rtpmap:100 mpeg4-generic/22050/1\r\na=rtpmap:104 mpeg4-generic/24000/1\r\na=rtpmap:102 mpeg4-generic/32000/1\r\na=rtpmap:103 mpeg4-generic/44100/1\r\na=recvonly\r\n");
            WsPingMessage playStream = new WsPingMessage();
            playStream.setData(Lists.<Object>newArrayList(s));
            playStream.setMessage("playStream");
            session.send(playStream);
        } else if ("notifyStreamStatusEvent".equals(msg.getMessage())) {
            CallArguments args = new CallArguments(msg.getData());
            // Converts the first argument map into a Stream to read its status.
            Stream stream = JsonUtil.getInstance().fromMap(args.getArgumentAsMap(0), Stream.class);
            // Any status other than PLAYING ends the control session.
            if (!StreamStatus.PLAYING.equals(stream.getStatus())) {
                // Disconnects only this control session; this listener does not close the media
                // transport it opened.
                session.disconnect();
            }
        }
    }

}
