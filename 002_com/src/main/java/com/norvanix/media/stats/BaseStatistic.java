/*
 * Base for per-session metric sources that encode binary frames into a private 1000-byte buffer
 * and hand them to the StatSamplerThread singleton. Each frame starts with a 2-byte total length,
 * an 8-byte resource sequence, an 8-byte timestamp and a 1-byte metric type, which make up the 19
 * bytes of HEADER_SIZE, followed by the payload. applyConfig sets a rate for each metric, and the
 * write helpers use that rate to thin out samples. Subclasses implement collectMetrics to fill
 * writeBuffer and then call sendPingFrame. isMetricsChanged starts true and becomes true again
 * when the sampler's connection time changes, which signals that the description should be resent
 * through sendMetricDescription.
 */
package com.norvanix.media.stats;

import com.norvanix.oam.protocol.dto.ProfileRuleDto;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.oam.protocol.resource.MetricResource;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseStatistic implements SessionIdProvider {
    protected final long pingInterval = Settings.WCSOAM_PING_INTERVAL.getValue();
    protected final boolean pingEnabled = Settings.WCSOAM_PING_ENABLED.getValue();

    static final Logger LOG = LoggerFactory.getLogger("BaseStatistic");
    public final static int HEADER_SIZE = 19;

    private final EnumSet<MetricType> metricTypes;
    /**
     * Backing array for writeBuffer; sendPingFrame passes this array with the buffer's limit, so a
     * frame longer than 1000 bytes fails with BufferOverflowException while it is being written.
     */
    private byte[] buffer = new byte[1000];
    protected ByteBuffer writeBuffer = ByteBuffer.wrap(buffer);
    final MetricResource resource;
    private byte[] serializedResource = null;
    /**
     * Holds the last value returned by sendRaw, which is the sampler's connection time; it is -1
     * until the first send.
     */
    private long lastResponse = -1;
    private boolean metricsChanged = true;
    private String streamName;
    private String sessionId;
    /**
     * Both arrays are indexed by MetricType ordinal: configuredRates holds the rate from
     * applyConfig, where 0 disables the metric, and sendCounters counts the samples skipped for
     * each metric.
     */
    protected int[] configuredRates = new int[MetricType.getMax()+1];
    protected int[] sendCounters = new int[MetricType.getMax()+1];
    /**
     * Set by applyConfig; true when at least one metric this statistic can produce has a nonzero
     * rate.
     */
    boolean active = false;
    /**
     * Built once in the constructor, so its timestamp is the construction time, not the send time.
     */
    private final byte[] keepAlivePacket;
    protected long lastSendTime = System.currentTimeMillis();

    protected boolean isMetricsChanged() {
        return metricsChanged;
    }

    protected abstract void collectMetrics();

    /**
     * Sends the prebuilt 19-byte keep-alive frame, which has no payload; lastSendTime moves only
     * when sendRaw does not return -1.
     */
    protected void sendKeepAlive(){
        if(LOG.isDebugEnabled())LOG.debug("Send ping from metric resource: "+resource.seq+" mediaSessionId: "+resource.id+" name: "+resource.clazz);
        long res = StatSamplerThread.getInstance().sendRaw(keepAlivePacket, keepAlivePacket.length);
        if(res!=-1L){
            lastSendTime = System.currentTimeMillis();
        }
    }

    /**
     * The session id doubles as the resource id, and the sequence is taken once, so every frame
     * from this instance carries it; keepAlivePacket must be built last because it reads
     * resource.seq.
     */
    BaseStatistic(String name, String streamName, EnumSet<MetricType> metricTypes) {
        this.metricTypes = metricTypes;
        this.sessionId = name;
        this.streamName = streamName;
        this.resource = new MetricResource();
        this.resource.clazz = this.getClass().getName();
        this.resource.id = name;
        this.resource.seq = MetricResource.getNextSeq();
        this.keepAlivePacket = buildKeepAlive();
    }

    private byte[] buildKeepAlive(){
        ByteBuffer keepAlive = ByteBuffer.allocate(100);
        keepAlive.putShort((short)0);
        keepAlive.putLong(resource.seq);
        keepAlive.putLong(System.currentTimeMillis());
        keepAlive.put((byte)MetricType.KEEP_ALIVE.ordinal());
        // After flip the limit equals the bytes written, 19 here, and that value is then patched
        // into the leading length field.
        keepAlive.flip();
        keepAlive.putShort(0, (short)keepAlive.limit());
        byte[] out = new byte[keepAlive.limit()];
        keepAlive.get(out);
        return out;
    }

    /**
     * Sends writeBuffer's content from index 0 up to its limit, so callers must have flipped it
     * first. When the returned connection time differs from the previous one, the connection was
     * renewed and metricsChanged is raised.
     */
    void sendPingFrame() {
        long result = StatSamplerThread.getInstance().sendRaw(buffer, writeBuffer.limit());
        if(result!=-1L){
            lastSendTime = System.currentTimeMillis();
            metricsChanged = (lastResponse != result);
            lastResponse = result;
        }
    }

    /**
     * Serializes the resource once and caches the bytes; if serialization fails, nothing is sent
     * and the next call tries again.
     */
    void sendMetricDescription() {
        if(serializedResource==null){
            try {
                serializedResource = resource.serialize();
            } catch (IOException e) {
                LOG.error("Failed to serialize metric resource", e);
                return;
            }
        }
        if(serializedResource==null){
            return;
        }
        writeBuffer.clear();
        writeBuffer.putShort((short)0);
        writeBuffer.putLong(resource.seq);
        writeBuffer.putLong(System.currentTimeMillis());
        writeBuffer.put((byte)MetricType.METRIC_RESOURCE.ordinal());
        writeBuffer.put(serializedResource);
        writeBuffer.flip();
        // The length field covers the whole frame, header included: a 40-byte serialized resource
        // gives 59.
        writeBuffer.putShort(0, (short)writeBuffer.limit());
        if(LOG.isDebugEnabled())LOG.debug("Send metric description id: "+resource.seq+" mediaSessionId: "+resource.id+" name: "+resource.clazz);
        sendPingFrame();
        // Cleared after the send, so only a later change of connection time, seen in
        // sendPingFrame, raises it again.
        metricsChanged = false;
    }

    public abstract Map<String, Number> getMetricValues();

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setSessionId(String name) {
        this.sessionId = name;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    /**
     * Replaces the whole configuration: rates and counters are zeroed first, so any metric missing
     * from the map becomes disabled. Keys are stored by ordinal, while active considers only this
     * instance's own metric types.
     */
    public void applyConfig(Map<MetricType, AtomicInteger> metrics) {
        Arrays.fill(configuredRates, 0);
        Arrays.fill(sendCounters, 0);
        if(LOG.isDebugEnabled())LOG.debug("Apply config for "+this.getClass().getName()+", mediaSessionId: "+sessionId+" streamName: "+streamName+" config: "+metrics);
        metrics.keySet().forEach(metricType -> configuredRates[metricType.ordinal()]=metrics.get(metricType).get());
        if(LOG.isDebugEnabled())LOG.debug(metrics.keySet().stream().map(MetricType::name).reduce((x,y)->x+", "+y).orElse(""));
        active = hasActiveMetrics();
    }

    private boolean hasActiveMetrics() {
        for (MetricType metric : metricTypes) {
            if(configuredRates[metric.ordinal()]!=0){
                return true;
            }
        }
        return false;
    }

    /**
     * Each write helper puts the one-byte type tag and then the value only when tryWriteType lets
     * it through. It returns 1 or 0 so callers can count the metrics written.
     */
    int writeShortMetric(MetricType type, short value) {
        int res = tryWriteType(type.ordinal());
        if(res>0) {
            this.writeBuffer.putShort(value);
        }
        return res;
    }

    int writeIntMetric(MetricType type, int value) {
        int res = tryWriteType(type.ordinal());
        if(res>0) {
            this.writeBuffer.putInt(value);
        }
        return res;
    }

    int writeLongMetric(MetricType type, long value) {
        int res = tryWriteType(type.ordinal());
        if(res>0) {
            this.writeBuffer.putLong(value);
        }
        return res;
    }

    /**
     * Writes metric tag to buffer if metric matches config
     * @param value ordinal of metric type
     * @return 1 - if metric enabled by config and written to buffer, 0 - otherwise
     */
    private int tryWriteType(int value) {
        // With rate N the counter must reach N first, so the metric is written on every (N+1)th
        // call: for N = 2, calls 1 and 2 only count, and call 3 writes and resets the counter.
        if(configuredRates[value]>0){
            if(configuredRates[value]<=sendCounters[value]){
                this.writeBuffer.put((byte) value);
                sendCounters[value] = 0;
                return 1;
            }
            else {
                sendCounters[value]++;
            }
        }
        return 0;
    }

    /**
     * STREAM_NAME_MATCH treats the rule value as a regular expression that must match the whole
     * stream name, while SESSION_ID needs exact equality. A missing type, value or name, or any
     * other rule type, gives false.
     */
    public boolean matchesRule(ProfileRuleDto rule){
        if (rule.getType() == null) return false;
        String strValue = rule.getValue();
        if (strValue != null) {
            switch (rule.getType()) {
                case STREAM_NAME_MATCH: {
                    String streamName = getStreamName();
                    return streamName != null && streamName.matches(strValue);
                }
                case SESSION_ID:
                    String sessionId = getSessionId();
                    return sessionId != null && sessionId.equals(strValue);
            }
        }
        return false;
    }
}
