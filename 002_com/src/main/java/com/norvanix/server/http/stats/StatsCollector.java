/*
 * Gathers server health figures into named groups of key/value maps, then returns the string that
 * report() builds from them. The two entry points either run every collector in a fixed order or
 * run only the collectors named in a request. Each collector builds an ordered map and fills it
 * through addStat, which drops any stat whose own name is filtered out. Most collectors attach
 * that map to statsByGroup under a group name only when isGroupEnabled accepts the group's keys.
 * requestedGroups is the shared filter: when it is empty every group and stat passes; otherwise a
 * name passes only if it appears there. Figures come from JVM management beans, media, SIP and
 * streaming singletons, settings, and shell commands run through CommandExecutor, while subclasses
 * supply three abstract collectors.
 */
package com.norvanix.server.http.stats;

import com.norvanix.media.ResourceType;
import com.norvanix.media.NativeResourceMonitor;
import com.norvanix.media.MediaPortManagerProvider;
import com.norvanix.media.PlayerType;
import com.norvanix.media.processing.MediaProcessor;
import com.norvanix.media.processing.VideoProcessor;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionImpl;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.stats.StatSamplerThread;
import com.norvanix.media.stats.ProcessorStats;
import com.norvanix.media.stats.StreamStats;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.EventRateMeter;
import com.norvanix.server.port.WcsPortManagerHolder;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.hls.HLSStreamManager;
import com.norvanix.server.bandwidth.BandwidthMonitor;
import com.norvanix.server.remote.rtsp.RtspAgentRegistry;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.CpsLimit;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.SipStackManager;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.Log4jLoggerAdapter;

public abstract class StatsCollector implements StatSource {	
	protected static final Logger LOG = LoggerFactory.getLogger("StatProvider");

	/**
	 * Direct NIO buffer pool bean, looked up once when the class loads; core stats read its buffer
	 * count, used memory and capacity.
	 */
	private static final BufferPoolMXBean directPool;
	static {
		// The loop keeps the last pool named "direct"; if no pool has that name, the field is left
		// null.
		BufferPoolMXBean bean = null;
		for (BufferPoolMXBean bufferPoolMXBean : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
			if("direct".equals(bufferPoolMXBean.getName())) {
				bean = bufferPoolMXBean;
			}
		}
		directPool = bean;
	}

	/**
	 * The cast to the com.sun.management Unix bean gives access to the file descriptor counts,
	 * swap, physical memory and CPU load figures. On a JVM whose OS bean is not of that type, the
	 * cast throws when the instance is created.
	 */
	private UnixOperatingSystemMXBean osBean = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	private RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
	private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
	private MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
	
	/**
	 * Maps each group name to its stat map; LinkedHashMap keeps groups in the order the collectors
	 * ran. This class only ever adds to it, so results from earlier calls stay in place.
	 */
	Map<String, Map<String, Object>> statsByGroup = new LinkedHashMap<>();
	/**
	 * Requested group or stat names; empty means everything passes. Only reportSelected adds to it
	 * and nothing here removes entries, so names from one call still apply to later calls on the
	 * same instance.
	 */
	List<String> requestedGroups = new LinkedList<>();

	/**
	 * Collects all stat groups, limited to the selected stats if any are given,
	 * and returns the report.
	 */
	@Override
	public String reportSelected(List<String> selectedGroups) {
		// A null list leaves the filter unchanged; with an empty filter, every group and stat is
		// collected.
		if (selectedGroups != null) {
			requestedGroups.addAll(splitGroups(selectedGroups));
		}
		// The collectors run in this fixed order, which also sets the group order in statsByGroup.
		// collectPublishStreams is not among them and is reached only through reportFiltered.
		collectConnections();
		collectPorts();
		collectStreams();
		collectNativeResources();
		collectCore();
		collectCalls();
		collectSip();
		collectRecording();
		collectSystem();
		collectNetwork();
		collectVersion();
		collectGc();
		collectErrors();
		collectDegradedStreams();
		collectTranscoding();
		collectBufferOutput();
		collectDecoderBufferPool();
		collectCdn();
		collectCustomStats();
		return report();
	}

	/**
	 * Runs only the collectors named in the request, in request order, without changing
	 * requestedGroups, so inside each collector isGroupEnabled sees the filter as it stands. With
	 * an empty filter, every stat of a chosen group is kept. A name given twice runs its collector
	 * twice, and the second map replaces the first. Unknown names are logged and skipped.
	 */
	@Override
	public String reportFiltered(List<String> selectedGroupsRaw) {
		List<String> selectedGroups = splitGroups(selectedGroupsRaw);
		for (String group : selectedGroups) {
			switch (group) {
				case "connections_stats" -> collectConnections();
				case "streams_stats" -> collectStreams();
				case "port_stats" -> collectPorts();
				case "core_stats" -> collectCore();
				case "call_stats" -> collectCalls();
				case "system_stats" -> collectSystem();
				case "degraded_streams_stats" -> collectDegradedStreams();
				case "transcoding_stats" -> collectTranscoding();
				case "buffer_output_stats" -> collectBufferOutput();
				case "decoder_buffer_pool_stats" -> collectDecoderBufferPool();
				case "cdn_stats" -> collectCdn();
				case "publish_streams" -> collectPublishStreams();
				case "version_stats" -> collectVersion();
				case "gc_stats" -> collectGc();
				case "errors_info" -> collectErrors();
				case "native_resources" -> collectNativeResources();
				case "sip_stats" -> collectSip();
				case "recording_stats" -> collectRecording();
				case "network_stats" -> collectNetwork();
				case "custom_stats" -> collectCustomStats();
				default -> LOG.warn("Unknown group " + group);
			}
		}

		return report();
	}

