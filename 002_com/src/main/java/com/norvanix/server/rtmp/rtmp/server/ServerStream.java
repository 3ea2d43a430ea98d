package com.norvanix.server.rtmp.rtmp.server;

import com.norvanix.media.session.MediaSession;
import com.norvanix.server.remote.rtmp.PlayMetaData;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.message.AudioPacket;
import com.norvanix.server.rtmp.rtmp.message.ControlMessage;
import com.norvanix.server.rtmp.rtmp.message.MediaMessage;
import com.norvanix.server.rtmp.rtmp.message.RtmpMessageFactory;
import com.norvanix.server.rtmp.rtmp.message.VideoPacket;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named RTMP stream of the server: its source (an RTMP publisher or a connection the server
 * feeds itself), the metadata it announces, and the players it is written to, each under the
 * message stream id that player created.
 */
public class ServerStream implements StreamDescriptor {

    private static final Logger log = LoggerFactory.getLogger(ServerStream.class);

    private String name;
    private String mediaSessionId;
    private final String queryString;
    private final Channel source;
    private final PlayMetaData playMetaData = new PlayMetaData();
    /**
     * A channel is a player under one stream id; adding it again replaces the id.
     */
    private final Map<Channel, Integer> players = new ConcurrentHashMap<>();
    /** Players that have had a key frame: a player gets no video before one (its decoder config comes with it). */
    private final Set<Channel> videoStarted = ConcurrentHashMap.newKeySet();

    public ServerStream(String name, String queryString, Channel source) {
        this.name = name;
        this.queryString = queryString;
        this.source = source;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public PlayMetaData getPlayMetaData() {
        return playMetaData;
    }

    @Override
    public String getMediaSessionId() {
        return mediaSessionId;
    }

    @Override
    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    /**
     * @return the query part of the name the client published with, or null
     */
    public String getQueryString() {
        return queryString;
    }

    public Channel getSource() {
        return source;
    }

    /**
     * Takes the media the session publishes into the metadata that players get.
     */
    public void constructMetadata(MediaSession session) {
        // Only whether audio and video exist is taken from the session.
        playMetaData.setAudioAdvertised(session.getAudioSession() != null);
        playMetaData.setVideoAdvertised(session.getVideoSession() != null);
    }

    public void addPlayer(Channel channel, int streamId) {
        players.put(channel, streamId);
        log.info("Play " + name + " on " + channel + ", players " + players.size());
        // A late player gets the metadata at once only when audio or video info is known.
        if (playMetaData.hasVideoInfo() || playMetaData.hasAudioInfo()) {
            channel.write(RtmpMessageFactory.createMetaData(streamId, playMetaData, false));
        }
    }

    public void removePlayer(Channel channel) {
        players.remove(channel);
        videoStarted.remove(channel);
    }

    public boolean hasPlayers() {
        return !players.isEmpty();
    }

    /**
     * @return true when the packet was written to at least one player
     */
    public boolean pushAudioPacket(AudioPacket packet) {
        return push(packet);
    }

    public boolean pushVideoPacket(VideoPacket packet) {
        return push(packet);
    }

    private boolean push(MediaMessage packet) {
        boolean written = false;
        for (Map.Entry<Channel, Integer> player : players.entrySet()) {
            Channel channel = player.getKey();
            // Disconnected players are dropped on the next packet; removing during iteration is
            // allowed on ConcurrentHashMap.
            if (!channel.isConnected()) {
                players.remove(channel);
                continue;
            }
            int time = packet.getHeader().getTimestamp();
            byte[] data = packet.getData();
            // Video to a new player is held back until a key frame; audio never is.
            if (packet instanceof VideoPacket && !videoStarted.contains(channel)) {
                // a key frame has frame type 1 in the high nibble of the first byte
                if (data.length == 0 || (data[0] & 0xf0) != 0x10) {
                    // Other frames and empty packets are skipped for this player only.
                    continue;
                }
                videoStarted.add(channel);
            }
            // Each player gets its own message since the header carries that player's stream id.
            MediaMessage copy = packet instanceof AudioPacket ? new AudioPacket(time, data, data.length) : new VideoPacket(time, data, data.length);
            copy.getHeader().setStreamId(player.getValue());
            channel.write(copy);
            written = true;
        }
        // False when no player is connected or all are still waiting for a key frame.
        return written;
    }

    /**
     * Players get a new orientation with the stream metadata (the media path reports it on every
     * frame, so only a change is sent).
     */
    public void onVideoOrientation(int orientation) {
        if (orientation == playMetaData.getOrientation()) {
            return;
        }
        // Every player gets the full metadata again, not just the orientation.
        playMetaData.setOrientation(orientation);
        for (Map.Entry<Channel, Integer> player : players.entrySet()) {
            player.getKey().write(RtmpMessageFactory.createMetaData(player.getValue(), playMetaData, false));
        }
    }

    /**
     * Tells the players that the stream has ended.
     */
    public void close() {
        // Each player gets STREAM_EOF and then UnpublishNotify on its own stream id.
        for (Map.Entry<Channel, Integer> player : players.entrySet()) {
            int streamId = player.getValue();
            RtmpMessage eof = new ControlMessage(ControlMessage.STREAM_EOF, streamId);
            player.getKey().write(eof);
            player.getKey().write(RtmpMessageFactory.onStatus(streamId, "status", "NetStream.Play.UnpublishNotify", name + " is unpublished"));
        }
        // With no players left, later pushes write nothing and return false.
        players.clear();
        videoStarted.clear();
    }

    @Override
    public String toString() {
        return "ServerStream{" + name + ", players=" + players.size() + "}";
    }
}
