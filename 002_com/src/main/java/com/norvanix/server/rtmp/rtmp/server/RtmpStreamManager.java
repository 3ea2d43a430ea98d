package com.norvanix.server.rtmp.rtmp.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's RTMP streams by name: streams RTMP clients publish, and streams the server feeds
 * (calls and published sessions shown to RTMP players).
 */
public class RtmpStreamManager {

    private static final Logger log = LoggerFactory.getLogger(RtmpStreamManager.class);
    /**
     * One manager per JVM; every connection handler shares its map.
     */
    private static final RtmpStreamManager instance = new RtmpStreamManager();

    private final Map<String, ServerStream> streams = new ConcurrentHashMap<>();

    public static RtmpStreamManager getInstance() {
        return instance;
    }

    public ServerStream getStream(String name) {
        return streams.get(name);
    }

    /**
     * @return the stream of that name, made with the given source when there is none yet
     */
    public ServerStream attach(String name, Channel source) {
        // computeIfAbsent makes lookup and registration one atomic step, so concurrent players of
        // a new name get the same stream.
        return streams.computeIfAbsent(name, n -> {
            log.info("Register rtmp stream " + n);
            return new ServerStream(n, null, source);
        });
    }

    public void register(String name, Channel source) {
        attach(name, source);
    }

    /**
     * Adds a stream an RTMP client publishes.
     *
     * @return false when a stream of that name exists
     */
    public boolean publish(ServerStream stream) {
        // A second publisher of a taken name is refused and the first one stays.
        return streams.putIfAbsent(stream.getName(), stream) == null;
    }

    /**
     * Removes whatever stream has the name and tells its players it ended; returns null when there
     * is none.
     */
    public ServerStream remove(String name) {
        ServerStream stream = streams.remove(name);
        if (stream != null) {
            log.info("Remove rtmp stream " + name);
            stream.close();
        }
        return stream;
    }

    /**
     * Removes the stream only while it is the given one (a stream renamed on publish may have been
     * replaced under its old name).
     */
    public void remove(ServerStream stream) {
        if (streams.remove(stream.getName(), stream)) {
            stream.close();
        }
    }
}
