/*
 * Holds the string keys, section headers, key groups and shell commands that the stats providers
 * share. Most members are compile-time string constants, but several are computed when the class
 * loads: the version number from Config, the native resource key list from ResourceType, the
 * process id, and the commands built from Settings port ranges and that id. These values stay
 * fixed for the life of the class, so later setting changes do not reach them. Static initializers
 * run in textual order, and the commands that use the process id depend on that.
 */
package com.norvanix.server.http.stats;

import com.norvanix.media.ResourceType;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.SoftphoneCallState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stat keys, section headers, key groups and shell commands used by the stats providers
 */
public class StatKeys {
    /**
     * Used only by the process id initializer below, to log when the id cannot be read.
     */
    private final static Logger LOG = LoggerFactory.getLogger("StatController");
    /**
     * Separators and fragments for building keys and text output; DOT and PLURAL_SUFFIX form the
     * native resource keys below, and X_SEPARATOR joins pool dimensions.
     */
    final static String NEWLINE = "\n";
    final static String CARRIAGE_RETURN = "\r";
    final static String SLASH = "/";
    final static String SPACE = " ";
    final static String COMMA = ",";
    final static String DOT = ".";
    final static String EMPTY = "";
    final static String EQUALS = "=";
    final static String PLURAL_SUFFIX = "s";
    final static String X_SEPARATOR = "x";
    /**
     * Section titles for the text report, one per stats group; changing one changes what every
     * reader of that report sees.
     */
    final static String NATIVE_RESOURCES_HEADER = "-----Native Resources-----";
    final static String STREAM_STATS_HEADER = "-----Stream Stats-----";
    final static String CONNECTION_STATS_HEADER = "-----Connection Stats-----";
    final static String PORT_STATS_HEADER = "-----Port Stats-----";
    final static String CORE_STATS_HEADER = "-----Core Stats-----";
    final static String SYSTEM_STATS_HEADER = "-----System Stats-----";
    final static String CALL_STATS_HEADER = "-----Call Stats-----";
    final static String SIP_STATS_HEADER = "-----Sip Stats-----";
    final static String RECORDING_STATS_HEADER = "-----Recording Stats-----";
    final static String NETWORK_STATS_HEADER = "-----Network Stats (Mbit/s)-----";
    final static String VERSION_INFO_HEADER = "-----Version info-----";
    final static String GC_INFO_HEADER = "-----Gc info-----";
    final static String ERRORS_INFO_HEADER = "-----Errors info-----";
    final static String DEGRADED_STREAMS_HEADER = "-----Degraded streams-----";
    final static String TRANSCODING_INFO_HEADER = "-----Transcoding info-----";
    final static String CDN_INFO_HEADER = "-----CDN info-----";
    final static String CUSTOM_INFO_HEADER = "-----Custom info-----";

