/*
 * Turns collected server statistics into one JSON document. The collect methods fill group maps
 * inside the inherited statsByGroup map, and report serializes that map with Jackson, leaving out
 * null values. Two groups are gathered here, each only when its key group is enabled: output queue
 * sizes per subscriber of published streams, and decoder buffer pool use. Publish streams are
 * skipped.
 */
package com.norvanix.server.http.stats;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.transcoder.buffer.BufferProviderStats;
import com.norvanix.media.transcoder.buffer.YUVPoolStats;
import com.norvanix.media.transcoder.ffmpeg.FFDecoderNative;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonStatProvider extends StatsCollector {
    private static final Logger LOG = LoggerFactory.getLogger("JsonStatProvider");

    /**
     * Serializes whatever the collect methods have put into statsByGroup at the moment of the
     * call, using a new mapper each time.
     */
    @Override
    public String report() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        // The body returned when serialization fails, so callers still get a valid empty JSON
        // object and the error only reaches the log.
        String jsonResult = "{}";
        try {
            jsonResult = mapper.writeValueAsString(statsByGroup);
        } catch (IOException e) {
            LOG.error("Can't create JSON", e);
        }
        return jsonResult;
    }

    /**
     * Left empty, so this provider adds no publish streams group to its JSON.
     */
    @Override
    public void collectPublishStreams() {
        // Publish streams are not collected by this provider
    }

    @Override
    protected void collectBufferOutput() {
        Map<String, Object> nativeHolder = new LinkedHashMap<String, Object>();
        // When the group is disabled nothing is stored, so buffer_output_stats is absent from the
        // JSON.
        if (isGroupEnabled(StatKeys.BUFFER_OUTPUT_KEYS)) {
            Map<String, Map<String, Object>> values = new HashMap<>();
            // The holder is registered before it is filled, and the same map object is stored, so
            // the entry that addStat adds at the end still appears in the report.
            statsByGroup.put(StatKeys.BUFFER_OUTPUT_STATS, nativeHolder);
            for (String id : SessionManager.getInstance().getPublishedSessionIds()) {
                MediaSession session = SessionManager.getInstance().getSession(id);
                // A session can end between listing the ids and looking one up; such ids are
                // skipped.
                if (session == null) continue;
                MediaClient client = session.getMediaClient();
                // Only streaming clients are walked for subscribers, so other published sessions
                // get no entry.
                if (client instanceof StreamingMediaClient) {
                    List<Integer> audioValues = new ArrayList<>();
                    List<Integer> videoValues = new ArrayList<>();
                    Map<String, Object> stats = new HashMap<>();
                    Map<String, Map<String, Integer>> subscribers = new HashMap<>();
                    StreamingMediaClient streamingClient = (StreamingMediaClient) client;
                    for (MediaSession subscriber : streamingClient.getSubscribers()) {
                        // Subscribers without an output pacer are left out of both the
                        // per-subscriber map and the averages.
                        if (subscriber.getOutputPacer() != null) {
                            Map<String, Integer> subscriberStats = new HashMap<>();
                            // audio buffer, video buffer, overflows
                            int[] values_subscriber = subscriber.getOutputPacer().getQueueSizes();
                            subscriberStats.put(StatKeys.BUFFER_OUTPUT_AUDIO, values_subscriber[0]);
                            audioValues.add(values_subscriber[0]);
                            subscriberStats.put(StatKeys.BUFFER_OUTPUT_VIDEO, values_subscriber[1]);
                            videoValues.add(values_subscriber[1]);
                            subscriberStats.put(StatKeys.OVERFLOWS_KEY, values_subscriber[2]);
                            subscribers.put(subscriber.getId(), subscriberStats);
                        }
                    }
                    // The average is stored as a string: audio queue sizes 4 and 6 give "5.0".
                    // When no subscriber has a pacer, the stream reports "0.0".
                    stats.put(StatKeys.BUFFER_OUTPUT_AUDIO_AVERAGE, audioValues.stream().mapToInt(val -> val).average().orElse(0.0) + "");
                    stats.put(StatKeys.BUFFER_OUTPUT_VIDEO_AVERAGE, videoValues.stream().mapToInt(val -> val).average().orElse(0.0) + "");
                    stats.put(StatKeys.SUBSCRIBERS_KEY, subscribers);
                    // Keyed by stream name, so a later session with the same name replaces the
                    // earlier one in this map.
                    values.put(session.getStream().getName(), stats);
                }
            }
            // Adds the per-stream map under buffer_output_info inside the holder registered above.
            addStat(nativeHolder, StatKeys.BUFFER_OUTPUT_INFO, values);
        }
    }

    @Override
    protected void collectDecoderBufferPool() {
        Map<String, Object> nativeHolder = new LinkedHashMap<>();
        // Needs the group enabled and both decoder pool settings switched on.
        if (isGroupEnabled(StatKeys.DECODER_BUFFER_POOL_KEYS) && Settings.DECODER_BUFFER_POOL_STATS.getValue() && Settings.DECODER_BUFFER_POOL.getValue()) {
            Map<Object, Object> values = new HashMap<>();
            statsByGroup.put(StatKeys.DECODER_BUFFER_POOL_STATS, nativeHolder);
            BufferProviderStats stats = FFDecoderNative.getBufferProviderStats();
            // With no native stats the info entry is still added, holding an empty map.
            if (stats != null) {
                Map<Object, Object> stats_pools = new HashMap<>();
                long totalSize = 0;
                for (YUVPoolStats pool : stats.stats) {
                    Map<Object, Object> pool_values = new HashMap<>();
                    pool_values.put(StatKeys.DECODER_BUFFER_POOL_WIDTH, pool.width);
                    pool_values.put(StatKeys.DECODER_BUFFER_POOL_HEIGHT, pool.height);
                    pool_values.put(StatKeys.DECODER_BUFFER_POOL_ALLOCATED, pool.allocated);
                    pool_values.put(StatKeys.DECODER_BUFFER_POOL_LEASED, pool.leased);
                    // Bytes per pool are 1.5 bytes per pixel times the allocated buffers; 640x480
                    // with 10 allocated gives 307200 * 3 / 2 * 10 = 4608000.
                    long poolSize = (pool.width * pool.height * 3l / 2l) * pool.allocated;
                    totalSize += poolSize;
                    pool_values.put(StatKeys.DECODER_BUFFER_POOL_SIZE_BYTES, poolSize);
                    // Pools are keyed by their dimensions joined with x, such as 640x480.
                    stats_pools.put(pool.width + StatKeys.X_SEPARATOR + pool.height, pool_values);
                }
                // The sum of the byte sizes of all pools from the loop above.
                values.put(StatKeys.DECODER_BUFFER_POOL_TOTAL_SIZE_BYTES, totalSize);
                values.put(StatKeys.DECODER_BUFFER_POOL_INFO_POOLS, stats_pools);
            }
            addStat(nativeHolder, StatKeys.DECODER_BUFFER_POOL_INFO, values);
        }
    }
}