	/**
	 * Splits each entry on commas and flattens the pieces, so ["a,b", "c"] becomes [a, b, c].
	 * Pieces are not trimmed, so "a, b" yields " b", which matches no group.
	 */
	private List<String> splitGroups(List<String> selectedGroups) {
		List<String> collect = new LinkedList<>();
		for (String group : selectedGroups) {
			collect.addAll(Lists.newArrayList(group.split(",")));
		}
		return collect;
	}

	private void collectNativeResources() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled(StatKeys.NATIVE_RESOURCE_KEYS)) {
			statsByGroup.put("native_resources", stats);

			// The description list is copied into an array, so this value is stored as an array
			// like the other list-valued stats.
			List<String> list = NativeResourceMonitor.getInstance().describeResources();

			String[] strings = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				strings[i] = list.get(i);
			}
			addStat(stats, "native_resources", strings);
			addNativeResourceCounts(stats, requestedGroups);
		}
	}

	/**
	 * Adds one count per ResourceType, keyed by the lower-cased type name plus "s"; a type FOO
	 * gives native_resources.foos with the number of its described resources.
	 */
	private void addNativeResourceCounts(Map<String, Object> stats, List<String> requestedGroups) {
		for (ResourceType resourceType : ResourceType.values()) {
			List<String> resources = NativeResourceMonitor.getInstance().describeResourcesOfType(resourceType);
			addStat(stats,"native_resources." + resourceType.toString().toLowerCase() + "s", formatInt(resources.size()));
		}
	}

	private void collectStreams() {
		Map<String, Object> stats = new LinkedHashMap<>();

		if (isGroupEnabled(StatKeys.STREAM_KEYS)) {
			statsByGroup.put("streams_stats", stats);

			int webrtcIn = 0;
			int webrtcOut = 0;
			int rtmfpIn = 0;
			int rtmfpOut = 0;
			int rtmpIn = 0;
			int rtmpOut = 0;
			int websocketOut = 0;
			int rtspIn = 0;
			int rtspOut = 0;
			int rtspPushIn = 0;
			int rtspPushOut = 0;

			// Sampler statistics count, reported as stats_size.
			int statsSize = StatSamplerThread.getInstance().getStatisticsCount();
			int recordingCount = 0;

			List<String> viewers = new ArrayList<>();
			List<String> synchronization = new ArrayList<>();

			int hlsseg = HLSStreamManager.getInstance().listProviders().size();

			// Only MediaWCSClient instances carry publish and subscribe stream lists; other client
			// kinds add nothing to the counters.
			for (WCSClient client : WCSClients.getInstance().list()) {
				if (client instanceof MediaWCSClient) {
					MediaWCSClient mwc = (MediaWCSClient) client;

					// Count input streams
					for (Stream stream : mwc.getPublishStreams()) {
						if (LOG.isDebugEnabled()) {
							LOG.debug(stream.getName() + " " + stream.getMediaProvider());
						}

						// The published session is looked up by stream name; a stream with no
						// session adds to no counter and to neither list.
						MediaSession session = SessionManager.getInstance().findPublishedByStreamName(stream.getName());
						if (session != null) {
							MediaClient mediaClient = session.getMediaClient();
							if (mediaClient != null) {
								// Entries read name/count, e.g. a stream cam1 whose media client
								// holds 3 media sessions gives "cam1/3".
								viewers.add(stream.getName() + "/" + mediaClient.getMediaSessionsSize());
							}
							synchronization.add(stream.getName() + "/" + session.getSynchronizationDeviation());

							// Only PUBLISHING or PAUSED streams are counted as inputs, but
							// synchronization is listed for every published stream that has a
							// session, and viewers when it also has a media client.
							if (StreamStatus.PUBLISHING.equals(stream.getStatus()) || StreamStatus.PAUSED.equals(stream.getStatus())) {
								// Flash streams are split by transport: a wrapped RtmfpClient
								// counts as RTMFP, and any other client counts as RTMP.
								if (PlayerType.isFlash(stream.getMediaProvider())) {
									if (client.getClient() instanceof RtmfpClient) {
										rtmfpIn++;
									} else {
										rtmpIn++;
									}
								} else if (PlayerType.isWebRtc(stream.getMediaProvider())) {
									webrtcIn++;
								} else if (PlayerType.isRtsp(stream.getMediaProvider())) {
									// RTSP inputs whose media type is "push" are counted apart
									// from the others.
									if ("push".equals(stream.getMediaType()))
										rtspPushIn++;
									else
										rtspIn++;
								}
							}
						}
					}

					// Count out streams
					for (Stream stream : mwc.getSubscribeStreams()) {
						if (LOG.isDebugEnabled()) {
							LOG.debug(stream.getName() + " " + stream.getMediaProvider());
						}

						// Outputs count when PLAYING, PAUSED or NOT_ENOUGH_BANDWIDTH. MSE and WS
						// player streams both count as websocket outputs, and a provider matching
						// none of the checks is not counted.
						if (StreamStatus.PLAYING.equals(stream.getStatus()) || StreamStatus.PAUSED.equals(stream.getStatus()) || StreamStatus.NOT_ENOUGH_BANDWIDTH.equals(stream.getStatus())) {
							if (PlayerType.isFlash(stream.getMediaProvider())) {
								if (client.getClient() instanceof RtmfpClient) {
									rtmfpOut++;
								} else {
									rtmpOut++;
								}
							} else if (PlayerType.isWebRtc(stream.getMediaProvider())) {
								webrtcOut++;
							} else if (PlayerType.isMse(stream.getMediaProvider()) || PlayerType.isWsPlayer(stream.getMediaProvider())) {
								websocketOut++;
							} else if (PlayerType.isRtsp(stream.getMediaProvider())) {
								rtspOut++;
							}
						}
					}
				}
			}

			addStat(stats,"streams_webrtc_in", formatInt(webrtcIn));
			addStat(stats,"streams_webrtc_out", formatInt(webrtcOut));

			addStat(stats, "streams_websocket_out", formatInt(websocketOut));

			addStat(stats,"streams_rtmfp_in", formatInt(rtmfpIn));
			addStat(stats,"streams_rtmfp_out", formatInt(rtmfpOut));

			addStat(stats,"streams_rtmp_in", formatInt(rtmpIn));
			addStat(stats,"streams_rtmp_out", formatInt(rtmpOut));

			// One entry per HLS provider listed by HLSStreamManager.
			addStat(stats,"streams_hls", formatInt(hlsseg));

			// These list values are arrays of "name/value" strings built in the loop above.
			addStat(stats,"streams_viewers", viewers.toArray());
			addStat(stats,"streams_synchronization", synchronization.toArray());

			addStat(stats,"stats_size", formatInt(statsSize));
			// This figure is the registry's agent count rather than the rtspIn tally from the
			// loop.
			addStat(stats,"streams_rtsp_in", formatInt(RtspAgentRegistry.getInstance().getAgents().size()));
			addStat(stats,"streams_rtsp_out", formatInt(rtspOut));
			addStat(stats,"streams_rtsp_push_in", formatInt(rtspPushIn));
			addStat(stats,"streams_rtsp_push_out", formatInt(rtspPushOut));

			addStat(stats,"streams_rtmp_client_out", formatInt(MediaSessionImpl.getActiveSessionCount()));

			// Play and stop rates from EventRateMeter, formatted with two decimals.
			addStat(stats,"streams_play_rate", formatDouble(EventRateMeter.getInstance().getEventRate()));
			addStat(stats,"streams_stop_rate", formatDouble(EventRateMeter.getInstance().getOtherRate()));
		}
	}

	private void collectConnections() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled(StatKeys.CONNECTION_KEYS)) {
			statsByGroup.put("connections_stats", stats);
			int wsClients = WSClients.getInstance().getClients().size();
			// Fully qualified because the media SessionManager is already imported under the same
			// simple name.
			int rtmfpClients = com.norvanix.server.rtmfp.session.SessionManager.getInstance().getSessions().size();
			int hlsClients = HLSStreamManager.getInstance().getChannelSessions().size();
			
			// The total sums RTMFP and websocket clients only; 4 RTMFP plus 6 websocket reports
			// 10, while HLS sessions are listed apart.
			addStat(stats,"connections", formatInt(rtmfpClients + wsClients));
			addStat(stats,"connections_rtmfp", formatInt(rtmfpClients));
			addStat(stats,"connections_websocket", formatInt(wsClients));
			addStat(stats,"connections_hls", formatInt(hlsClients));
		}
	}

	private void collectPorts() {
		Map<String, Object> stats = new LinkedHashMap<>();
		// The values below are gathered whether or not this passes; the map is attached only when
		// it does, and each stat is still filtered by its own name.
		if (isGroupEnabled(StatKeys.PORT_KEYS)) {
			statsByGroup.put("port_stats", stats);
		}
		// Any failure, including non-numeric command output, is logged and abandons the remaining
		// port stats; those already added stay.
		try {
			// Scale 2 halves the command's numeric output, e.g. "10" becomes "5".
			addScaledCommandStat(stats, "ports_sip", StatKeys.SIP_PORTS_COMMAND, 2);
			addCommandStat(stats, "ports_media", StatKeys.MEDIA_PORTS_COMMAND);

			addStat(stats, "ports_media_free", formatInt(MediaPortManagerProvider.getManager().getAvailableCount()));
			addStat(stats, "ports_media_busy", formatInt(MediaPortManagerProvider.getManager().getUsedCount()));
			addStat(stats, "ports_media_quarantine", formatInt(MediaPortManagerProvider.getManager().getTotalCount()));

			addStat(stats, "ports_wcs_agents_free", formatInt(WcsPortManagerHolder.getPortManager().getAvailableCount()));
			addStat(stats, "ports_wcs_agents_busy", formatInt(WcsPortManagerHolder.getPortManager().getUsedCount()));
			addStat(stats, "ports_wcs_agents_quarantine", formatInt(WcsPortManagerHolder.getPortManager().getTotalCount()));

			addCommandStat(stats, "ports_rtsp", StatKeys.RTSP_PORTS_COMMAND);
		} catch (Throwable e) {
			LOG.error("Failed to get port stats " + e.getMessage());
		}
	}

	private void collectDegradedStreams() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled(StatKeys.DEGRADED_STREAMS_KEYS)) {
			statsByGroup.put("degraded_streams_stats", stats);

			List<String> degraded = new ArrayList<>();
			int streamCount = 0;

			for (String stream : SessionManager.getInstance().getPublishedSessionIds()) {
				MediaSession session = SessionManager.getInstance().getSession(stream);
				MediaClient client = session != null ? session.getMediaClient() : null;
				if (client != null) {
					MediaProcessor processor = client.getVideoProcessor();
					// Only VideoProcessor instances enter the count; sessions without a media
					// client or with another processor type are ignored.
					if (processor instanceof VideoProcessor) {
						if (processor.isDegraded()) {
							degraded.add(stream);
						}
						streamCount++;
					}
				}
			}
			int percent = 0;
			if (streamCount > 0) {
				// The cast truncates: 3 degraded out of 8 gives 37.5, stored as 37. With no video
				// streams the value stays 0.
				percent = (int) ((double) degraded.size() / streamCount * 100);
			}
			addStat(stats,"degraded_streams", degraded.toArray());
			addStat(stats,"degraded_streams_percent", formatInt(percent));
		}
	}


	/**
	 * Implemented by subclasses and run by both entry points.
	 */
	protected abstract void collectBufferOutput();

	/**
	 * Implemented by subclasses and run by both entry points.
	 */
	protected abstract void collectDecoderBufferPool();

	private void collectTranscoding() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled(StatKeys.TRANSCODING_KEYS)) {
			// Nested per-stream processor maps, keyed by stream name; a later session with the
			// same name replaces the earlier one's map.
			Map<String, Map<String, Object>> perStreamStats = new HashMap<>();

			Map<VideoResolution, Integer> resolutions = new HashMap<>();
			Map<VideoResolution, ArrayList<Integer>> averageProcessingTime = new HashMap<>();
			Map<VideoResolution, ArrayList<Integer>> queueSize = new HashMap<>();

			Map<VideoResolution, Integer> encodingResolutions = new HashMap<>();
			Map<VideoResolution, ArrayList<Integer>> encodingAverageProcessingTime = new HashMap<>();
			Map<VideoResolution, ArrayList<Integer>> encodingQueueSize = new HashMap<>();
			long decodingLoad = 0;
			long encodingLoad = 0;
			statsByGroup.put("transcoding_stats", stats);

			// Skips sessions that are gone or have no media client, then aggregates VideoProcessor
			// statistics by decoded resolution.
			for (String streamName : SessionManager.getInstance().getPublishedSessionIds()) {
				MediaSession session = SessionManager.getInstance().getSession(streamName);
				if (session == null) {
					continue;
				}

				// As in the degraded streams stats, a session with no media client is skipped.
				if (session.getMediaClient() == null) {
					continue;
				}
				MediaProcessor processor = session.getMediaClient().getVideoProcessor();
				if (processor instanceof VideoProcessor) {
					ProcessorStats procStats = ((VideoProcessor) processor).getStatistics();
					if (session.getStream() != null && session.getStream().getName() != null) {
						perStreamStats.put(session.getStream().getName(), procStats.toMap());
					}
					// Each compute call creates its list on first use and adds a value, so every
					// list holds at least one entry and the orElse(0) fallbacks below are never
					// taken.
					resolutions.merge(procStats.getResolution(), 1, Integer::sum);
					averageProcessingTime.compute(procStats.getResolution(), (r, l) -> {
						if (l == null) {
							l = new ArrayList<>();
						}
						l.add(procStats.getAverageProcessingTime());
						return l;
					});
					queueSize.compute(procStats.getResolution(), (r, l) -> {
						if (l == null) {
							l = new ArrayList<>();
						}
						l.add(procStats.getQueueSize());
						return l;
					});
					// Each distributor is an encoded rendition; its figures go into the encoding
					// maps, keyed by its own resolution.
					for (StreamStats encodingStats : procStats.getDistributors()) {
						encodingResolutions.merge(encodingStats.getResolution(), 1, Integer::sum);
						encodingAverageProcessingTime.compute(encodingStats.getResolution(), (r, l) -> {
							if (l == null) {
								l = new ArrayList<>();
							}
							l.add(encodingStats.getAverageProcessingTime());
							return l;
						});
						encodingQueueSize.compute(encodingStats.getResolution(), (r, l) -> {
							if (l == null) {
								l = new ArrayList<>();
							}
							l.add(encodingStats.getQueueSize());
							return l;
						});

						// Encoding load is pixel count times the group count, or times the
						// decoder's peak processing time when the group count is 0. For example,
						// 1280x720 with group count 2 adds 1,843,200.
						encodingLoad += (long) (encodingStats.getResolution().getWidth() * encodingStats.getResolution().getHeight() * (encodingStats.getGroupCount() != 0 ? encodingStats.getGroupCount() : procStats.getPeakProcessingTime()));
					}

					// Decoding load is pixel count times peak processing time; a 640x480 stream
					// with peak 20 adds 6,144,000.
					decodingLoad += (long) (procStats.getResolution().getWidth() * procStats.getResolution().getHeight() * procStats.getPeakProcessingTime());
				}
			}

			// Entries read WxH/count, e.g. "640x480/2"; they come from a HashMap, so their order
			// is not fixed.
			List<String> resolutionStats = new ArrayList<>(resolutions.size());
			for (Map.Entry<VideoResolution, Integer> entry : resolutions.entrySet()) {
				resolutionStats.add(formatResolution(entry.getKey()) + "/" + entry.getValue());
			}
			addStat(stats,"transcoding_video_decoding_resolutions", resolutionStats.toArray());
			List<String> averageStats = new ArrayList<>(averageProcessingTime.size());
			List<String> maxStats = new ArrayList<>(averageProcessingTime.size());
			for (Map.Entry<VideoResolution, ArrayList<Integer>> entry : averageProcessingTime.entrySet()) {
				// The average prints as a double and the max as an int: values [10, 20] give
				// "640x480/15.0" and "640x480/20".
				averageStats.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).average().orElse(0));
				maxStats.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).max().orElse(0));
			}
			addStat(stats,"transcoding_video_decoding_average_time", averageStats.toArray());
			addStat(stats,"transcoding_video_decoding_max_time", maxStats.toArray());
			averageStats = new ArrayList<>(queueSize.size());
			maxStats = new ArrayList<>(queueSize.size());
			for (Map.Entry<VideoResolution, ArrayList<Integer>> entry : queueSize.entrySet()) {
				averageStats.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).average().orElse(0));
				maxStats.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).max().orElse(0));
			}
			addStat(stats,"transcoding_video_decoding_average_queue_size", averageStats.toArray());
			addStat(stats,"transcoding_video_decoding_max_queue_size", maxStats.toArray());

			// Stored as a raw long rather than a formatted string.
			addStat(stats,"transcoding_video_decoding_load", decodingLoad);

			resolutionStats = new ArrayList<>(encodingResolutions.size());
			for (Map.Entry<VideoResolution, Integer> entry : encodingResolutions.entrySet()) {
				resolutionStats.add(formatResolution(entry.getKey()) + "/" + entry.getValue());
			}
			addStat(stats,"transcoding_video_encoding_resolutions", resolutionStats.toArray());
			averageStats = new ArrayList<>(encodingAverageProcessingTime.size());
			maxStats = new ArrayList<>(encodingAverageProcessingTime.size());
			for (Map.Entry<VideoResolution, ArrayList<Integer>> entry : encodingAverageProcessingTime.entrySet()) {
				averageStats.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).average().orElse(0));
				maxStats.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).max().orElse(0));
			}
			addStat(stats,"transcoding_video_encoding_average_time", averageStats.toArray());
			addStat(stats,"transcoding_video_encoding_max_time", maxStats.toArray());
			averageStats = new ArrayList<>(encodingQueueSize.size());
			maxStats = new ArrayList<>(encodingQueueSize.size());
			for (Map.Entry<VideoResolution, ArrayList<Integer>> entry : encodingQueueSize.entrySet()) {
				averageStats.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).average().orElse(0));
				maxStats.add(formatResolution(entry.getKey()) + "/" + entry.getValue().stream().mapToInt(Integer::intValue).max().orElse(0));
			}
			addStat(stats,"transcoding_video_encoding_average_queue_size", averageStats.toArray());
			addStat(stats,"transcoding_video_encoding_max_queue_size", maxStats.toArray());

			addStat(stats,"transcoding_video_encoding_load", encodingLoad);

			// The nested per-stream maps are added only when this instance is a JsonStatProvider.
			if (this instanceof JsonStatProvider) {
				addStat(stats, "transcoding_video_full_info", perStreamStats);
			}
		}
	}

	/**
	 * Renders as WIDTHxHEIGHT, e.g. 1280x720.
	 */
	private String formatResolution(VideoResolution resolution) {
		return resolution.getWidth() + "x" + resolution.getHeight();
	}

	private void collectCore() {
		Map<String, Object> stats = new LinkedHashMap<>();
		// The group is attached if either core key set passes, but every value below is gathered
		// regardless and then filtered by name in addStat.
		if (isGroupEnabled(StatKeys.CORE_KEYS) || isGroupEnabled(StatKeys.CORE_JAVA_KEYS)) {
			statsByGroup.put("core_stats", stats);
		}

		// With PARSE_SYSTEM_STATS on, process figures come from shell commands; otherwise heap
		// used and committed come from the MemoryMXBean.
		if (Settings.PARSE_SYSTEM_STATS.getValue()) {
			collectCoreNative(stats, StatKeys.CORE_KEYS);
		} else {
			addStat(stats, "core_heap_memory_used", memoryBean.getHeapMemoryUsage().getUsed());
			addStat(stats, "core_java_committedMemory", memoryBean.getHeapMemoryUsage().getCommitted());
		}

		addStat(stats, "core_java_threads", formatInt(threadBean.getThreadCount()));
		// This key may already hold the heap committed size from above. The put replaces that
		// value with the process's committed virtual memory, and the LinkedHashMap keeps the key
		// in its first position.
		addStat(stats, "core_java_committedMemory", formatLong(osBean.getCommittedVirtualMemorySize()));
		addStat(stats, "core_java_freePhysicalMemorySize", formatLong(osBean.getFreePhysicalMemorySize()));
		// Count, used bytes and total capacity of the direct buffer pool found in the static
		// block.
		addStat(stats, "core_java_nio_memory_buffer_count", formatLong(directPool.getCount()));
		addStat(stats, "core_java_nio_memory_used", formatLong(directPool.getMemoryUsed()));
		addStat(stats, "core_java_nio_memory_capacity", formatLong(directPool.getTotalCapacity()));
		addStat(stats, "core_java_arch", osBean.getArch());
		addStat(stats, "core_java_availableProcessors", formatInt(osBean.getAvailableProcessors()));
		addStat(stats, "core_java_freeSwapSpaceSize", formatLong(osBean.getFreeSwapSpaceSize()));
		addStat(stats, "core_java_maxFileDescriptorCount", formatLong(osBean.getMaxFileDescriptorCount()));
		addStat(stats, "core_java_open_file_descriptors", formatLong(osBean.getOpenFileDescriptorCount()));

		// getProcessCpuLoad returns a 0..1 fraction, or a negative value when it is not available,
		// so 0.125 becomes "12.50". The comma swap keeps a dot decimal point under locales that
		// format with a comma.
		String pcpu = formatDouble(osBean.getProcessCpuLoad() * 100).replaceAll(",", ".");
		addStat(stats, "core_java_cpu_usage", pcpu);

		addStat(stats, "core_java_totalPhysicalMemorySize", formatLong(osBean.getTotalPhysicalMemorySize()));
		addStat(stats, "core_java_totalSwapSpaceSize", formatLong(osBean.getTotalSwapSpaceSize()));
		// JVM uptime in milliseconds.
		addStat(stats, "core_java_uptime", formatLong(runtimeBean.getUptime()));
		addStat(stats, "core_java_version", System.getProperty("java.version"));

	}

	private void collectGc() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled(StatKeys.GC_LAST_KEYS)) {
			statsByGroup.put("gc_stats", stats);

			// Heap sizes and times come from the holder's latest snapshot as stored there, without
			// formatting.
			GcStatsSource.GcSnapshot2 snapshot = GcStatsHolder.getInstance().getSnapshot();
			addStat(stats, "gc_last_pause_ms", snapshot.pauseMs);
			addStat(stats, "gc_last_duration_ms", snapshot.durationMs);
			addStat(stats, "gc_last_heap_before_mb", snapshot.heapBeforeMb);
			addStat(stats, "gc_last_heap_after_mb", snapshot.heapAfterMb);
		}
	}

	/**
	 * Each command stat here runs only when PARSE_SYSTEM_STATS is on with an empty filter, or when
	 * its own stat name is requested.
	 */
	private void collectCoreNative(Map<String, Object> stats, String... groups) {
		try {

			addCommandStat(stats, "core_threads", StatKeys.THREADS_COMMAND);
			// If the first heap command gives non-numeric output, the second is tried; if that
			// also fails, a warning is logged and the key is left unset.
			try {
				addScaledCommandStat(stats, "core_heap_memory_used", StatKeys.JMAP_HISTO_COMMAND, 1024);
			} catch (NumberFormatException e) {
				try {
					addScaledCommandStat(stats, "core_heap_memory_used", StatKeys.JMAP_HISTO_TOTAL_COMMAND, 1024);
				} catch (NumberFormatException e1) {
					LOG.warn("No such file 'jmap' for retrieve '" + "core_heap_memory_used" + "' property");
				}
			}
			addCommandStat(stats, "core_rss_memory", StatKeys.PMAP_COMMAND);
			addCommandStat(stats, "core_open_file_descriptors", StatKeys.LSOF_COMMAND);
			addCommandStat(stats, "core_cpu_usage", StatKeys.PS_CPU_COMMAND);
			addCommandStat(stats, "core_gc", StatKeys.GC_CORE_LOG_COMMAND);
			addCommandStat(stats, "core_gc_manager", StatKeys.GC_MANAGER_LOG_COMMAND);

		} catch (Throwable e) {
			LOG.error("Failed to get core stats " + e.getMessage());
		}
	}

	private void collectSystem() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled(StatKeys.SYSTEM_KEYS)) {
			statsByGroup.put("system_stats", stats);
		}

		// getSystemCpuLoad is also a 0..1 fraction scaled to percent. getSystemLoadAverage is
		// negative when the platform cannot supply it.
		String jcpu = formatDouble(osBean.getSystemCpuLoad() * 100).replaceAll(",", ".");
		addStat(stats, "system_java_cpu_usage", jcpu);

		String load = formatDouble(osBean.getSystemLoadAverage()).replaceAll(",", ".");
		addStat(stats, "system_java_load_average", load);
		collectSystemCommands(stats, new String[0]);
	}

	/**
	 * Reads top output and /proc/meminfo, whose MemTotal and MemFree figures are in kB.
	 */
	private void collectSystemCommands(Map<String, Object> stats, String... groups) {
		try {
			addCommandStat(stats, "system_uptime", "top -n 1 -b | grep ' up ' | awk -F',  ' '{print $1}' | awk -F'up' '{print $2}'");
			addCommandStat(stats, "system_memory_total", "cat /proc/meminfo | grep MemTotal | awk '{print $2}'");
			addCommandStat(stats, "system_memory_free", "cat /proc/meminfo | grep MemFree | awk '{print $2}'");
			collectCpuUsage(stats);
		} catch (Throwable e) {
			LOG.error("Failed to get system stats " + e.getMessage());
		}
	}

	private void collectCpuUsage(Map<String, Object> stats) throws IOException{
			LinkedHashMap<String, Object> tmpStat = new LinkedHashMap<>();
			// The raw output goes into a throwaway map, so only the cleaned value is stored. An
			// empty result means the command was skipped by the filter, and nothing is added.
			String cpu = addCommandStat(tmpStat, "system_cpu_usage", "top -n 1 -b | grep 'Cpu(s)' | awk -F',  ' '{print $2}'");
			if (cpu != null && !cpu.isEmpty()){
				// Strips "%" and "sy" and swaps the comma, so "2,1 sy" becomes "2.1 ".
				cpu = cpu.replaceAll("%|sy", "");
				putStat(stats, "system_cpu_usage", cpu.replaceAll(",", "."));
			}
	}

	private void collectCalls() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled(StatKeys.CALL_KEYS)) {
			statsByGroup.put("call_stats", stats);

			Collection<SipCall> calls = SipStackManager.sipListener.getAllCalls();
			// Running counter of processed calls, reported next to sip_calls, which is the size of
			// the current call collection.
			int totalCalls = SipStackManager.sipListener.totalCalls.get();
			int incoming = 0, outgoing = 0;
			int trying = 0, ringing = 0, ring = 0, ringMedia = 0, established = 0,
					hold = 0, busy = 0, finish = 0;
			int sessionProgress = 0, pending = 0, failed = 0;
			// The Call-ID listing is built only when trace logging is on.
			if (LOG.isTraceEnabled()) {
				StringBuilder builder = new StringBuilder();
				builder.append("\n").append("Call-ID, State").append("\n");
				for (SipCall call : calls) {
					builder.append(call.getId()).append(" ").append(call.getState()).append("\n");
				}
				if (LOG.isTraceEnabled()) {
					LOG.trace(builder.toString());
				}
			}
			for (SipCall call : calls) {
				if (call.getIncoming()) incoming++;
				else outgoing++;
				// A state not listed here adds to no state counter, though it has already counted
				// as incoming or outgoing.
				switch (call.getState()) {
					case TRYING -> trying++;
					case RINGING -> ringing++;
					case RING -> ring++;
					case RING_MEDIA -> ringMedia++;
					case ESTABLISHED -> established++;
					case HOLD -> hold++;
					case BUSY -> busy++;
					case FINISH -> finish++;
					case SESSION_PROGRESS -> sessionProgress++;
					case PENDING -> pending++;
					case FAILED -> failed++;
				}
			}
			addStat(stats,"sip_processed_calls", formatInt(totalCalls));
			// The state list is its own selectable name. Entries read NAME/count in this fixed
			// order, with NAME taken from StatKeys.
			if (isGroupEnabled("sip_calls_state")) {
				List<String> callStates = new ArrayList<>();

				callStates.add(StatKeys.CALL_STATE_ESTABLISHED + "/" + established);
				callStates.add(StatKeys.CALL_STATE_TRYING + "/" + trying);
				callStates.add(StatKeys.CALL_STATE_RINGING + "/" + ringing);
				callStates.add(StatKeys.CALL_STATE_RING + "/" + ring);
				callStates.add(StatKeys.CALL_STATE_RING_MEDIA + "/" + ringMedia);
				callStates.add(StatKeys.CALL_STATE_HOLD + "/" + hold);
				callStates.add(StatKeys.CALL_STATE_BUSY + "/" + busy);
				callStates.add(StatKeys.CALL_STATE_FINISH + "/" + finish);
				callStates.add(StatKeys.CALL_STATE_SESSION_PROGRESS + "/" + sessionProgress);
				callStates.add(StatKeys.CALL_STATE_PENDING + "/" + pending);
				callStates.add(StatKeys.CALL_STATE_FAILED + "/" + failed);

				// putStat, because the filter was already checked just above.
				putStat(stats,"sip_calls_state", callStates.toArray());
			}
			addStat(stats,"sip_calls", formatInt(calls.size()));
			addStat(stats,"sip_calls_established", formatInt(established));
			addStat(stats,"sip_calls_in", formatInt(incoming));
			addStat(stats,"sip_calls_out", formatInt(outgoing));
			// Two decimals, with any locale comma swapped for a dot.
			addStat(stats,"sip_calls_per_second", formatDouble(CpsLimit.getInstance().getCps()).replaceAll(",", "."));
		}
	}

	private void collectSip() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled("sip_registered")) {
			statsByGroup.put("sip_stats", stats);
			int registered = 0;
			// Counts only agents that report themselves registered.
			for (SipUserAgent agent : SipStackManager.sipListener.getSipUserAgents()) {
				if (agent.isRegistered()) {
					registered++;
				}
			}
			putStat(stats, "sip_registered", formatInt(registered));
		}
	}

	private void collectRecording() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled("recording_sessions")) {
			statsByGroup.put("recording_stats", stats);
			putStat(stats, "recording_sessions", formatInt(MediaSessionImpl.getRecordStreamsCount()));
		}
	}

	private void collectNetwork() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled(StatKeys.GLOBAL_BANDWIDTH_KEYS)) {
			statsByGroup.put("network_stats", stats);
			// Receive and transmit rates as reported by BandwidthMonitor, formatted with two
			// decimals.
			addStat(stats, "global_bandwidth_in", formatDouble(BandwidthMonitor.getInstance().getRxMbps()));
			addStat(stats, "global_bandwidth_out", formatDouble(BandwidthMonitor.getInstance().getTxMbps()));
		}
	}

	private void collectVersion() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled(StatKeys.WCS_VERSION_KEYS)) {
			statsByGroup.put("version_stats", stats);
			addStat(stats, "wcs_version", StatKeys.WCS_VERSION_NUMBER);
			addStat(stats, "wcs_client_version", Config.getInstance().getClientVersion());
		}
	}

	private void collectErrors() {
		Map<String, Object> stats = new LinkedHashMap<>();
		if (isGroupEnabled("wcs_errors")) {
			statsByGroup.put("errors_info", stats);
			// Each counter from the logging adapter's exception map is added under its own key as
			// a decimal string, and still passes through addStat's filter.
			Map<String, AtomicInteger> map = Log4jLoggerAdapter.getExceptions();
			for (String key : map.keySet()) {
				addStat(stats, key, map.get(key).toString());
			}
		}
	}

	private void collectCdn() {
		// With CDN disabled, the group is neither collected nor attached.
		if (Settings.CDN_ENABLED.getValue()) {
			Map<String, Object> stats = new LinkedHashMap<>();
			if (isGroupEnabled(StatKeys.CDN_KEYS)) {
				statsByGroup.put("cdn_stats", stats);
				addStat(stats, "cdn_version", "2.5");
				addStat(stats, "cdn_role", Settings.CDN_ROLE.getValue());
				// Configured groups are joined with ";", so [a, b] gives "a;b".
				addStat(stats, "cdn_group", String.join(";", Settings.CDN_GROUPS.getValue()));
			}
		}

	}

	private void collectCustomStats() {
		// Runs only when a script is configured. The group map is attached without checking the
		// filter, while each output key still goes through addStat.
		String customStatsScript = Settings.CUSTOM_STATS_SCRIPT.getValue();
		if (!Strings.isNullOrEmpty(customStatsScript)) {
			try {
				LinkedHashMap<String, Object> stats = new LinkedHashMap<>();
				statsByGroup.put("custom_stats", stats);
				String appHome = System.getProperty(Utils.SYSTEM_APP_HOME, null);
				// A relative script name is resolved under the app home's bin directory; a name
				// starting with "/" is used as given.
				String executionScript = appHome + "/bin/" + customStatsScript;
				if (customStatsScript.startsWith("/")) { //absolute scripts
					executionScript = customStatsScript;
				}
				String result = CommandExecutor.execute(executionScript);
				// Each output line is split on "=": "conns=12" stores conns as "12", "a=b=c"
				// stores a as "b", and lines without "=" are skipped.
				String[] split = result.split("\n");
				for (String s : split) {
					String[] strings = s.split("=");
					if (strings.length > 1) addStat(stats, strings[0], strings[1]);
				}
			} catch (IOException e) {
				// A failing script leaves custom_stats attached but empty, because the map was put
				// before the script ran.
				LOG.warn("Failed to execute custom stat script ", e);
			}
		}
	}


	/**
	 * Takes a full thread dump, including monitor and synchronizer information, and counts the
	 * threads in BLOCKED state.
	 */
	private long countBlockedThreads() {
		long blocked = 0;
		ThreadInfo[] dumpAllThreads = threadBean.dumpAllThreads(true, true);
		for (ThreadInfo threadInfo : dumpAllThreads) {
			if (threadInfo.getThreadState() == Thread.State.BLOCKED) {
				blocked++;
			}
		}
		return blocked;
	}

	/**
	 * Public and abstract; in this class only reportFiltered calls it, for the "publish_streams"
	 * name.
	 */
	public abstract void collectPublishStreams();

	/**
	 * Passes when the filter is empty or shares at least one name with the arguments; with filter
	 * [streams_rtmp_in], a call with that name passes and one with core_java_arch does not.
	 */
	protected boolean isGroupEnabled(String... group) {
		return requestedGroups == null || requestedGroups.isEmpty() || !Collections.disjoint(requestedGroups, Lists.newArrayList(group));
	}

 /**
  * Stores the value unconditionally; callers use it once they have checked the filter themselves.
  */
 void putStat(Map<String, Object> stats, String stat, Object string) {
		stats.put(stat, string);
	}

	/**
	 * Filters by the stat's own name, so a selective filter must list stat names, not just group
	 * names, for their values to be kept.
	 */
	public void addStat(Map<String, Object> stats, String stat, Object string) {
		if (isGroupEnabled(stat)) {
			putStat(stats, stat, string);
		}
	}

	private String addScaledCommandStat(Map<String, Object> stats, String stat, String command, int scale) throws IOException {
		// A command runs when PARSE_SYSTEM_STATS is on and the filter is empty, or when the stat
		// name itself is requested; a group name alone does not run it.
		if ((Settings.PARSE_SYSTEM_STATS.getValue() && (requestedGroups == null || requestedGroups.isEmpty())) || !Collections.disjoint(requestedGroups, Lists.newArrayList(stat))) {
			String result = readFileTrimmed(command);
			if (scale > 1) {
				// Long.parseLong throws NumberFormatException on non-numeric output, which
				// collectCoreNative relies on to try its fallback. For example, "4096" with scale
				// 1024 gives "4".
				result = formatLong(Long.parseLong(result) / scale);
			}
			putStat(stats, stat, result);
			return result;
		}
		// An empty string tells callers that the command was skipped.
		return "";
	}

	private String addCommandStat(Map<String, Object> stats, String stat, String command) throws IOException {
		return addScaledCommandStat(stats, stat, command, 1);
	}

	String formatLong(long value) {
		return Long.toString(value);
	}

	String formatInt(int value) {
		return Integer.toString(value);
	}

	/**
	 * Uses the default locale, so some locales print a comma as the decimal separator; several
	 * callers swap it for a dot.
	 */
	String formatDouble(double value) {
		return String.format("%.2f", value);
	}

	/**
	 * Three decimals, also in the default locale.
	 */
	String formatFloat(float value) {
		return String.format("%.3f", value);
	}

	/**
	 * Runs the given command line through CommandExecutor and returns its trimmed output with all
	 * CR and LF removed, so "12\n34" becomes "1234".
	 */
	String readFileTrimmed(String fileName) throws IOException {
		String result = CommandExecutor.execute(fileName).trim();
		result = result.replace("\n", "");
		result = result.replace("\r", "");
		return result;
	}

	/**
	 * Returns the live group map itself, so it reflects every collection made on this instance.
	 */
	public Map<String, Map<String, Object>> getStats() {
		return statsByGroup;
	}
}