    // General stats
    // Streams
    final static String NATIVE_RESOURCES_KEY = "native_resources";
    /**
     * Stream counters by protocol and direction; the literal values become key names in the
     * output, so changing a value changes the output format.
     */
    final static String STREAMS_WEBRTC_IN = "streams_webrtc_in";
    final static String STREAMS_WEBRTC_OUT = "streams_webrtc_out";
    final static String STREAMS_RTMFP_IN = "streams_rtmfp_in";
    final static String STREAMS_RTMFP_OUT = "streams_rtmfp_out";
    final static String STREAMS_RTMP_IN = "streams_rtmp_in";
    final static String STREAMS_RTMP_OUT = "streams_rtmp_out";
    final static String STREAMS_RTSP_IN = "streams_rtsp_in";
    final static String STREAMS_RTSP_OUT = "streams_rtsp_out";
    final static String STREAMS_RTSP_PUSH_IN = "streams_rtsp_push_in";
    final static String STREAMS_RTSP_PUSH_OUT = "streams_rtsp_push_out";
    final static String STREAMS_WEBSOCKET_OUT = "streams_websocket_out";
    final static String STREAMS_RTMP_CLIENT_OUT = "streams_rtmp_client_out";
    final static String STREAMS_PLAY_RATE = "streams_play_rate";
    final static String STREAMS_STOP_RATE = "streams_stop_rate";
    final static String STREAMS_VIEWERS = "streams_viewers";
    final static String STATS_SIZE = "stats_size";
    final static String STREAMS_HLS = "streams_hls";
    final static String STREAMS_SYNCHRONIZATION = "streams_synchronization";
    // Connections
    final static String CONNECTIONS = "connections";
    final static String CONNECTIONS_RTMFP = "connections_rtmfp";
    final static String CONNECTIONS_WEBSOCKET = "connections_websocket";
    final static String CONNECTIONS_HLS = "connections_hls";
    // Connection stats CDN
    final public static String CDN_CONNECTION_QUALITY = "cdn_connection_quality";
    // Port stats
    final static String PORTS_SIP = "ports_sip";
    final static String PORTS_MEDIA = "ports_media";
    final static String PORTS_MEDIA_FREE = "ports_media_free";
    final static String PORTS_MEDIA_BUSY = "ports_media_busy";
    final static String PORTS_MEDIA_QUARANTINE = "ports_media_quarantine";
    final static String PORTS_WCS_AGENTS_FREE = "ports_wcs_agents_free";
    final static String PORTS_WCS_AGENTS_BUSY = "ports_wcs_agents_busy";
    final static String PORTS_WCS_AGENTS_QUARANTINE = "ports_wcs_agents_quarantine";
    final static String PORTS_RTSP = "ports_rtsp";
    // Core stats
    final static String CORE_THREADS = "core_threads";
    final static String CORE_HEAP_MEMORY_USED = "core_heap_memory_used";
    final static String CORE_RSS_MEMORY = "core_rss_memory";
    final static String CORE_OPEN_FILE_DESCRIPTORS = "core_open_file_descriptors";
    final static String CORE_CPU_USAGE = "core_cpu_usage";
    final static String CORE_GC = "core_gc";
    final static String CORE_GC_MANAGER = "core_gc_manager";
    final static String CORE_JAVA_THREADS = "core_java_threads";
    final static String CORE_JAVA_THREADS_BLOCKED = "core_java_threads_blocked";
    final static String CORE_JAVA_COMMITTED_MEMORY = "core_java_committedMemory";
    final static String CORE_JAVA_FREE_PHYSICAL_MEMORY_SIZE = "core_java_freePhysicalMemorySize";
    final static String CORE_JAVA_NIO_MEMORY_USED = "core_java_nio_memory_used";
    final static String CORE_JAVA_NIO_MEMORY_CAPACITY = "core_java_nio_memory_capacity";
    final static String CORE_JAVA_NIO_MEMORY_BUFFER_COUNT = "core_java_nio_memory_buffer_count";
    final static String CORE_JAVA_ARCH = "core_java_arch";
    final static String CORE_JAVA_AVAILABLE_PROCESSORS = "core_java_availableProcessors";
    final static String CORE_JAVA_FREE_SWAP_SPACE_SIZE = "core_java_freeSwapSpaceSize";
    final static String CORE_JAVA_MAX_FILE_DESCRIPTOR_COUNT = "core_java_maxFileDescriptorCount";
    final static String CORE_JAVA_OPEN_FILE_DESCRIPTORS = "core_java_open_file_descriptors";
    final static String CORE_JAVA_CPU_USAGE = "core_java_cpu_usage";
    final static String CORE_JAVA_TOTAL_PHYSICAL_MEMORY_SIZE = "core_java_totalPhysicalMemorySize";
    final static String CORE_JAVA_TOTAL_SWAP_SPACE_SIZE = "core_java_totalSwapSpaceSize";
    final static String CORE_JAVA_UPTIME = "core_java_uptime";
    final static String CORE_JAVA_VERSION = "core_java_version";
    // GC stats
    final static String GC_LAST_PAUSE_MS = "gc_last_pause_ms";
    final static String GC_LAST_DURATION_MS = "gc_last_duration_ms";
    final static String GC_LAST_HEAP_BEFORE_MB = "gc_last_heap_before_mb";
    final static String GC_LAST_HEAP_AFTER_MB = "gc_last_heap_after_mb";
    // System stats
    final static String SYSTEM_JAVA_CPU_USAGE = "system_java_cpu_usage";
    final static String SYSTEM_JAVA_LOAD_AVERAGE = "system_java_load_average";
    final static String SYSTEM_UPTIME = "system_uptime";
    final static String SYSTEM_MEMORY_TOTAL = "system_memory_total";
    final static String SYSTEM_MEMORY_FREE = "system_memory_free";
    final static String SYSTEM_CPU_USAGE = "system_cpu_usage";
    // Call stats
    final static String SIP_CALLS = "sip_calls";
    final static String SIP_CALLS_ESTABLISHED = "sip_calls_established";
    final static String SIP_CALLS_IN = "sip_calls_in";
    final static String SIP_CALLS_OUT = "sip_calls_out";
    final static String SIP_CALLS_STATE = "sip_calls_state";
    final static String SIP_PROCESSED_CALLS = "sip_processed_calls";
    final static String SIP_CALLS_PER_SECOND = "sip_calls_per_second";
    final static String SIP_REGISTERED = "sip_registered";
    // Recording stats
    final static String RECORDING_SESSIONS = "recording_sessions";
    // Network stats
    final static String GLOBAL_BANDWIDTH_IN = "global_bandwidth_in";
    final static String GLOBAL_BANDWIDTH_OUT = "global_bandwidth_out";
    // Version info stats
    final static String WCS_VERSION = "wcs_version";
    /**
     * Not a key but the server version itself, read from Config when the class is initialized.
     */
    final static String WCS_VERSION_NUMBER = Config.getInstance().getVersion();
    final static String WCS_CLIENT_VERSION = "wcs_client_version";
    // Errors info stats
    final static String WCS_ERRORS = "wcs_errors";
    // Cdn stats
    final static String CDN_VERSION = "cdn_version";
    final static String CDN_ROLE = "cdn_role";
    final static String CDN_GROUP = "cdn_group";
    // Degraded streams
    final public static String DEGRADED_STREAMS_PERCENT = "degraded_streams_percent";
    /**
     * Public, like the few other public keys here, so code outside this package can use it;
     * renaming it breaks those callers.
     */
    final public static String DEGRADED_STREAMS = "degraded_streams";
    // Transcoding
    final static String TRANSCODING_VIDEO_DECODING_RESOLUTIONS = "transcoding_video_decoding_resolutions";
    final static String TRANSCODING_VIDEO_DECODING_AVERAGE_TIME = "transcoding_video_decoding_average_time";
    final static String TRANSCODING_VIDEO_DECODING_MAX_TIME = "transcoding_video_decoding_max_time";
    final static String TRANSCODING_VIDEO_DECODING_AVERAGE_QUEUE_SIZE = "transcoding_video_decoding_average_queue_size";
    final static String TRANSCODING_VIDEO_DECODING_MAX_QUEUE_SIZE = "transcoding_video_decoding_max_queue_size";
    final public static String TRANSCODING_VIDEO_DECODING_LOAD = "transcoding_video_decoding_load";
    final static String TRANSCODING_VIDEO_ENCODING_RESOLUTIONS = "transcoding_video_encoding_resolutions";
    final static String TRANSCODING_VIDEO_ENCODING_AVERAGE_TIME = "transcoding_video_encoding_average_time";
    final static String TRANSCODING_VIDEO_ENCODING_MAX_TIME = "transcoding_video_encoding_max_time";
    final static String TRANSCODING_VIDEO_ENCODING_AVERAGE_QUEUE_SIZE = "transcoding_video_encoding_average_queue_size";
    final static String TRANSCODING_VIDEO_ENCODING_MAX_QUEUE_SIZE = "transcoding_video_encoding_max_queue_size";
    final public static String TRANSCODING_VIDEO_ENCODING_LOAD = "transcoding_video_encoding_load";
    final static String TRANSCODING_VIDEO_FULL_INFO = "transcoding_video_full_info";
    // Buffer output and decoder buffer pool
    final static String BUFFER_OUTPUT_INFO = "buffer_output_info";
    /**
     * Keys inside each buffer output entry; JsonStatProvider uses them per subscriber and per
     * stream.
     */
    final static String BUFFER_OUTPUT_AUDIO = "buffer_output_audio";
    final static String BUFFER_OUTPUT_VIDEO = "buffer_output_video";
    final static String BUFFER_OUTPUT_AUDIO_AVERAGE = "buffer_output_audio_average";
    final static String BUFFER_OUTPUT_VIDEO_AVERAGE = "buffer_output_video_average";
    final static String DECODER_BUFFER_POOL_INFO = "decoder_buffer_pool_info";
    final static String DECODER_BUFFER_POOL_INFO_POOLS = "decoder_buffer_pool_info_pools";
    final static String DECODER_BUFFER_POOL_WIDTH = "decoder_buffer_pool_width";
    final static String DECODER_BUFFER_POOL_HEIGHT = "decoder_buffer_pool_height";
    final static String DECODER_BUFFER_POOL_ALLOCATED = "decoder_buffer_pool_allocated";
    final static String DECODER_BUFFER_POOL_LEASED = "decoder_buffer_pool_leased";
    final static String DECODER_BUFFER_POOL_SIZE_BYTES = "decoder_buffer_pool_size_bytes";
    final static String DECODER_BUFFER_POOL_TOTAL_SIZE_BYTES = "decoder_buffer_pool_total_size_bytes";

