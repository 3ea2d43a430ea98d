/*
 * Builds the "publish_streams" stats group from the session manager's sessions. Each call installs
 * a fresh insertion-ordered map under that key. For every non-null session whose stream is
 * published, it adds a two-element list keyed by stream name: the audio session metrics, then the
 * incoming video counters. The buffer-pool and buffer-output collectors do nothing here, and
 * report() formats every group held in statsByGroup.
 */
package com.norvanix.server.http.stats;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.stats.AudioStatistic;
import com.norvanix.media.stats.StreamCounter;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Собирает статистику о publish streams
 */
public class PublishStreamsStat extends StatsCollector {
    @Override
    public void collectPublishStreams() {
        List<MediaSession> sessions = SessionManager.getInstance().getSessions();
        Map<String, Object> publishStreams = new LinkedHashMap<>();
        // The map is stored before it is filled, so each call replaces the previous group even
        // when no stream qualifies and the group stays empty.
        statsByGroup.put("publish_streams", publishStreams);
        for (MediaSession session : sessions) {
            if (session == null) {
                continue;
            }
            Stream stream = session.getStream();
            if (stream == null) {
                continue;
            }
            if (!stream.isPublished()) {
                //not published session, no statistic
                continue;
            }
            AudioStatistic audioStat = session.getAudioSession().getSessionMetrics();
            StreamCounter videoStat = session.getVideoSession().getIncomingVideoStatistics();

            List<Object> statList = new ArrayList<>();

            statList.add(audioStat);
            statList.add(videoStat);

            addStat(publishStreams, session.getStream().getName(), statList);
        }
    }

    @Override
    protected void collectDecoderBufferPool() {
        // do nothing
    }

    @Override
    protected void collectBufferOutput() {
        // do nothing
    }

    @Override
    public String report() {
        return StatsFormatter.format(statsByGroup);
    }
}
