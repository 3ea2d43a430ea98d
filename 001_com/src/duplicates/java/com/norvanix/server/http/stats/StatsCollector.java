/*
 * Gathers server runtime statistics into a two-level map of group name to stat key to value, then
 * hands that map to formatStats for output. collectAll runs every group adder in a fixed sequence,
 * while collectGroups runs only the adders named in comma-separated group lists. Each adder builds
 * a fresh ordered map and attaches it to stats under its group name when isGroupEnabled allows. It
 * then fills the map through addStat, which filters again on the stat key, or through putStat,
 * which does not filter. The filter is requestedGroups, which only collectAll appends to and which
 * is never cleared here, so an empty list enables everything. Values come from JMX beans, from
 * singletons of the media, SIP and recording subsystems, and from shell commands that addFileStat
 * runs when the PARSE_SYSTEM_STATS setting or an explicit key request allows.
 */
package com.norvanix.server.http.stats;

import com.norvanix.media.MediaPorts;
import com.norvanix.media.MediaProvider;
import com.norvanix.media.MediaResourceManager;
import com.norvanix.media.NativeResourceType;
import com.norvanix.media.output.ffmpeg.CommonFileRecorderThreadManager;
import com.norvanix.media.processing.VideoProcessor;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.session.RtmpClientStreamCounter;
import com.norvanix.media.stats.MediaStats;
import com.norvanix.media.stats.transcoding.EncoderStatus;
import com.norvanix.media.stats.transcoding.VideoProcessorStatus;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.RequestRateTracker;
import com.norvanix.server.agent.port.AgentPorts;
import com.norvanix.server.bandwidth.BandwidthMonitor;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.hls.HLSStreamManager;
import com.norvanix.server.remote.rtsp.RtspAgentManager;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.net.session.SessionRegistry;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.CallRateMeter;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.CallStatistics;
import com.norvanix.util.CommandExecutor;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.Log4jLoggerAdapter;

public abstract class StatsCollector implements StatProvider{
    /**
     * Protected and static, so every subclass logs through this single logger under the name given
     * here.
     */
    protected static final Logger logger = LoggerFactory.getLogger("StatProvider");
    /**
     * The JVM buffer pool bean named "direct", looked up once in the static initializer and shared
     * by all instances; addCoreStats reads its count, used memory and capacity from it.
     */
    private static final BufferPoolMXBean directBufferPool;
    /**
     * The cast requires the platform's OS bean to implement the Unix interface, which supplies the
     * file descriptor counts; on any other bean, constructing a subclass fails with
     * ClassCastException.
     */
    private UnixOperatingSystemMXBean osBean = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    private RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
    private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    private MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    /**
     * Group name to ordered stat map. Because this is a LinkedHashMap, groups keep the order in
     * which the adders first run. A repeated put for the same group replaces the map but keeps its
     * first position.
     */
    Map<String, Map<String, Object>> stats = new LinkedHashMap<>();
    /**
     * Filter list read by isGroupEnabled and addFileStat. Only collectAll appends to it and
     * nothing here clears it, so on a reused instance it holds the union of every request so far.
     */
    List<String> requestedGroups = new LinkedList<>();

    @Override
    public String collectAll(List<String> groups){
        if (groups != null) {
            this.requestedGroups.addAll(splitGroups(groups));
        }
        // The order of these calls fixes the group order in stats. addPublishStreamStats is not
        // among them; it is reached only through collectGroups with "publish_streams".
        addConnectionStats();
        addPortStats();
        addStreamStats();
        addNativeResourceStats();
        addCoreStats();
        addCallStats();
        addSipStats();
        addRecordingStats();
        addSystemStats();
        addNetworkStats();
        addVersionStats();
        addGcStats();
        addErrorStats();
        addDegradedStreamStats();
        addTranscodingStats();
        addBufferOutputStats();
        addDecoderBufferPoolStats();
        addCdnStats();
        addCustomStats();
        return formatStats();
    }

    @Override
    public String collectGroups(List<String> groups){
        for (String group: splitGroups(groups)){
            switch (group) {
                case "connections_stats": {
                    this.addConnectionStats();
                    break;
                }
                case "streams_stats": {
                    this.addStreamStats();
                    break;
                }
                case "port_stats": {
                    this.addPortStats();
                    break;
                }
                case "core_stats": {
                    this.addCoreStats();
                    break;
                }
                case "call_stats": {
                    this.addCallStats();
                    break;
                }
                case "system_stats": {
                    this.addSystemStats();
                    break;
                }
                case "degraded_streams_stats": {
                    this.addDegradedStreamStats();
                    break;
                }
                case "transcoding_stats": {
                    this.addTranscodingStats();
                    break;
                }
                case "buffer_output_stats": {
                    this.addBufferOutputStats();
                    break;
                }
                case "decoder_buffer_pool_stats": {
                    this.addDecoderBufferPoolStats();
                    break;
                }
                case "cdn_stats": {
                    this.addCdnStats();
                    break;
                }
                case "publish_streams": {
                    this.addPublishStreamStats();
                    break;
                }
                case "version_stats": {
                    this.addVersionStats();
                    break;
                }
                case "gc_stats": {
                    this.addGcStats();
                    break;
                }
                case "errors_info": {
                    this.addErrorStats();
                    break;
                }
                case "native_resources": {
                    this.addNativeResourceStats();
                    break;
                }
                case "sip_stats": {
                    this.addSipStats();
                    break;
                }
                case "recording_stats": {
                    this.addRecordingStats();
                    break;
                }
                case "network_stats": {
                    this.addNetworkStats();
                    break;
                }
                case "custom_stats": {
                    this.addCustomStats();
                    break;
                }
                default:
                    // Names that match no case are logged and skipped. Since splitGroups does not
                    // trim, "a, b" gives " b", which lands here.
                    logger.warn("Unknown group " + group);
            }
        }
        return formatStats();
    }

    /**
     * Flattens comma-joined entries into single names without trimming; for example
     * ["streams_stats,gc_stats", "cdn_stats"] becomes [streams_stats, gc_stats, cdn_stats].
     */
    private List<String> splitGroups(List<String> groups){
        List<String> result = new LinkedList<>();
        for (String g: groups){
            result.addAll(Lists.newArrayList(g.split(",")));
        }
        return result;
    }