    // Additional stats
    final static String CONNECTIONS_STATS = "connections_stats";
    /**
     * Group names that serve as top-level keys in statsByGroup; JsonStatProvider stores its maps
     * under BUFFER_OUTPUT_STATS and DECODER_BUFFER_POOL_STATS.
     */
    final static String STREAMS_STATS = "streams_stats";
    final static String PORT_STATS = "port_stats";
    final static String CALL_STATS = "call_stats";
    final static String SIP_STATS = "sip_stats";
    final static String RECORDING_STATS = "recording_stats";
    final static String NETWORK_STATS = "network_stats";
    final static String VERSION_STATS = "version_stats";
    final static String GC_STATS = "gc_stats";
    final static String ERRORS_INFO = "errors_info";
    final static String DEGRADED_STREAMS_STATS = "degraded_streams_stats";
    final static String SYSTEM_STATS = "system_stats";
    final static String CORE_STATS = "core_stats";
    final static String TRANSCODING_STATS = "transcoding_stats";
    final static String CDN_STATS = "cdn_stats";
    final static String PUBLISH_STREAMS = "publish_streams";
    final static String BUFFER_OUTPUT_STATS = "buffer_output_stats";
    final static String DECODER_BUFFER_POOL_STATS = "decoder_buffer_pool_stats";
    /**
     * Has the same value as NATIVE_RESOURCES_KEY, so the group name and the first key of its group
     * are the same string.
     */
    final static String NATIVE_RESOURCES_STATS = "native_resources";
    final static String CUSTOM_STATS = "custom_stats";

