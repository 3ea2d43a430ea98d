/*
 * Base for one media kind's mixing stage. It holds the owning mixer and the shared MixerClock and
 * tracks its own mixed time. DefaultMixer reads getLatency and getTime to decide how often to call
 * mixSources, and calls addSession or removeSession as sessions come and go.
 */
package com.norvanix.media.mixer;

import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixer.stream.TimedData;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract mixer stage synchronizes media from mixer streams
 */
public abstract class MixerStage<T extends TimedData, O extends TimedData> {
    protected final Mixer mixer;
    protected final MixerClock clock;

    protected long lastTime = 0;
    /**
     * -1 means no time yet; getTime then returns -1, which is below any non-negative endTime.
     */
    protected double currentTime = -1;
    protected int readyCount = 0;
    protected int mixedCount = 0;
    protected boolean enabled = true;

    protected MixerStage(Mixer mixer, MixerClock clock) {
        this.mixer = mixer;
        this.clock = clock;
    }

    /**
     * Rounds to the nearest millisecond; for example, 959.6 becomes 960.
     */
    public long getTime() {
        return Math.round(currentTime);
    }

    public abstract long getLatency();

    /**
     * RTP payload type of the packets this stage puts out.
     */
    public int getPt() {
        return mixedCount;
    }

    public abstract void mix();

    public abstract List<RtpPacket> mixSources(List<InputStream<T, O>> sources);

    public abstract Map<String, List<RtpPacket>> mixSources(List<InputStream<T, O>> sources, Set<String> streams);

    public abstract String getSdp();

    public abstract void addSession(String streamName);

    public abstract void removeSession(String streamName);
}