    /**
     * Records the resource manager's names, then a count for each NativeResourceType, all under
     * the "native_resources" group.
     */
    private void addNativeResourceStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.NATIVE_RESOURCES)){
            stats.put("native_resources", map);
            List<String> resourceNames = MediaResourceManager.getInstance().getNativeResourceNames();
            // The names are copied into a String[] so the stat value is an array, matching the
            // other list-valued stats, which use toArray.
            String[] resourceArr = new String[resourceNames.size()];
            for (int i = 0; i < resourceNames.size(); i++) {
                resourceArr[i] = resourceNames.get(i);
            }
            addStat(map, "native_resources", resourceArr);

            addResourceCounts(map, requestedGroups);
        }
    }

    /**
     * The key is built from the enum constant's toString, lower-cased, with an "s" appended; a
     * constant whose toString is FOO would give "native_resources.foos". The counts go through
     * addStat, so under a non-empty filter each key must be requested itself.
     */
    private void addResourceCounts(Map<String, Object> map, List<String> requestedGroups) {
        for (NativeResourceType resourceType : NativeResourceType.values()) {
            List<?> resources = MediaResourceManager.getInstance().getResources(resourceType);
            addStat(map, "native_resources." + resourceType.toString().toLowerCase() + "s", formatInt(resources.size()));
        }
    }

    /**
     * Walks the publish and subscribe streams of every media client and counts the active ones per
     * protocol. Along the way it collects "name/viewers" and "name/deviation" strings. Gauges read
     * directly from singletons are then appended.
     */
    private void addStreamStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.STREAMS_STATS)) {
            stats.put("streams_stats", map);
            int webrtcInFlow = 0;
            int webrtcOutFlow = 0;
            int rtmfpInFlow = 0;
            int rtmfpOutFlow = 0;
            int rtmpInFlow = 0;
            int rtmpOutFlow = 0;
            int websocketOutFlow = 0;
            int rtspInFlow = 0;
            int rtspOutFlow = 0;
            int rtspPushInFlow = 0;
            int rtspPushOutFlow = 0;

            // Read once before the loop, so the value is the MediaStats size at the moment this
            // group is built.
            final int statsSize = MediaStats.getInstance().size();
            int blockedThreads = 0;
            List<String> streamViewers = new ArrayList<>();
            List<String> streamSynchronization = new ArrayList<>();
            // Only clients that are MediaWCSClient instances contribute; others are passed over
            // without any counting.
            Collection<WCSClient> clients = WCSClients.getInstance().list();
            // The HLS figure is the number of providers the HLS manager lists, not a count taken
            // from the per-client streams below.
            int hlsStreams = HLSStreamManager.getInstance().listProviders().size();

            for (WCSClient client: clients) {
                if (client instanceof MediaWCSClient) {
                    MediaWCSClient mediaWcsClient = (MediaWCSClient)client;

                    for (Stream stream: mediaWcsClient.getPublishStreams()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(stream.getName() + " " + stream.getMediaProvider());
                        }
                        // Synchronization is recorded for every publish stream with a session,
                        // whatever its status, and viewers when it also has a media client. Streams
                        // without a session are skipped entirely.
                        MediaSession session = MediaSessionRegistry.getInstance().findSession(stream.getName());
                        // The null check comes before both list additions and before the counters,
                        // so a publish stream with no registered session adds nothing to any stat.
                        if (session == null) {
                            //publish stream is not found, no statistics for this stream
                            continue;
                        }

                        MediaClient mediaClient = session.getMediaClient();

                        if (mediaClient != null) {
                            // Each viewer entry has the form "streamName/sessionCount", for
                            // example "cam1/3" for a stream whose media client has three media
                            // sessions.
                            streamViewers.add(stream.getName() + "/" + mediaClient.getMediaSessionsSize());
                        }
                        streamSynchronization.add(stream.getName() + "/" + session.getSynchronizationDeviation());

                        // Only PUBLISHING or PAUSED publish streams are counted; a stream in any
                        // other status still contributes its viewer and synchronization entries
                        // above.
                        if (StreamStatus.PUBLISHING.equals(stream.getStatus()) || StreamStatus.PAUSED.equals(stream.getStatus())) {
                            if (MediaProvider.isRtmp(stream.getMediaProvider())) {
                                // RTMP-provider streams are split by the transport of the
                                // underlying client: an RtmfpClient counts as RTMFP, and anything
                                // else counts as plain RTMP.
                                if (client.getClient() instanceof RtmfpClient) {
                                    rtmfpInFlow++;
                                } else {
                                    rtmpInFlow++;
                                }
                            } else if (MediaProvider.isWebRtc(stream.getMediaProvider())) {
                                webrtcInFlow++;
                            } else if (MediaProvider.isRtsp(stream.getMediaProvider())){
                                // An RTSP publish stream whose media type is exactly "push" counts
                                // separately from other RTSP ingest.
                                if ("push".equals(stream.getMediaType())) {
                                    rtspPushInFlow++;
                                } else {
                                    rtspInFlow++;
                                }
                            }
                        }
                    }

                    for (Stream stream: mediaWcsClient.getSubscribeStreams()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(stream.getName() + " " + stream.getMediaProvider());
                        }
                        // Subscribe streams count when they are PLAYING, PAUSED or
                        // NOT_ENOUGH_BANDWIDTH, so a viewer throttled for bandwidth still counts
                        // as an outgoing flow.
                        if (StreamStatus.PLAYING.equals(stream.getStatus()) ||
                            StreamStatus.PAUSED.equals(stream.getStatus()) ||
                            StreamStatus.NOT_ENOUGH_BANDWIDTH.equals(stream.getStatus())) {
                            if (MediaProvider.isRtmp(stream.getMediaProvider())) {
                                if (client.getClient() instanceof RtmfpClient) {
                                    rtmfpOutFlow++;
                                } else {
                                    rtmpOutFlow++;
                                }
                            } else if (MediaProvider.isWebRtc(stream.getMediaProvider())) {
                                webrtcOutFlow++;
                            } else if (MediaProvider.isWebSocketPlayer(stream.getMediaProvider()) || MediaProvider.isWebSocketStream(stream.getMediaProvider())) {
                                websocketOutFlow++;
                            } else if (MediaProvider.isRtsp(stream.getMediaProvider())) {
                                rtspOutFlow++;
                            }
                        }
                    }
                }
            }
            addStat(map, "streams_webrtc_in", formatInt(webrtcInFlow));
            addStat(map, "streams_webrtc_out", formatInt(webrtcOutFlow));
            addStat(map, "streams_websocket_out", formatInt(websocketOutFlow));
            addStat(map, "streams_rtmfp_in", formatInt(rtmfpInFlow));
            addStat(map, "streams_rtmfp_out", formatInt(rtmfpOutFlow));
            addStat(map, "streams_rtmp_in", formatInt(rtmpInFlow));
            addStat(map, "streams_rtmp_out", formatInt(rtmpOutFlow));
            addStat(map, "streams_hls", formatInt(hlsStreams));
            // The viewer and synchronization lists are stored as Object arrays in the order in
            // which the clients and their streams were visited.
            addStat(map, "streams_viewers", streamViewers.toArray());
            addStat(map, "streams_synchronization", streamSynchronization.toArray());
            addStat(map, "stats_size", formatInt(statsSize));
            // The RTSP ingest figure is the number of agents the RTSP agent manager holds, not a
            // value counted in the loop.
            addStat(map, "streams_rtsp_in", formatInt(RtspAgentManager.getInstance().getAgents().size()));
            addStat(map, "streams_rtsp_out", formatInt(rtspOutFlow));
            addStat(map, "streams_rtsp_push_in", formatInt(rtspPushInFlow));
            addStat(map, "streams_rtsp_push_out", formatInt(rtspPushOutFlow));
            // Reported from the static counter in the media session package, not from the client
            // walk above.
            addStat(map, "streams_rtmp_client_out", formatInt(RtmpClientStreamCounter.getCount()));
            // The play and stop rates come from the request rate tracker's command and event rates
            // and are formatted as longs.
            addStat(map, "streams_play_rate", formatLong(RequestRateTracker.getInstance().getCommandRate()));
            addStat(map, "streams_stop_rate", formatLong(RequestRateTracker.getInstance().getEventRate()));
        }
    }

    /**
     * Counts WebSocket clients, RTMFP sessions and HLS channels from their registries.
     */
    private void addConnectionStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.CONNECTIONS_STATS)) {
            stats.put("connections_stats", map);
            int wsConnections = WSClients.getInstance().getClients().size();
            int rtmfpConnections = SessionRegistry.getInstance().getSessions().size();

            int hlsConnections = HLSStreamManager.getInstance().getChannels().size();

            // The total covers WebSocket and RTMFP only; with 5 WebSocket clients and 2 RTMFP
            // sessions it is "7", and HLS channels are reported apart.
            addStat(map, "connections", formatInt(wsConnections + rtmfpConnections));
            addStat(map, "connections_rtmfp", formatInt(rtmfpConnections));
            addStat(map, "connections_websocket", formatInt(wsConnections));
            addStat(map, "connections_hls", formatInt(hlsConnections));
        }
    }

    /**
     * Unlike most adders, the reads below run even when the group is off; the map is then not
     * attached to stats, so what is put into it does not reach the output.
     */
    private void addPortStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.PORT_STATS)) {
            stats.put("port_stats", map);
        }
        // The entries run in sequence. A Throwable from any of them, such as NumberFormatException
        // when the SIP command's output is not a number, skips the rest and is logged. Entries
        // already put remain.
        try {
            // The command's output is parsed as a long and divided by 2 with integer division, so
            // an output of "41" becomes "20". The command runs only under addFileStat's condition.
            addFileStat(map, "ports_sip", StatConstants.PORTS_SIP_COMMAND, 2);
            addFileStat(map, "ports_media", StatConstants.PORTS_MEDIA_COMMAND);

            // Free, busy and quarantine counts come straight from the media port allocator and the
            // agent port pool; they pass through addStat's key filter.
            addStat(map, "ports_media_free", formatInt(MediaPorts.getAllocator().getFreeCount()));
            addStat(map, "ports_media_busy", formatInt(MediaPorts.getAllocator().getBusyCount()));
            addStat(map, "ports_media_quarantine", formatInt(MediaPorts.getAllocator().getQuarantineCount()));

            addStat(map, "ports_wcs_agents_free", formatInt(AgentPorts.getInstance().getFreeCount()));
            addStat(map, "ports_wcs_agents_busy", formatInt(AgentPorts.getInstance().getBusyCount()));
            addStat(map, "ports_wcs_agents_quarantine", formatInt(AgentPorts.getInstance().getQuarantineCount()));

            // The RTSP port figure is the raw command output, stored without any division.
            addFileStat(map, "ports_rtsp", StatConstants.PORTS_RTSP_COMMAND);

        } catch (Throwable e) {
            logger.error("Failed to get port stats " + e.getMessage());
        }
    }

    /**
     * Counts sessions whose media client has a VideoProcessor and reports which of those are
     * degraded, together with the degraded share as a whole-number percentage.
     */
    private void addDegradedStreamStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.DEGRADED_STREAMS_STATS)) {
            stats.put("degraded_streams_stats", map);
            List<String> degradedStreams = new ArrayList<>();
            int streamsTotal = 0;
            for (String streamName : MediaSessionRegistry.getInstance().getStreamNames()) {
                MediaSession session = MediaSessionRegistry.getInstance().getSession(streamName);
                MediaClient mediaClient = session.getMediaClient();
                if (mediaClient != null) {
                    com.norvanix.media.processing.BaseVideoProcessor videoProcessor = mediaClient.getVideoProcessor();
                    // Only VideoProcessor instances count toward the total, so a media client with
                    // another kind of processor, or with none, leaves both numbers unchanged.
                    if (videoProcessor instanceof VideoProcessor) {
                        if (videoProcessor.isDegraded()) {
                            degradedStreams.add(streamName);
                        }
                        streamsTotal++;
                    }
                }
            }
            int degradedPercentage = 0;
            if (streamsTotal > 0) {
                // The share is truncated by the int cast, not rounded: 1 degraded stream out of 3
                // gives 33.33, stored as "33". With no transcoded streams it stays 0.
                degradedPercentage = (int) ((double) degradedStreams.size()/(double) streamsTotal * 100);
            }
            addStat(map, "degraded_streams", degradedStreams.toArray());
            addStat(map, "degraded_streams_percent", formatInt(degradedPercentage));
        }
    }

    /**
     * Subclass hook called by collectAll and by collectGroups for "buffer_output_stats"; the
     * implementation attaches its own group map to stats.
     */
    protected abstract void addBufferOutputStats();

    /**
     * Subclass hook called by collectAll and by collectGroups for "decoder_buffer_pool_stats".
     */
    protected abstract void addDecoderBufferPoolStats();

    /**
     * Aggregates the transcoder status of every session with a VideoProcessor, keyed by
     * resolution. It reports count, average and maximum processing time, and average and maximum
     * queue size, separately for decoders and encoders. It adds a pixel-rate load sum for each
     * side.
     */
    private void addTranscodingStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.TRANSCODING_STATS)) {
            // Per-stream full info keyed by stream name; it is output only for
            // DetailedStatsCollector instances.
            Map<String, Object> transcoderFullInfo = new HashMap<>();
            // The resolution-keyed maps group statuses by the VideoResolution they report, so
            // sessions with equal resolutions share one entry.
            Map<com.norvanix.media.video.VideoResolution, Integer> videoDecodersResolutionsCount = new HashMap<>();
            Map<com.norvanix.media.video.VideoResolution, ArrayList<Integer>> videoDecodersProcessingTimes = new HashMap<>();
            Map<com.norvanix.media.video.VideoResolution, ArrayList<Integer>> videoDecoderQueueSizes = new HashMap<>();
            Map<com.norvanix.media.video.VideoResolution, Integer> videoEncodersResolutionsCount = new HashMap<>();
            Map<com.norvanix.media.video.VideoResolution, ArrayList<Integer>> videoEncodersProcessingTimes = new HashMap<>();
            Map<com.norvanix.media.video.VideoResolution, ArrayList<Integer>> videoEncoderQueueSizes = new HashMap<>();
            // Load accumulators: each transcoder adds width × height × fps, giving a
            // pixels-per-second total.
            long videoDecodersLoad = 0;
            long videoEncodersLoad = 0;

            // The group map is attached before the loop, so the group appears even when no session
            // contributes.
            stats.put("transcoding_stats", map);

            // A stream name whose session is missing, or whose media client is null, is skipped.
            for (String streamName : MediaSessionRegistry.getInstance().getStreamNames()) {
                MediaSession session = MediaSessionRegistry.getInstance().getSession(streamName);
                if (session == null) {
                    continue;
                }
                MediaClient mediaClient = session.getMediaClient();
                // As in addDegradedStreamStats, a session with a null media client is skipped
                // here.
                if (mediaClient == null) {
                    continue;
                }
                com.norvanix.media.processing.BaseVideoProcessor videoProcessor = mediaClient.getVideoProcessor();
                if (videoProcessor instanceof VideoProcessor) {
                    VideoProcessorStatus status = ((VideoProcessor) videoProcessor).getStatus();
                    // Keyed by the session's stream name, so a later session with the same name
                    // replaces the earlier info.
                    if (session.getStream() != null && session.getStream().getName() != null) {
                        transcoderFullInfo.put(session.getStream().getName(), status.getFullInfo());
                    }

                    // merge starts a resolution at 1 and adds 1 for each further decoder; two
                    // 1280x720 decoders give 2.
                    videoDecodersResolutionsCount.merge(status.getDecoderResolution(), 1, Integer::sum);
                    // compute creates the list on first sight of a resolution and appends this
                    // decoder's time, so every list holds at least one value.
                    videoDecodersProcessingTimes.compute(status.getDecoderResolution(), (resolution, timings) -> {
                        if (timings == null) {
                            timings = new ArrayList<>();
                        }
                        timings.add(status.getDecodingTime());
                        return timings;
                    });
                    videoDecoderQueueSizes.compute(status.getDecoderResolution(), (resolution, queueSizes) -> {
                        if (queueSizes == null) {
                            queueSizes = new ArrayList<>();
                        }
                        queueSizes.add(status.getDecoderQueueSize());
                        return queueSizes;
                    });

                    // A status may carry several encoders; each adds to its own resolution's
                    // count, times and queue sizes.
                    for (EncoderStatus encoderStatus : status.getEncoderStatuses()) {
                        videoEncodersResolutionsCount.merge(encoderStatus.getResolution(), 1, Integer::sum);
                        videoEncodersProcessingTimes.compute(encoderStatus.getResolution(),
                                (resolution, timings) -> {
                                    if (timings == null) {
                                        timings = new ArrayList<>();
                                    }
                                    timings.add(encoderStatus.getEncodingTime());
                                    return timings;
                                });
                        videoEncoderQueueSizes.compute(encoderStatus.getResolution(),
                                (resolution, queueSizes) -> {
                                    if (queueSizes == null) {
                                        queueSizes = new ArrayList<>();
                                    }
                                    queueSizes.add(encoderStatus.getQueueSize());
                                    return queueSizes;
                                });
                        // If the encoder reports fps 0, the processor's fps is used instead; a
                        // 1280x720 encoder at 30 fps adds 27,648,000.
                        videoEncodersLoad += encoderStatus.getResolution().getWidth() * encoderStatus.getResolution().getHeight() * (encoderStatus.getFps() != 0 ? encoderStatus.getFps() : status.getFps());
                    }

                    // Decoder load always uses the processor's fps; a 1920x1080 decode at 25 fps
                    // adds 51,840,000.
                    videoDecodersLoad += (status.getDecoderResolution().getWidth() * status.getDecoderResolution().getHeight() * status.getFps());
                }
            }

            // Each entry has the form "WIDTHxHEIGHT/count", for example "1280x720/2".
            List<String> decodersResolutionsCountString = new ArrayList<>(videoDecodersResolutionsCount.size());
            for (Map.Entry<com.norvanix.media.video.VideoResolution, Integer> entry : videoDecodersResolutionsCount.entrySet()) {
                decodersResolutionsCountString.add(formatResolution(entry.getKey()) + "/" + entry.getValue());
            }
            addStat(map, "transcoding_video_decoding_resolutions", decodersResolutionsCountString.toArray());

            List<String> decodersAverageTimesString = new ArrayList<>(videoDecodersProcessingTimes.size());
            List<String> decodersMaxTimesString = new ArrayList<>(videoDecodersProcessingTimes.size());
            for (Map.Entry<com.norvanix.media.video.VideoResolution, ArrayList<Integer>> entry : videoDecodersProcessingTimes.entrySet()) {
                // The average is a double and the maximum an int, so times [10, 15] give
                // "1280x720/12.5" and "1280x720/15". orElse(0) only covers an empty list, which
                // compute never leaves.
                decodersAverageTimesString.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).average().orElse(0));
                decodersMaxTimesString.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).max().orElse(0));
            }
            addStat(map, "transcoding_video_decoding_average_time", decodersAverageTimesString.toArray());
            addStat(map, "transcoding_video_decoding_max_time", decodersMaxTimesString.toArray());

            List<String> decodersAverageQueueSizesString = new ArrayList<>(videoDecoderQueueSizes.size());
            List<String> decodersMaxQueueSizesString = new ArrayList<>(videoDecoderQueueSizes.size());
            for (Map.Entry<com.norvanix.media.video.VideoResolution, ArrayList<Integer>> entry : videoDecoderQueueSizes.entrySet()) {
                decodersAverageQueueSizesString.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).average().orElse(0));
                decodersMaxQueueSizesString.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).max().orElse(0));
            }
            addStat(map, "transcoding_video_decoding_average_queue_size", decodersAverageQueueSizesString.toArray());
            addStat(map, "transcoding_video_decoding_max_queue_size", decodersMaxQueueSizesString.toArray());

            // The load is stored as a Long object, not as a formatted string like most counters
            // here.
            addStat(map, "transcoding_video_decoding_load", videoDecodersLoad);

            List<String> encodersResolutionsCountString = new ArrayList<>(videoEncodersResolutionsCount.size());
            for (Map.Entry<com.norvanix.media.video.VideoResolution, Integer> entry : videoEncodersResolutionsCount.entrySet()) {
                encodersResolutionsCountString.add(formatResolution(entry.getKey()) + "/" + entry.getValue());
            }
            addStat(map, "transcoding_video_encoding_resolutions", encodersResolutionsCountString.toArray());

            List<String> encodersAverageTimesString = new ArrayList<>(videoEncodersProcessingTimes.size());
            List<String> encodersMaxTimesString = new ArrayList<>(videoEncodersProcessingTimes.size());
            for (Map.Entry<com.norvanix.media.video.VideoResolution, ArrayList<Integer>> entry : videoEncodersProcessingTimes.entrySet()) {
                encodersAverageTimesString.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).average().orElse(0));
                encodersMaxTimesString.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).max().orElse(0));
            }
            addStat(map, "transcoding_video_encoding_average_time", encodersAverageTimesString.toArray());
            addStat(map, "transcoding_video_encoding_max_time", encodersMaxTimesString.toArray());

            List<String> encodersAverageQueueSizesString = new ArrayList<>(videoEncoderQueueSizes.size());
            List<String> encodersMaxQueueSizesString = new ArrayList<>(videoEncoderQueueSizes.size());
            for (Map.Entry<com.norvanix.media.video.VideoResolution, ArrayList<Integer>> entry : videoEncoderQueueSizes.entrySet()) {
                encodersAverageQueueSizesString.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).average().orElse(0));
                encodersMaxQueueSizesString.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).max().orElse(0));
            }
            addStat(map, "transcoding_video_encoding_average_queue_size", encodersAverageQueueSizesString.toArray());
            addStat(map, "transcoding_video_encoding_max_queue_size", encodersMaxQueueSizesString.toArray());

            addStat(map, "transcoding_video_encoding_load", videoEncodersLoad);

            // Full per-stream transcoder info goes out only from the detailed subclass; the
            // summary stats above are produced either way.
            if (this instanceof DetailedStatsCollector) {
                addStat(map, "transcoding_video_full_info", transcoderFullInfo);
            }
        }
    }

    /**
     * Renders a resolution as "WIDTHxHEIGHT", for example "640x480".
     */
    private String formatResolution(com.norvanix.media.video.VideoResolution resolution) {
        return resolution.getWidth() + "x" + resolution.getHeight();
    }

    /**
     * The group is enabled by either of two constants. With PARSE_SYSTEM_STATS on, process figures
     * come from shell commands; otherwise heap usage comes from the MemoryMXBean. The JMX figures
     * below are added in both cases.
     */
    private void addCoreStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.CORE_PROCESS_STATS) || isGroupEnabled(StatConstants.CORE_STATS)) {
            stats.put("core_stats", map);
        }
        // With the setting on, core_heap_memory_used comes from a command and is divided by 1024;
        // with it off, the bean's raw used heap is stored as a Long.
        if (Settings.PARSE_SYSTEM_STATS.getValue()) {
            addCoreProcessStats(map, StatConstants.CORE_PROCESS_STATS);
        } else {
            addStat(map, "core_heap_memory_used", memoryBean.getHeapMemoryUsage().getUsed());
            addStat(map, "core_java_committedMemory", memoryBean.getHeapMemoryUsage().getCommitted());
        }

        addStat(map, "core_java_threads", formatInt(threadBean.getThreadCount()));
        // The JMX reads from here on run whether or not the group is enabled; without the group,
        // the map is not attached to stats.
        addStat(map, "core_java_committedMemory", formatLong((osBean.getCommittedVirtualMemorySize())));
        addStat(map, "core_java_freePhysicalMemorySize", formatLong((osBean.getFreePhysicalMemorySize())));
        // These three figures read the "direct" buffer pool bean found in the static initializer.
        addStat(map, "core_java_nio_memory_buffer_count", formatLong((directBufferPool.getCount())));
        addStat(map, "core_java_nio_memory_used", formatLong((directBufferPool.getMemoryUsed())));
        addStat(map, "core_java_nio_memory_capacity", formatLong((directBufferPool.getTotalCapacity())));
        addStat(map, "core_java_arch", osBean.getArch());
        addStat(map, "core_java_availableProcessors", formatInt(osBean.getAvailableProcessors()));
        addStat(map, "core_java_freeSwapSpaceSize", formatLong(osBean.getFreeSwapSpaceSize()));
        addStat(map, "core_java_maxFileDescriptorCount", formatLong(osBean.getMaxFileDescriptorCount()));
        addStat(map, "core_java_open_file_descriptors", formatLong(osBean.getOpenFileDescriptorCount()));
        // The process CPU load is a fraction, scaled by 100 and printed with two decimals. A load
        // of 0.1234 gives "12.34"; the comma replacement turns a locale-formatted "12,34" into
        // "12.34".
        addStat(map, "core_java_cpu_usage", formatDouble(osBean.getProcessCpuLoad() * 100).replaceAll(",", "."));
        addStat(map, "core_java_totalPhysicalMemorySize", formatLong(osBean.getTotalPhysicalMemorySize()));
        addStat(map, "core_java_totalSwapSpaceSize", formatLong(osBean.getTotalSwapSpaceSize()));
        // Uptime is the JVM's uptime in milliseconds, taken from the runtime bean.
        addStat(map, "core_java_uptime", formatLong(runtimeBean.getUptime()));
        addStat(map, "core_java_version", System.getProperty("java.version"));
    }

    /**
     * Copies the four fields of the last GC record that GcMonitor holds into the "gc_stats" group.
     */
    private void addGcStats() {
        final Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.GC_STATS)) {
            stats.put("gc_stats", map);

            // This local variable shadows the stats field for the rest of the method; the group
            // map was already attached on the line above.
            GcNotifications.GcInfo stats = GcMonitor.getInstance().getLastGcInfo();
            addStat(map, "gc_last_pause_ms", stats.lastPauseMs);
            addStat(map, "gc_last_duration_ms", stats.lastDurationMs);
            addStat(map, "gc_last_heap_before_mb", stats.heapBeforeMb);
            addStat(map, "gc_last_heap_after_mb", stats.heapAfterMb);
        }
    }

    /**
     * Runs the core process commands in a fixed order. Any exception other than
     * NumberFormatException from the heap commands aborts the remaining commands; for example, an
     * IOException from the RSS command leaves out the fd, CPU and GC entries.
     */
    private void addCoreProcessStats(Map<String, Object> map, String... expected) {
        try {
            addFileStat(map, "core_threads", StatConstants.CORE_THREADS_COMMAND);

            try {
                // The heap figure is divided by 1024. Non-numeric output throws
                // NumberFormatException inside addFileStat, which moves on to the fallback
                // command.
                addFileStat(map, "core_heap_memory_used", StatConstants.HEAP_MEMORY_COMMAND, 1024);
            }  catch (NumberFormatException e) {
                /* the first command gave no number, try the fallback one */
                try {
                    addFileStat(map, "core_heap_memory_used", StatConstants.HEAP_MEMORY_FALLBACK_COMMAND, 1024);
                } catch (NumberFormatException e_1){
                    // If the fallback output is not a number either, the key is left out and
                    // collection continues with RSS memory.
                    logger.warn("No such file 'jmap' for retrieve 'core_heap_memory_used' property");
                }
            }

            addFileStat(map, "core_rss_memory", StatConstants.RSS_MEMORY_COMMAND);

            addFileStat(map, "core_open_file_descriptors", StatConstants.OPEN_FILE_DESCRIPTORS_COMMAND);

            addFileStat(map, "core_cpu_usage", StatConstants.CPU_USAGE_COMMAND);

            addFileStat(map, "core_gc", StatConstants.GC_COMMAND);

            addFileStat(map, "core_gc_manager", StatConstants.GC_MANAGER_COMMAND);

        } catch (Throwable e){
            logger.error("Failed to get core stats " + e.getMessage());
        }
    }

    /**
     * Records the system CPU load and load average from the OS bean, then adds the shell-derived
     * system figures. Like port stats, these run even when the group is off.
     */
    private void addSystemStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.SYSTEM_STATS)) {
            stats.put("system_stats", map);
        }
        // Scaled by 100 with two decimals, as for process CPU; a negative load from the bean stays
        // negative after scaling.
        addStat(map, "system_java_cpu_usage", formatDouble(osBean.getSystemCpuLoad() * 100).replaceAll(",", "."));
        // The load average is not scaled; the bean returns a negative value where the average is
        // unavailable.
        addStat(map, "system_java_load_average", formatDouble(osBean.getSystemLoadAverage()).replaceAll(",", "."));
        addSystemCommandStats(map);
    }

    /**
     * Runs the uptime and meminfo commands and then the CPU parse; the first exception skips the
     * rest and is logged.
     */
    private void addSystemCommandStats(Map<String, Object> map, String... expected) {
        try {
            // Takes the text between "up" and the first comma-and-two-spaces on top's summary line
            // and stores it as is.
            addFileStat(map, "system_uptime", "top -n 1 -b | grep ' up ' | awk -F',  ' '{print $1}' | awk -F'up' '{print $2}'");
            // MemTotal and MemFree are taken from /proc/meminfo and stored undivided, in the kB
            // units that file uses.
            addFileStat(map, "system_memory_total", "cat /proc/meminfo | grep MemTotal | awk '{print $2}'");
            addFileStat(map, "system_memory_free", "cat /proc/meminfo | grep MemFree | awk '{print $2}'");

            addCpuUsage(map);
        } catch (Throwable e){
            logger.error("Failed to get system stats " + e.getMessage());
        }
    }

    /**
     * addFileStat writes into a scratch map, so only the cleaned value reaches the real map. Its
     * return value is used because addFileStat returns the empty string when its condition skips
     * the command.
     */
    private void addCpuUsage(Map<String,Object> map) throws IOException {
        Map<String, Object> cpuMap = new LinkedHashMap<>();
        String cpuUsage = addFileStat(cpuMap, "system_cpu_usage", "top -n 1 -b | grep 'Cpu(s)' | awk -F',  ' '{print $2}'");

        if (cpuUsage != null && !cpuUsage.isEmpty()) {
            // Every "%" and "sy" is removed and commas become dots, so "3,2%sy" becomes "3.2".
            // putStat stores the result without the key filter.
            putStat(map, "system_cpu_usage", cpuUsage.replaceAll("%|sy", "").replaceAll(",", "."));
        }
    }

    /**
     * Tallies the SIP calls by direction and by state, with a processed-call total from a shared
     * counter and a calls-per-second rate.
     */
    private void addCallStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.CALL_STATS)) {
            stats.put("call_stats", map);
            // Each call in the collection counts exactly once toward in or out, and the same
            // collection is read for the trace dump and for the tally.
            Collection<SipCall> sipCalls = CallStatistics.getAllCalls();
            int totalProcessedCalls = CallStatistics.totalCalls.get();
            int incomingSipCalls = 0;
            int outgoingSipCalls = 0;
            int trying = 0;
            int ringing = 0;
            int ring = 0;
            int ringMedia = 0;
            int established = 0;
            int hold = 0;
            int busy = 0;
            int finish = 0;
            int sessionProgress = 0;
            int pending = 0;
            int failed = 0;

            if (logger.isTraceEnabled()) {
                StringBuilder resultBuilder = new StringBuilder();
                resultBuilder.append("\n").append("Call-ID, State").append("\n");
                for (SipCall sipCall : sipCalls) {
                    resultBuilder.append(sipCall.getId()).append(" ").append(sipCall.getState()).append("\n");
                }
                if (logger.isTraceEnabled()) {
                    logger.trace(resultBuilder.toString());
                }
            }

            for (SipCall sipCall : sipCalls) {
                if (sipCall.getIncoming()) {
                    incomingSipCalls++;
                } else {
                    outgoingSipCalls++;
                }
                // States not listed here still count toward sip_calls and the in/out totals, but
                // not toward any state tally.
                switch (sipCall.getState()) {
                case ESTABLISHED:
                    established++;
                    break;
                case TRYING:
                    trying++;
                    break;

                case RINGING:
                    ringing++;
                    break;

                case RING:
                    ring++;
                    break;

                case RING_MEDIA:
                    ringMedia++;
                    break;

                case HOLD:
                    hold++;
                    break;

                case BUSY:
                    busy++;
                    break;

                case FINISH:
                    finish++;
                    break;

                case SESSION_PROGRESS:
                    sessionProgress++;
                    break;

                case PENDING:
                    pending++;
                    break;

                case FAILED:
                    failed++;
                    break;
                }
            }

            addStat(map, "sip_processed_calls", formatInt(totalProcessedCalls));
            // The state breakdown appears only if "sip_calls_state" is requested or the filter is
            // empty. It is then stored with putStat, since the check is already made here.
            if (isGroupEnabled("sip_calls_state")) {
                ArrayList<String> sipCallsState = new ArrayList<>();
                // Each entry has the form "STATE/count" using the StatConstants labels, for
                // example one with 4 established calls.
                sipCallsState.add(StatConstants.CALL_STATE_ESTABLISHED + "/" + established);
                sipCallsState.add(StatConstants.CALL_STATE_TRYING + "/" + trying);
                sipCallsState.add(StatConstants.CALL_STATE_RINGING + "/" + ringing);
                sipCallsState.add(StatConstants.CALL_STATE_RING + "/" + ring);
                sipCallsState.add(StatConstants.CALL_STATE_RING_MEDIA + "/" + ringMedia);
                sipCallsState.add(StatConstants.CALL_STATE_HOLD + "/" + hold);
                sipCallsState.add(StatConstants.CALL_STATE_BUSY + "/" + busy);
                sipCallsState.add(StatConstants.CALL_STATE_FINISH + "/" + finish);
                sipCallsState.add(StatConstants.CALL_STATE_SESSION_PROGRESS + "/" + sessionProgress);
                sipCallsState.add(StatConstants.CALL_STATE_PENDING + "/" + pending);
                sipCallsState.add(StatConstants.CALL_STATE_FAILED + "/" + failed);

                putStat(map, "sip_calls_state", sipCallsState.toArray());
            }
            // The call total is the size of the collection read above, which need not match the
            // processed-call counter.
            addStat(map, "sip_calls", formatInt(sipCalls.size()));
            addStat(map, "sip_calls_established", formatInt(established));
            addStat(map, "sip_calls_in", formatInt(incomingSipCalls));
            addStat(map, "sip_calls_out", formatInt(outgoingSipCalls));
            // Two decimals, with commas made dots as for the CPU figures.
            addStat(map, "sip_calls_per_second", formatDouble(CallRateMeter.getInstance().getCallsPerSecond()).replaceAll(",", "."));
        }
    }

    /**
     * The group is gated on the key "sip_registered" and stored under "sip_stats", so under
     * collectAll it is the key name, not the group name, that must be requested.
     */
    private void addSipStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled("sip_registered")) {
            stats.put("sip_stats", map);
            int registered = 0;
            // Counts user agents from CallStatistics whose isRegistered returns true.
            for (SipUserAgent sipUserAgent: CallStatistics.getSipUserAgents()) {
                if (sipUserAgent.isRegistered()) {
                    registered++;
                }
            }
            putStat(map, "sip_registered", formatInt(registered));
        }
    }

    /**
     * Each fullInfo entry describes one recorder thread, with an Integer "writersCount" and a
     * "writersInfo" list. Each writer map carries an Integer "queueSize" and a List of "streams".
     * The method derives counts, per-thread extremes and queue statistics from these.
     */
    private void addRecordingStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled("recording_sessions")) {
            stats.put("recording_stats", map);
            // Gated on the key "recording_sessions" but stored as "recording_stats". Most counters
            // below use putStat, so once the gate passes they appear regardless of the key filter.
            List<Map<String, Object>> fullInfo = CommonFileRecorderThreadManager.getInstance().getFullInfo();

            // The session count is the sum of the writer counts; threads with 2 and 3 writers give
            // "5" sessions and "2" threads.
            putStat(map, "recording_sessions", formatInt(fullInfo.stream()
                            .map(m -> (Integer) m.get("writersCount"))
                            .mapToInt(Integer::intValue)
                            .sum()));
            putStat(map, "recording_threads", formatInt(fullInfo.size()));
            putStat(map, "recording_thread_min_writers", formatInt(fullInfo.stream()
                            .map(m -> (Integer) m.get("writersCount"))
                            .mapToInt(Integer::intValue)
                            .min()
                            .orElse(0)));
            putStat(map, "recording_thread_max_writers", formatInt(fullInfo.stream()
                            .map(m -> (Integer) m.get("writersCount"))
                            .mapToInt(Integer::intValue)
                            .max()
                            .orElse(0)));
            // The average uses Math.round, so writer counts 2 and 3 give 2.5, which is stored as
            // "3"; with no threads every figure is "0".
            putStat(map, "recording_thread_average_writers", formatInt((int) Math.round(fullInfo.stream()
                            .map(m -> (Integer) m.get("writersCount"))
                            .mapToInt(Integer::intValue)
                            .average()
                            .orElse(0))));

            // Flattens every stream name of every writer on every thread into a single list.
            List<String> writersList = fullInfo.stream()
                    .map(m -> (List<Map<String, Object>>) m.get("writersInfo"))
                    .flatMap(List::stream)
                    .map(m -> (List<String>) m.get("streams"))
                    .flatMap(List::stream)
                    .collect(Collectors.toList());

            if (this instanceof DetailedStatsCollector) {
                addStat(map, "recording_writers_list", writersList);
            } else {
                writersList.stream().map(s -> s + "/1");
                // The plain collector marks each stream as "name/1", while the detailed one stores
                // the plain name list.
                addStat(map, "recording_writers_list", writersList.stream().map(s -> s + "/1").toArray());
            }

            // For each thread, takes the writer with the largest queueSize. A thread with no
            // writers yields an empty map, which the next step filters out.
            List<Map<String, Object>> writersHeaviestQueues = fullInfo.stream()
                    .map(m -> (List<Map<String, Object>>) m.get("writersInfo"))
                    .map(l -> l.stream()
                            .max(Comparator.comparing(m -> (Integer) m.get("queueSize")))
                            .orElse(new HashMap<>()))
                    .collect(Collectors.toList());

            writersHeaviestQueues = writersHeaviestQueues.stream().filter(m -> !m.isEmpty()).collect(Collectors.toList());

            if (this instanceof DetailedStatsCollector) {
                addStat(map, "recording_writers_with_max_queue", writersHeaviestQueues);
            } else {
                List<String> writers = new ArrayList<>();
                for (Map<String, Object> writerMap : writersHeaviestQueues) {
                    if (writerMap.get("streams") == null) {
                        continue;
                    }
                    // Each entry joins the writer's streams and appends its queue size; streams
                    // [a, b] with queue 7 give "a, b/7". Writers with no "streams" entry are
                    // skipped.
                    writers.add(String.join(", ", (List<String>) writerMap.get("streams")) + "/" + writerMap.get("queueSize"));
                }
                addStat(map, "recording_writers_with_max_queue", writers.toArray());
            }

            // The same as the heaviest-queue pass, but it keeps the writer with the smallest
            // queueSize per thread.
            List<Map<String, Object>> writersLightestQueues = fullInfo.stream()
                    .map(m -> (List<Map<String, Object>>) m.get("writersInfo"))
                    .map(l -> l.stream()
                            .min(Comparator.comparing(m -> (Integer) m.get("queueSize")))
                            .orElse(new HashMap<>()))
                    .collect(Collectors.toList());

            writersLightestQueues = writersLightestQueues.stream().filter(m -> !m.isEmpty()).collect(Collectors.toList());

            if (this instanceof DetailedStatsCollector) {
                addStat(map, "recording_writers_with_min_queue", writersLightestQueues);
            } else {
                List<String> writers = new ArrayList<>();
                for (Map<String, Object> writerMap : writersLightestQueues) {
                    if (writerMap.get("streams") == null) {
                        continue;
                    }
                    writers.add(String.join(", ", (List<String>) writerMap.get("streams")) + "/" + writerMap.get("queueSize"));
                }
                addStat(map, "recording_writers_with_min_queue", writers.toArray());
            }

            // Queue minimum, rounded average and maximum over every writer on every thread; queues
            // 1, 2 and 4 give 1, 2 (from 2.33) and 4, and no writers give 0.
            int recordQueueMin = fullInfo.stream()
                    .map(m -> (List<Map<String, Object>>) m.get("writersInfo"))
                    .flatMap(List::stream)
                    .map(m -> (Integer) m.get("queueSize"))
                    .mapToInt(Integer::intValue)
                    .min()
                    .orElse(0);
            int recordQueueAverage = (int) Math.round(fullInfo.stream()
                    .map(m -> (List<Map<String, Object>>) m.get("writersInfo"))
                    .flatMap(List::stream)
                    .map(m -> (Integer) m.get("queueSize"))
                    .mapToInt(Integer::intValue)
                    .average()
                    .orElse(0));
            int recordQueueMax = fullInfo.stream()
                    .map(m -> (List<Map<String, Object>>) m.get("writersInfo"))
                    .flatMap(List::stream)
                    .map(m -> (Integer) m.get("queueSize"))
                    .mapToInt(Integer::intValue)
                    .max()
                    .orElse(0);

            putStat(map, "recording_min_writers_queue", formatInt(recordQueueMin));
            putStat(map, "recording_average_writers_queue", formatInt(recordQueueAverage));
            putStat(map, "recording_max_writers_queue", formatInt(recordQueueMax));
            if (this instanceof DetailedStatsCollector) {
                addStat(map, "recording_full_info", fullInfo);
            }
        }
    }

    /**
     * Reads the global in and out bandwidth from the bandwidth monitor singleton, formatted as
     * longs.
     */
    private void addNetworkStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.NETWORK_STATS)) {
            stats.put("network_stats", map);
            addStat(map, "global_bandwidth_in", formatLong(BandwidthMonitor.getInstance().getBandwidthIn()));
            addStat(map, "global_bandwidth_out", formatLong(BandwidthMonitor.getInstance().getBandwidthOut()));
        }
    }

    /**
     * Records the server version constant and the client version from the config singleton.
     */
    private void addVersionStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled(StatConstants.VERSION_STATS)) {
            stats.put("version_stats", map);
            addStat(map, "wcs_version", StatConstants.VERSION);
            addStat(map, "wcs_client_version", Config.getInstance().getClientVersion());
        }
    }

    /**
     * Gated on "wcs_errors" and stored as "errors_info"; each entry of the logger adapter's
     * exception map becomes a key with its count as a string.
     */
    private void addErrorStats() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isGroupEnabled("wcs_errors")) {
            stats.put("errors_info", map);
            Map<String, AtomicInteger> errors = Log4jLoggerAdapter.getExceptions();
            for (String error : errors.keySet()) {
                // Each error name goes through addStat, so under a non-empty filter only error
                // names that are themselves requested appear.
                addStat(map, error, errors.get(error).toString());
            }
        }
    }

    /**
     * Outputs nothing unless the CDN setting is on, even when "cdn_stats" is requested.
     */
    private void addCdnStats(){
        if (Settings.CDN_ENABLED.getValue()) {
            Map<String, Object> map = new LinkedHashMap<>();
            if (isGroupEnabled(StatConstants.CDN_STATS)) {
                stats.put("cdn_stats", map);
                addStat(map, "cdn_version", "2.5");
                addStat(map, "cdn_role", Settings.CDN_ROLE.getValue());

                ArrayList<String> groups = Settings.CDN_GROUPS.getValue();
                // Group names are joined with semicolons, so ["east", "west"] gives "east;west".
                addStat(map, "cdn_group", String.join(";", groups));
            }
        }
    }

    /**
     * Runs a configured script and turns each "key=value" line of its output into a stat; with no
     * script configured, the group is not created.
     */
    private void addCustomStats(){
        String script = Settings.CUSTOM_STATS_SCRIPT.getValue();
        if (!Strings.isNullOrEmpty(script)) {
            try {
                Map<String, Object> map = new LinkedHashMap<>();
                // The map is attached before the script runs, so an IOException leaves an empty
                // "custom_stats" group.
                stats.put("custom_stats", map);
                String wcsHome = System.getProperty(Utils.SYSTEM_APP_HOME, null);
                String scriptPath = wcsHome + "/bin/" + script;
                // An absolute script path is used as given; otherwise the path is resolved under
                // the application home's bin directory.
                if (script.startsWith("/")) {
                    scriptPath = script;
                }
                String statsStr = CommandExecutor.execute(scriptPath);
                String[] arrStats = statsStr.split("\n");
                for (String st : arrStats) {
                    // Lines without "=" are skipped, and only the text between the first and
                    // second "=" becomes the value, so "a=b=c" gives key "a" with value "b".
                    String[] arrSt = st.split("=");
                    if (arrSt.length > 1) {
                        addStat(map, arrSt[0], arrSt[1]);
                    }
                }
            } catch (IOException e) {
                logger.warn("Failed to execute custom stat script ", e);
            }
        }
    }


    /**
     * Takes a full thread dump, including locked monitors and synchronizers, and counts the
     * threads whose state is BLOCKED.
     */
    private long countBlockedThreads(){
        long result = 0L;
        ThreadInfo [] threadsInfo = threadBean.dumpAllThreads(true, true);
        for (ThreadInfo ti: threadsInfo){
            if (ti.getThreadState() == Thread.State.BLOCKED){
                result++;
            }
        }
        return result;
    }

    /**
     * Subclass hook reached only from collectGroups with "publish_streams".
     */
    public abstract void addPublishStreamStats();


    /**
     * True when no filter is set, or when any of the given names is in requestedGroups. With the
     * filter [streams_stats, streams_hls], the stream group is built, and addStat then keeps only
     * streams_hls inside it.
     */
    protected boolean isGroupEnabled(String... groups) {
        return  requestedGroups == null ||
                requestedGroups.isEmpty() ||
                !Collections.disjoint(requestedGroups, Lists.newArrayList(groups));
    }

    /**
     * Stores unconditionally; callers use it after making their own isGroupEnabled check, or to
     * skip the key filter.
     */
    void putStat(Map<String, Object> map, String key, Object value) {
        map.put(key, value);
    }

    /**
     * Applies the filter to the stat key itself, the second level of filtering after the group
     * check.
     */
    public void addStat(Map<String, Object> map, String key, Object value) {
        if (isGroupEnabled(key)) {
            putStat(map, key, value);
        }
    }

    /* runs the shell command and stores its output, divided by format when format is above 1 */
    private String addFileStat(Map<String, Object> map, String key, String procPath, int format) throws IOException {
        // By operator precedence, the command runs either when PARSE_SYSTEM_STATS is on and the
        // filter is empty, or when the key itself is in the filter whatever the setting. With the
        // setting off and no filter, nothing runs.
        if (Settings.PARSE_SYSTEM_STATS.getValue() && (requestedGroups == null || requestedGroups.isEmpty()) ||
                !Collections.disjoint(requestedGroups, Lists.newArrayList(key))) {
            String value = readFileContent(procPath);

            // Any format above 1 parses the output as a long and divides it with integer division,
            // so "2048000" with 1024 gives "2000". Non-numeric output throws NumberFormatException
            // to the caller.
            if (format > 1) {
                value = formatLong(Long.parseLong(value) / format);
            }
            putStat(map, key, value);
            return value;
        } else {
            // The skipped case stores nothing and returns the empty string, which addCpuUsage
            // checks.
            return "";
        }
    }

    private String addFileStat(Map<String, Object> map, String key, String procPath) throws IOException {
        return addFileStat(map, key, procPath, 1);
    }

    String formatLong(long value) { return Long.toString(value); }
    String formatInt(int value) { return Integer.toString(value); }
    /**
     * String.format uses the default locale, which can produce a comma separator; the callers
     * replace commas with dots.
     */
    String formatDouble(double value) { return String.format("%.2f", value); }
    String formatFloat(float value) { return String.format("%.3f", value); }

    /**
     * Runs the command, trims the output and removes every line break, so a two-line output
     * "12\n34" becomes "1234".
     */
    String readFileContent(String procPath) throws IOException {
        String content = CommandExecutor.execute(procPath).trim();
        content = content.replace("\n", "").replace("\r", "");
        return content;
    }


    static {
        // If no pool is named "direct", the field stays null; if several are, the last one found
        // is kept.
        BufferPoolMXBean bufferPoolMXBean = null;
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            if ("direct".equals(pool.getName())) {
                bufferPoolMXBean = pool;
            }
        }
        directBufferPool = bufferPoolMXBean;
    }

    /**
     * Returns the same map this collector fills, not a copy, so later collect calls change what a
     * caller holds.
     */
    public Map<String, Map<String, Object>> getStats() {
        return stats;
    }

}