    // Additional core stats keys
    final static String[] CORE_KEYS = {CORE_THREADS, CORE_HEAP_MEMORY_USED, CORE_RSS_MEMORY, CORE_OPEN_FILE_DESCRIPTORS, CORE_CPU_USAGE, CORE_GC, CORE_GC_MANAGER};
    /**
     * Key arrays list the stats that make up a group; JsonStatProvider passes such arrays to
     * isGroupEnabled before gathering a group.
     */
    final static String[] CORE_JAVA_KEYS = {CORE_JAVA_THREADS, CORE_JAVA_THREADS_BLOCKED,
            CORE_JAVA_COMMITTED_MEMORY, CORE_JAVA_FREE_PHYSICAL_MEMORY_SIZE,
            CORE_JAVA_ARCH, CORE_JAVA_AVAILABLE_PROCESSORS, CORE_JAVA_FREE_SWAP_SPACE_SIZE, CORE_JAVA_MAX_FILE_DESCRIPTOR_COUNT,
            CORE_JAVA_OPEN_FILE_DESCRIPTORS, CORE_JAVA_CPU_USAGE,
            CORE_JAVA_TOTAL_PHYSICAL_MEMORY_SIZE, CORE_JAVA_TOTAL_SWAP_SPACE_SIZE,
            CORE_JAVA_UPTIME, CORE_JAVA_VERSION,
            CORE_JAVA_NIO_MEMORY_USED, CORE_JAVA_NIO_MEMORY_CAPACITY, CORE_JAVA_NIO_MEMORY_BUFFER_COUNT};
    final static String[] GLOBAL_BANDWIDTH_KEYS = {GLOBAL_BANDWIDTH_IN, GLOBAL_BANDWIDTH_OUT};
    final static String[] WCS_VERSION_KEYS = {WCS_VERSION, WCS_CLIENT_VERSION};
    /**
     * Matches the four fields of a GC snapshot: pause and duration in ms, heap before and after in
     * MB.
     */
    final static String[] GC_LAST_KEYS = {GC_LAST_PAUSE_MS, GC_LAST_DURATION_MS, GC_LAST_HEAP_BEFORE_MB, GC_LAST_HEAP_AFTER_MB};

