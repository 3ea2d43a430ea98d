package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.streams.MixerInput;
import com.norvanix.media.mixer.streams.VideoChunk;
import com.norvanix.media.mixer.streams.VideoStream;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

/**
 * Video stream of offline A/V stream: frames are handed out as soon as their time is reached,
 * without waiting for the input to be buffered.
 */
public class OfflineVideoStream extends VideoStream {

    /**
     * Create new stream for {@code id}
     *
     * @param clock  mixer clock
     * @param id     stream id
     * @param owner  owner
     * @param lock   lock used
     * @param config mixer config
     */
    public OfflineVideoStream(MixerClock clock, String id, MixerInput owner, Object lock, MixerConfig config) {
        super(clock, 0L, id, owner, lock, config);
    }

    @Override
    public ArrayList<VideoChunk> poll(long time) {
        // Everything, including the fallback, runs under the lock given at construction.
        synchronized (lock) {
            ArrayList<VideoChunk> imgs = new ArrayList<>();
            if (running) {
                if (poll(imgs, time)) {
                    // the last frame given is repeated while no newer frame is due
                    if (lastReturnedChunk != null) {
                        lastReturnedChunk.frame.decrementRef();
                    }
                    // Only the newest of the polled chunks is kept for repeating.
                    lastReturnedChunk = imgs.get(imgs.size() - 1);
                    lastReturnedChunk.frame.incrementRef();
                } else {
                    addLastReturnedChunk(imgs);
                }
            }
            // Empty when stopped, or when neither the poll nor the repeat gave a chunk. The null
            // video stream fills in then.
            if (imgs.isEmpty()) {
                imgs = parent.getNullVideoStream().poll(time);
            }
            markOutputWithAudioLevel(imgs);
            outputDebugInfo(imgs);
            return imgs;
        }
    }
}
