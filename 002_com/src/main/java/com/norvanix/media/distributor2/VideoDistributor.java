/*
 * Spreads video frames across subgroups that each hold at most a configured number of sessions.
 * Frames arrive either decoded, through onDecoderResult, which runs them through the encoder
 * first, or already packetized, through writeFrame. In both cases every subgroup gets its own
 * clone, and the time spent goes into a moving average. addSession fills a subgroup with room or
 * else creates and starts a new one, which needs the feed session set by attachSession beforehand.
 * removeSession stops and drops subgroups that report empty, and stop tears down all subgroups and
 * then the encoder.
 */
package com.norvanix.media.distributor2;

import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.stats.VideoGroupStats;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.distributor.IVideoDistributor;
import com.norvanix.media.encoder.VideoPacketStreamEncoder;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.stats.MovingAverage;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.utils.CodecLabels;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoDistributor implements IVideoDistributor {

    /**
     * Maximum sessions per subgroup, read from settings per instance.
     */
    private final int subgroupSize = Settings.STREAMING_DISTRIBUTOR_SUBGROUP_SIZE.getValue();
    /**
     * Concurrent set so frames can be pushed while sessions change; its iterator supports remove,
     * which removeSession and stop rely on.
     */
    protected final Set<VideoSubgroup> subgroups = ConcurrentHashMap.newKeySet();
    protected final String groupId;
    /**
     * Set by attachSession; createSubgroup dereferences it, so it must be attached before a
     * session is added when no subgroup has room.
     */
    private VideoSession feedSession;
    private VideoPacketStreamEncoder videoSource;

    private final static String LOGGER_NAME = "VideoSessionGroup";
    protected final static Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);
    protected Logger logger;
    /**
     * Moving average of milliseconds spent per fan-out.
     */
    protected MovingAverage timingStats;
    /**
     * Starts at 0x0 and is updated from each decoded frame's dimensions.
     */
    protected VideoResolution resolutionFilter = new VideoResolution(0, 0);
    /**
     * Grows with each created subgroup and is never reset, so subgroup names stay distinct even
     * after others are removed.
     */
    private int subgroupCounter = 0;

    public VideoDistributor(VideoPacketStreamEncoder videoSource, MediaClient client, Codec codecContext, String groupId) {
        this.logger = client.getWCSClient().getLogger(CodecLabels.describeCodec(LOGGER_NAME, codecContext));
        this.groupId = groupId;
        this.videoSource = videoSource;
        this.timingStats = new MovingAverage();
    }

    /**
     * Removes session from group and return true if group is empty now
     */
    @Override
    public boolean removeSession(String sessionId) {
        // Every subgroup is asked rather than stopping at the first match, and each one that
        // returns true is taken out of the set before being stopped.
        Iterator<VideoSubgroup> it = subgroups.iterator();
        while (it.hasNext()) {
            VideoSubgroup group = it.next();
            if (group.removeSession2(sessionId)) {
                it.remove();
                group.stop();
            }
        }
        return subgroups.isEmpty();
    }

    @Override
    public boolean isEmpty() {
        return subgroups.isEmpty();
    }

    @Override
    public boolean containsSession(String sessionId) {
        for (VideoSubgroup group : subgroups) {
            // The first subgroup holding the id ends the scan.
            if (group.containsSession2(sessionId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isProxy() {
        return false;
    }

    @Override
    public String getName2() {
        // For example, an encoder at 640x480 yields a name of the form
        // VideoDistributor-<codec>-640x480-<bitrate>-<groupId>.
        return "VideoDistributor-" + videoSource.getCodec() + "-" + videoSource.getResolution().getWidth() + "x" + videoSource.getResolution().getHeight() + "-"+videoSource.getBitrate()+"-" + groupId;
    }

    @Override
    public void onDecoderResult(DecoderResult result) {
        long startTime = System.currentTimeMillis();
        // the outcome of the resolution update is not used
        if (this.resolutionFilter.setSize(result.getWidth(), result.getHeight())) {
        }
        // Encoding must come before the getStats call below, whose returned object is what the
        // subgroups receive.
        this.videoSource.encode(result);
        AbstractDepacketizer frame = this.videoSource.getStats();
        for (VideoSubgroup group : this.subgroups) {
            // Cloned per subgroup so subgroups never share one depacketizer instance.
            group.pushFrame(frame.clone());
        }
        long stopTime = System.currentTimeMillis();
        this.timingStats.add(stopTime - startTime);
    }

    @Override
    public void writeFrame(AbstractDepacketizer frame) {
        long startTime = System.currentTimeMillis();
        for (VideoSubgroup group : this.subgroups) {
            group.pushFrame(frame.clone());
        }
        long stopTime = System.currentTimeMillis();
        this.timingStats.add(stopTime - startTime);
    }

    @Override
    public void addSession(VideoSession session) {
        boolean added = false;
        // Iteration order of the concurrent set is unspecified, so the chosen subgroup is any one
        // with room, not necessarily the oldest.
        for (VideoSubgroup group : this.subgroups) {
            if (group.getSessionCount2() < this.subgroupSize) {
                group.addSession2(session);
                added = true;
                break;
            }
        }
        // Example: with subgroupSize 2, the first two sessions share one subgroup, and the third
        // finds none with room, so a new subgroup is created for it.
        if (!added) {
            VideoSubgroup group = this.createSubgroup();
            group.addSession2(session);
        }
    }

    @Override
    public Collection<String> getSessionIds() {
        // A new list on each call, so later membership changes do not show up in it.
        List<String> result = new ArrayList<>();
        for (VideoSubgroup group : this.subgroups) {
            result.addAll(group.getSessionIds2());
        }
        return result;
    }

    @Override
    public int getSessionCount() {
        int count = 0;
        for (VideoSubgroup group : this.subgroups) {
            count += group.getSessionCount2();
        }
        return count;
    }

    @Override
    public int getSubgroupCount() {
        return (int) this.timingStats.getAverage();
    }

    @Override
    public int getFrameCount() {
        return this.timingStats.getMin();
    }

    @Override
    public int getPacketCount() {
        return this.timingStats.getMax();
    }

    @Override
    public List<VideoGroupStats> getSubgroups() {
        List<VideoGroupStats> result = new ArrayList<>();
        for (VideoSubgroup group : this.subgroups) {
            // One stats record per subgroup, with one entry per session carrying its outgoing
            // bitrate, frame rate, packet rate and media provider.
            VideoGroupStats groupStats = new VideoGroupStats(group.getName(), group.isVideo());
            for (VideoSession session : group.getSessions2()) {
                groupStats.addEntry(session.getId(), session.getOutgoingVideoStatistics().getAverageBitrate(), session.getOutgoingVideoStatistics().getFrameRate(), session.getOutgoingVideoStatistics().getPacketRate(), session.getMediaSession().getMediaProvider());
            }
            result.add(groupStats);
        }
        return result;
    }

    @Override
    public void stop() {
        Iterator<VideoSubgroup> it = this.subgroups.iterator();
        while (it.hasNext()) {
            VideoSubgroup videoSubgroup = it.next();
            // Each subgroup is stopped and removed first; the encoder is stopped last, once no
            // subgroup is left to receive frames.
            videoSubgroup.stop();
            it.remove();
        }
        if (this.videoSource != null) {
            this.videoSource.stop();
        }
    }

    @Override
    public VideoPacketStreamEncoder getResolutionController() {
        return this.videoSource;
    }

    @Override
    public void attachSession(VideoSession session) {
        // Stored for subgroups created later and applied to every existing subgroup now.
        this.feedSession = session;
        for (VideoSubgroup group : this.subgroups) {
            group.setSession(session);
        }
    }

    @Override
    public Collection<VideoSession> getSessions() {
        List<VideoSession> result = new ArrayList<>();
        for (VideoSubgroup group : this.subgroups) {
            result.addAll(group.getSessions2());
        }
        return result;
    }

    protected VideoSubgroup createSubgroup() {
        // The name is the distributor name plus a counter suffix, so the first subgroup ends in -0
        // and the next in -1.
        VideoSubgroup result = new VideoSubgroupDistributor(this, this.feedSession.getMediaClient(), getName2()+"-"+(this.subgroupCounter++));
        result.setSession(this.feedSession);
        // The subgroup joins the set, and so can be handed frames, before its start call runs.
        this.subgroups.add(result);
        result.start();
        return result;
    }
}