    // Common groups stat keys
    final static String[] DEGRADED_STREAMS_KEYS = {DEGRADED_STREAMS, DEGRADED_STREAMS_PERCENT};
    final static String[] PORT_KEYS = {PORTS_SIP, PORTS_MEDIA,
            PORTS_MEDIA_FREE, PORTS_MEDIA_BUSY, PORTS_MEDIA_QUARANTINE,
            PORTS_WCS_AGENTS_FREE, PORTS_WCS_AGENTS_BUSY, PORTS_WCS_AGENTS_QUARANTINE,
            PORTS_RTSP
    };
    final static String[] SYSTEM_KEYS = {SYSTEM_UPTIME, SYSTEM_MEMORY_TOTAL, SYSTEM_MEMORY_FREE, SYSTEM_CPU_USAGE, SYSTEM_JAVA_CPU_USAGE, SYSTEM_JAVA_LOAD_AVERAGE};
    final static String[] STREAM_KEYS = {STREAMS_WEBRTC_IN, STREAMS_WEBRTC_OUT, STREAMS_RTMFP_IN, STREAMS_RTMFP_OUT,
            STREAMS_RTMP_IN, STREAMS_RTMP_OUT, STREAMS_VIEWERS, STREAMS_WEBSOCKET_OUT, STREAMS_SYNCHRONIZATION, STREAMS_HLS, STATS_SIZE,
            STREAMS_RTSP_IN, STREAMS_RTSP_OUT,
            STREAMS_RTMP_CLIENT_OUT, STREAMS_PLAY_RATE, STREAMS_STOP_RATE};
    final static String[] CONNECTION_KEYS = {CONNECTIONS, CONNECTIONS_RTMFP, CONNECTIONS_WEBSOCKET, CONNECTIONS_HLS};
    final static String[] SIP_KEYS = {SIP_CALLS, SIP_CALLS_ESTABLISHED, SIP_CALLS_IN, SIP_CALLS_OUT, SIP_CALLS_STATE,
            SIP_PROCESSED_CALLS};
    /**
     * The same as SIP_KEYS plus SIP_CALLS_PER_SECOND at the end.
     */
    final static String[] CALL_KEYS = {SIP_CALLS, SIP_CALLS_ESTABLISHED, SIP_CALLS_IN, SIP_CALLS_OUT, SIP_CALLS_STATE,
            SIP_PROCESSED_CALLS, SIP_CALLS_PER_SECOND};
    final static String[] TRANSCODING_KEYS = {
            TRANSCODING_VIDEO_DECODING_RESOLUTIONS,
            TRANSCODING_VIDEO_DECODING_AVERAGE_TIME,
            TRANSCODING_VIDEO_DECODING_MAX_TIME,
            TRANSCODING_VIDEO_DECODING_AVERAGE_QUEUE_SIZE,
            TRANSCODING_VIDEO_DECODING_MAX_QUEUE_SIZE,
            TRANSCODING_VIDEO_ENCODING_RESOLUTIONS,
            TRANSCODING_VIDEO_ENCODING_AVERAGE_TIME,
            TRANSCODING_VIDEO_ENCODING_MAX_TIME,
            TRANSCODING_VIDEO_ENCODING_AVERAGE_QUEUE_SIZE,
            TRANSCODING_VIDEO_ENCODING_MAX_QUEUE_SIZE,
            TRANSCODING_VIDEO_FULL_INFO,
            TRANSCODING_VIDEO_DECODING_LOAD,
            TRANSCODING_VIDEO_ENCODING_LOAD
    };
    final static String[] CDN_KEYS = {CDN_VERSION, CDN_GROUP, CDN_ROLE};
    /**
     * Single-key groups; these arrays are what JsonStatProvider checks before collecting buffer
     * output or decoder pool stats.
     */
    final static String[] BUFFER_OUTPUT_KEYS = {BUFFER_OUTPUT_INFO};
    final static String[] DECODER_BUFFER_POOL_KEYS = {DECODER_BUFFER_POOL_INFO};
    /**
     * Filled in the static block below, because its length depends on how many ResourceType
     * constants exist.
     */
    final static String[] NATIVE_RESOURCE_KEYS;

    static {
        List<String> resourceKeys = new ArrayList<String>();
        // The bare base key comes first, ahead of the keys for each type.
        resourceKeys.add(NATIVE_RESOURCES_KEY);
        for (ResourceType resource : ResourceType.values()) {
            // One key per resource type: the base key, a dot, the lowercased type name and an s; a
            // constant whose toString is ABC gives native_resources.abcs.
            resourceKeys.add(NATIVE_RESOURCES_KEY + StatKeys.DOT + resource.toString().toLowerCase() + StatKeys.PLURAL_SUFFIX);
        }
        // Turned into an array so this group has the same form as the other key arrays.
        NATIVE_RESOURCE_KEYS = resourceKeys.toArray(new String[0]);
    }

    final static int ONE = 1;
    final static int TWO = 2;
    /**
     * Bytes per kilobyte, for unit conversions in the stats code.
     */
    final static int KILOBYTE = 1024;
    /**
     * Server process id, inserted into the shell commands below that target the process.
     */
    final static Integer PROCESS_ID;

    static {
        // The value kept when the lookup fails is 0.
        Integer processId = Integer.valueOf("0");
        try {
            processId = Server.getProccessId();
        } catch (IOException e) {
            // The failure is logged rather than thrown, so class loading still succeeds; the
            // commands below then name process 0.
            LOG.error("Failed to get server process id, some stats will be unavailable", e);
        }
        // Assigned once, after the try, because a final static field must be set exactly once.
        PROCESS_ID = processId;
    }

    // Shell commands
    final static String SIP_PORTS_COMMAND = "netstat -antpul | grep java | awk '{print $4}' | awk -F':' -v portfrom=" +
            Settings.PORT_FROM.getValue() + " -v portto=" + Settings.PORT_TO.getValue() + " '$2 >= portfrom && $2 <= portto {print $2}' | wc -l";
    final static String MEDIA_PORTS_COMMAND = "netstat -antpul | grep java | grep udp | awk '{print $4}' | awk -F':' -v portfrom=" +
            Settings.MEDIA_PORT_FROM.getValue() + " -v portto=" + Settings.MEDIA_PORT_TO.getValue() +
            " '$2 >= portfrom && $2 <= portto {print $2}' | wc -l";
    /**
     * The same count for TCP sockets in the RTSP port range.
     */
    final static String RTSP_PORTS_COMMAND = "netstat -antpul | grep java | grep tcp | awk '{print $4}' | awk -F':' -v portfrom=" +
            Settings.RTSP_PORT_FROM.getValue() + " -v portto=" + Settings.RTSP_PORT_TO.getValue() +
            " '$2 >= portfrom && $2 <= portto {print $2}' | wc -l";
    /**
     * Reads the Threads count of the server process from its /proc status file.
     */
    final static String THREADS_COMMAND = "cat /proc/" + PROCESS_ID + "/status | grep Threads | awk '{print $2}'";
    /**
     * Both jmap commands print the third field of the histogram Total line; this one calls jmap by
     * absolute path, while the next looks it up on PATH.
     */
    final static String JMAP_HISTO_COMMAND = "/usr/java/default/bin/jmap -histo " + PROCESS_ID + " | grep 'Total' | awk '{print $3}'";
    final static String JMAP_HISTO_TOTAL_COMMAND = "jmap -histo " + PROCESS_ID + " | grep 'Total' | awk '{print $3}'";
    /**
     * Prints the fourth field of the total line from pmap -x for the server process.
     */
    final static String PMAP_COMMAND = "pmap -x " + PROCESS_ID + " | grep total | awk '{print $4}'";
    /**
     * Counts lsof lines for the process, dropping any that contain mem.
     */
    final static String LSOF_COMMAND = "lsof -a -p " + PROCESS_ID + " | grep -v mem | wc -l";
    /**
     * tail keeps only the value line and drops the %CPU header that ps prints.
     */
    final static String PS_CPU_COMMAND = "ps -p " + PROCESS_ID + " -o pcpu | tail -n 1";

    /**
     * The last line of each GC log, whose path is resolved against the config path when the class
     * loads.
     */
    final static String GC_CORE_LOG_COMMAND = "tail -1 " + com.norvanix.sdk.config.Config.getFullPath("logs/gc-core.log");
    final static String GC_MANAGER_LOG_COMMAND = "tail -1 " + com.norvanix.sdk.config.Config.getFullPath("logs/gc-manager.log");
    /**
     * Takes the uptime text from the batch header of top, between up and the first comma followed
     * by two spaces.
     */
    final static String TOP_UPTIME_COMMAND = "top -n 1 -b | grep ' up ' | awk -F',  ' '{print $1}' | awk -F'up' '{print $2}'";
    /**
     * Both memory commands print the value field from /proc/meminfo, which the kernel gives in kB.
     */
    final static String MEM_TOTAL_COMMAND = "cat /proc/meminfo | grep MemTotal | awk '{print $2}'";
    final static String MEM_FREE_COMMAND = "cat /proc/meminfo | grep MemFree | awk '{print $2}'";
    /**
     * Prints the second field of the Cpu(s) line from one batch run of top, splitting on a comma
     * followed by two spaces.
     */
    final static String TOP_CPU_COMMAND = "top -n 1 -b | grep 'Cpu(s)' | awk -F',  ' '{print $2}'";

    // Formats
    final static String FORMAT_JSON = "json";
    /**
     * Format values matched against the format list of a request in StatProviderFactory, where
     * json is checked first.
     */
    final public static String FORMAT_PROMETHEUS = "prometheus";

    final static String PARAMS_KEY = "params";
    final static String PARAM_KEY = "param";
    final static String GROUPS_KEY = "groups";

    // Query
    final static String NATIVE_RESOURCES_PARAM = NATIVE_RESOURCES_KEY + EQUALS;

    /**
     * Nested keys in buffer output entries: the maps for each subscriber go under subscribers, and
     * the third queue value goes under overflows.
     */
    final static String SUBSCRIBERS_KEY = "subscribers";
    final static String OVERFLOWS_KEY = "overflows";
    final static String DIRECT_MODE = "direct";

    /**
     * Column heading for the listing of call ids and states.
     */
    final static String CALL_ID_STATE_COLUMNS = "Call-ID, State";

    /**
     * Call state labels are the lowercased string forms of SoftphoneCallState constants, computed
     * when the class loads.
     */
    final static String CALL_STATE_ESTABLISHED = SoftphoneCallState.ESTABLISHED.toString().toLowerCase();
    final static String CALL_STATE_TRYING = SoftphoneCallState.TRYING.toString().toLowerCase();
    final static String CALL_STATE_RINGING = SoftphoneCallState.RINGING.toString().toLowerCase();
    final static String CALL_STATE_RING = SoftphoneCallState.RING.toString().toLowerCase();
    final static String CALL_STATE_RING_MEDIA = SoftphoneCallState.RING_MEDIA.toString().toLowerCase();
    final static String CALL_STATE_HOLD = SoftphoneCallState.HOLD.toString().toLowerCase();
    final static String CALL_STATE_BUSY = SoftphoneCallState.BUSY.toString().toLowerCase();
    final static String CALL_STATE_FINISH = SoftphoneCallState.FINISH.toString().toLowerCase();
    final static String CALL_STATE_SESSION_PROGRESS = SoftphoneCallState.SESSION_PROGRESS.toString().toLowerCase();
    final static String CALL_STATE_PENDING = SoftphoneCallState.PENDING.toString().toLowerCase();
    final static String CALL_STATE_FAILED = SoftphoneCallState.FAILED.toString().toLowerCase();
}
