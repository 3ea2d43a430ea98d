/*
 * Process-wide sender that ships statistics frames to the OAM collector over one TCP connection.
 * Producers append framed packets to a RingBuffer: BaseStatistic instances do so through sendRaw,
 * and stream publishers through publishStreamResource. The run loop drains that buffer into a
 * non-blocking SocketChannel and consumes only the bytes the socket accepted. On every connect the
 * loop queues a header resource and the info of each current stream, then records a new connection
 * time, which sendRaw returns so that statistics can detect reconnects. Stored profiles decide
 * which metrics each registered statistic sends and how often; when statistics are disabled the
 * thread is never started, and addStatistics, removeStatistics, sendRaw and publishStreamResource
 * do nothing.
 */
package com.norvanix.media.stats;

import com.norvanix.oam.protocol.dto.ProfileDto;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.oam.protocol.resource.HeaderResource;
import com.norvanix.oam.protocol.resource.StreamResource;
import com.norvanix.persistence.StorageConfiguration;
import com.norvanix.persistence.service.UserService;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.NodeStatusContext;
import com.norvanix.server.Server;
import com.norvanix.server.commons.model.User;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.license.activation.ActivationData;
import com.norvanix.server.license.manager.LicenseManager;
import com.norvanix.server.license.manager.exception.NoValidLicenseFound;
import com.norvanix.media.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatSamplerThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger("CommonStatSamplerThread");
    private static final StorageConfiguration storageConfiguration;
    /**
     * Shared keep-alive frame, filled by the constructor: a 2-byte length of 18 and two zero
     * longs, with no type byte.
     */
    private static final ByteBuffer keepAliveBuffer = ByteBuffer.allocate(18);
    private static final boolean statsEnabled;

    static {
        // Storage configuration is required; if it cannot be obtained, the process exits with
        // status 1 while this class initializes.
        StorageConfiguration sc = null;
        try {
            sc = StorageConfiguration.getInstance();
        } catch (IllegalStateException e) {
            LOG.error("Could not initialize statistics collection thread", e);
            System.exit(1);
        }
        storageConfiguration = sc;
        statsEnabled=Settings.STATS.getValue();
    }

    /**
     * Backed by a ConcurrentHashMap, so removeStatistics can run without the lock while
     * updateProfiles iterates over the set.
     */
    private final Set<BaseStatistic> statistics = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Both settings are given in kilobytes.
     */
    private final RingBuffer buffer = new RingBuffer(Settings.WCSOAM_BUFFER_SIZE.getValue() * 1024, Settings.WCSOAM_CHUNK_SIZE.getValue() * 1024);
    private final String nodeId;
    private final HeaderResource headerResource;
    /**
     * Serializes profile updates and statistic registration, so each statistic gets its rates from
     * one consistent profile list.
     */
    private final Object lock = new Object();
    private volatile boolean running = true;
    private volatile boolean connected = false;
    /**
     * Returned by every sendRaw call and renewed on each successful connect; statistics compare it
     * between sends to notice a reconnect.
     */
    private long connectedAt = System.currentTimeMillis();
    /**
     * Time of the last write that moved bytes; it drives both the idle keep-alive and the
     * dead-connection timeout.
     */
    private long lastActivity = System.currentTimeMillis();
    private long lastLogTime = System.currentTimeMillis();
    /**
     * Counts writes the ring buffer refused; it is reset each time the debug state line is logged.
     */
    private volatile long failedSends = 0;
    private final String hostname;

    private static StatSamplerThread instance;

    /**
     * Lazily builds the singleton, using the activation's hardware id as the node id. Any failure,
     * including a missing activation, becomes an IllegalStateException and leaves instance null,
     * so a later call tries again. The thread is started only when statistics are enabled.
     */
    public static synchronized StatSamplerThread getInstance() {
        if (instance != null) {
            return instance;
        }
        String hardwareId;
        try {
            ActivationData activationData = LicenseManager.getInstance().getActivationData();
            if (activationData == null) {
                throw new NoValidLicenseFound("No valid license found: the server is not activated");
            }
            hardwareId = activationData.getHardwareId();
        }
        catch (Exception e) {
            LOG.error("Can not create CommonStatSamplerThread instance: " + e.getMessage(), e);
            throw new IllegalStateException("Can not create CommonStatSamplerThread instance: " + e.getMessage(), e);
        }
        instance = new StatSamplerThread(hardwareId);
        instance.setName("CommonStatSamplerThread");
        if(statsEnabled){
            instance.start();
        }
        return instance;
    }

    /**
     * hostname must be resolved before buildHeaderResource runs, because that method copies it and
     * hashes it into the signature.
     */
    private StatSamplerThread(String nodeId) {
        this.nodeId = nodeId;
        hostname = resolveHostname();
        headerResource = buildHeaderResource();
        // Fills the static keep-alive buffer; the loop sends its whole backing array, so the
        // position left here does not matter.
        keepAliveBuffer.putShort((short) 18);
        keepAliveBuffer.putLong(0L);
        keepAliveBuffer.putLong(0L);
    }

    /**
     * Tries, in order, the configured hostname, the HOSTNAME environment variable, the first line
     * of /etc/hostname and a reverse lookup of the configured IP. A null or empty result moves on
     * to the next source, and if the lookup throws, the IP string itself is used.
     */
    private String resolveHostname() {
        String hostname = Settings.WCSOAM_HOSTNAME.getValue();
        if (hostname == null || hostname.isEmpty()) {
            hostname = System.getenv("HOSTNAME");
        }
        if (hostname == null || hostname.isEmpty()){
            try {
                hostname = Files.lines(Paths.get("/etc/hostname")).findFirst().orElse(null);
            } catch (Exception e) {
                LOG.error("Can not get hostname via /etc/hostname", e);
            }
        }
        if (hostname == null || hostname.isEmpty()){
            try {
                hostname = InetAddress.getByName(Settings.IP.getValue()).getHostName();
                System.out.println("Read from dns ptr "+hostname);
            } catch (Exception e) {
                LOG.error("Can not get hostname via InetAddress.getByName(Settings.IP.getValue())", e);
                hostname = Settings.IP.getValue();
                System.out.println("Read from ip "+hostname);
            }
        }
        return hostname;
    }

    /**
     * Persists the new profiles, then recomputes the rates of every registered statistic under the
     * same lock.
     */
    public void updateProfiles(List<ProfileDto> profiles) {
        synchronized (lock) {
            storageConfiguration.setProfiles(profiles);
            storageConfiguration.save();
            statistics.forEach(this::applyMetricConfig);
        }
    }

    /**
     * Each metric listed by a profile that has a rule matching the statistic gets the smallest
     * positive rate among those profiles. A metric whose matching profiles all have rate 0 stays
     * at 0, which applyConfig treats as disabled. For example, metric X in matching profiles with
     * rates 5 and 2 ends at 2, and a profile that matches through several rules changes nothing
     * further.
     */
    private void applyMetricConfig(BaseStatistic statistic) {
        Map<MetricType, AtomicInteger> metricTypeAtomicIntegerMap = new HashMap<>();
        if(LOG.isDebugEnabled())LOG.debug("Calc new metric config for mediaSessionID: "+statistic.getSessionId()+" name: "+statistic.getStreamName()+ " class: "+statistic.getClass().getName());
        storageConfiguration.getProfiles().forEach(
                profileDto -> profileDto.getRules().stream().filter(statistic::matchesRule).forEach(
                        profileRuleDto -> profileDto.getMetrics().forEach(
                                metricType -> {
                                    if(!metricTypeAtomicIntegerMap.containsKey(metricType)){
                                        metricTypeAtomicIntegerMap.put(metricType, new AtomicInteger(0));
                                    }
                                    if(profileDto.getRate()>0 && (metricTypeAtomicIntegerMap.get(metricType).get()==0 || metricTypeAtomicIntegerMap.get(metricType).get()>profileDto.getRate())){
                                        metricTypeAtomicIntegerMap.get(metricType).set(profileDto.getRate());
                                    }
                                }
                        )
                )
        );
        statistic.applyConfig(metricTypeAtomicIntegerMap);
    }

    /**
     * Each statistic is configured before it joins the set, and both happen under the lock, so a
     * concurrent updateProfiles sees it either not yet added or already configured.
     */
    public void addStatistics(BaseStatistic... statistics) {
        if(statsEnabled) {
            synchronized (lock) {
                for (BaseStatistic statistic : statistics) {
                    applyMetricConfig(statistic);
                    this.statistics.add(statistic);
                    if(LOG.isDebugEnabled())LOG.debug("Add new statistic for mediaSessionID: "+statistic.getSessionId()+" name: "+statistic.getStreamName()+ " class: "+statistic.getClass().getName());
                }
            }
        }
    }

    /**
     * Runs without the lock and relies on the concurrent set.
     */
    public void removeStatistics(BaseStatistic... statistics) {
        if(statsEnabled){
            for (BaseStatistic statistic : statistics) {
                this.statistics.remove(statistic);
            }
        }
    }

    /**
     * Frames are queued only while connected; otherwise they are dropped without being counted. A
     * refused write (-1) is counted in failedSends. The return value is always the current
     * connection time, whatever happened to the frame.
     */
    public long sendRaw(byte[] buffer, int length) {
        if(statsEnabled && connected && this.buffer.write(buffer, length)==-1){
            failedSends++;
        }
        return connectedAt;
    }

    public int getBufferedSize() {
        return buffer.getSize();
    }

    public void publishStreamResource(StreamResource stream) {
        if(statsEnabled){
            writeStreamResource(stream);
        }
    }

    /**
     * Copies the stream's identifying fields into a StreamResource for sending.
     */
    private void sendStreamInfo(Stream stream) {
        StreamResource resource = new StreamResource();
        resource.id = stream.getMediaSessionId();
        resource.name = stream.getName();
        resource.status = stream.getStatus();
        resource.provider = stream.getMediaProvider();
        resource.parent = stream.getParentMediaSessionId();
        resource.mediaType = stream.getMediaType();
        writeStreamResource(resource);
    }

    /**
     * Runs on each connect, so the collector learns every stream already known to SessionManager.
     */
    private void sendAllStreams() {
        List<Stream> streams = SessionManager.getInstance().getStreams();
        streams.forEach(this::sendStreamInfo);
        if(LOG.isDebugEnabled())LOG.debug("Init log connection, send "+streams.size()+" stream info");
    }

    /**
     * Frames a serialized stream resource with the 19-byte header and sequence -1, then writes it
     * straight to the ring buffer without the connected check that sendRaw applies; the write
     * result is only logged.
     */
    private void writeStreamResource(StreamResource stream) {
        try {
            byte[] bytes = stream.serialize();
            byte[] buffer = new byte[bytes.length+19];
            ByteBuffer wrap = ByteBuffer.wrap(buffer);
            wrap.putShort((short)0);
            wrap.putLong(-1L); //stream resource packet does not have seq
            wrap.putLong(System.currentTimeMillis());
            wrap.put((byte) MetricType.STREAM_RESOURCE.ordinal());
            wrap.put(bytes);
            wrap.flip();
            wrap.putShort(0, (short)wrap.limit());
            long ret = this.buffer.write(buffer, wrap.limit());
            if(LOG.isDebugEnabled())LOG.debug("Send StreamResource for mediaSessionId: "+stream.id+" name: "+stream.name+" status: "+stream.status+" result: "+ret);
        } catch (IOException e) {
            LOG.error("Can not serialize StreamResource", e);
        }
    }

    /**
     * Uses the same framing as stream resources, but places the frame with the ring buffer's
     * replace instead of write; run calls this right after each connect, before the stream infos
     * are queued.
     */
    private void writeHeaderResource(HeaderResource stream) {
        try {
            byte[] bytes = stream.serialize();
            byte[] buffer = new byte[bytes.length+19];
            ByteBuffer wrap = ByteBuffer.wrap(buffer);
            wrap.putShort((short)0);
            wrap.putLong(-1L); //header resource packet does not have seq
            wrap.putLong(System.currentTimeMillis());
            wrap.put((byte)MetricType.HEADER_RESOURCE.ordinal());
            wrap.put(bytes);
            wrap.flip();
            wrap.putShort(0, (short)wrap.limit());
            this.buffer.replace(buffer, wrap.limit());
            if(LOG.isDebugEnabled())LOG.debug("Send HeaderResource for hostname: "+stream.hostname+" nodeId: "+stream.nodeId+" signature: "+stream.signature);
        } catch (IOException e) {
            LOG.error("Can not serialize StreamResource", e);
        }
    }

    /**
     * Each call generates a new random password, creates a REST admin for it, and puts both into
     * the resource sent to the collector. The signature is the SHA-256 of nodeId, hostname and the
     * configured salt, UTF-8 encoded and concatenated in that order. Serialization or digest
     * errors are logged and give null.
     */
    private HeaderResource buildHeaderResource() {
        try {
            HeaderResource resource = new HeaderResource();
            resource.ip = Settings.IP.getValue();
            resource.hostname = hostname;
            resource.nodeId = nodeId;
            final String restPasswd = UUID.randomUUID().toString();
            User restAdmin = UserService.getInstance().generateRestAdmin(restPasswd);
            if (restAdmin != null) {
                resource.restUsername = restAdmin.getUsername();
                resource.restPassword = restPasswd;
            } else {
                LOG.error("Can not find any user for rest access from OAM");
            }

            resource.licenseKey = Server.licenseManager.getActivationData().getLicenseNumber();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(resource.nodeId.getBytes(StandardCharsets.UTF_8));
            os.write(resource.hostname.getBytes(StandardCharsets.UTF_8));
            os.write(Settings.WCSOAM_SHA_SALT.getValue().getBytes(StandardCharsets.UTF_8));
            os.close();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            resource.signature = md.digest(os.toByteArray());
            return resource;
        } catch (IOException | NoSuchAlgorithmException e) {
            LOG.error("Can not serialize StreamResource", e);
        }
        return null;
    }


    /**
     * Single loop that connects when needed and then drains the ring buffer; every error is logged
     * and the loop continues until shutdown clears running.
     */
    @Override
    public void run() {
        SocketChannel ch = null;
        boolean reconnect = true;
        while (running) {
            try {
                if (reconnect) {
                    try {
                        // The previous channel is closed before a new one is opened.
                        if (ch != null) {
                            ch.close();
                        }
                        // The connect itself blocks. On the first connect, sendRaw refuses frames
                        // until connected is set, so the header and stream frames queued here come
                        // first.
                        ch = SocketChannel.open(new InetSocketAddress(Settings.WCSOAM_IP.getValue(), Settings.WCSOAM_PORT.getValue()));
                        headerResource.nodeConfig = NodeStatusContext.getInstance().getNodeConfig();
                        writeHeaderResource(headerResource);
                        sendAllStreams();
                        // Non-blocking from here on, so the writes below may accept fewer bytes
                        // than offered, even zero.
                        ch.configureBlocking(false);
                        connectedAt = System.currentTimeMillis();
                        connected = true;
                        reconnect = false;
                    } catch (Throwable e) {
                        // After any failure the loop waits the configured reconnect interval and
                        // retries, with connected cleared so that sendRaw stops queueing.
                        sleep(Settings.WCSOAM_RECONNECT_INTERVAL.getValue());
                        LOG.info("Can't connect to WCS OAM. Next attempt in 5 seconds", e);
                        connected = false;
                        continue;
                    }
                }
                // Waits up to the batch timeout for data; null means nothing arrived in time.
                ByteBuffer buffer = this.buffer.awaitData(Settings.WCSOAM_BATCH_TIMEOUT.getValue());
                if (buffer != null) {
                    try {
                        int cnt = ch.write(buffer);
                        if (cnt > 0) {
                            lastActivity = System.currentTimeMillis();
                        }
                        else if (System.currentTimeMillis() - lastActivity > Settings.WCSOAM_KEEPALIVE_TIMEOUT.getValue()) {
                            // When the socket accepts zero bytes for longer than the keepalive
                            // timeout, the connection counts as dead and a reconnect is forced.
                            ch.close();
                            reconnect = true;
                        }
                        // Only the cnt bytes actually written are consumed, so the remainder is
                        // offered again in the next round.
                        this.buffer.consume(cnt);
                    } catch (IOException e) {
                        // The buffer is left unconsumed, so its data is offered again on the next
                        // connection.
                        reconnect = true;
                    }
                } else {
                    // After an idle period the 18-byte keep-alive is queued through sendRaw, so it
                    // is dropped unless connected; lastActivity changes only when a later write
                    // moves bytes.
                    if (System.currentTimeMillis() - lastActivity > Settings.WCSOAM_KEEPALIVE_PERIOD.getValue()) {
                        if(LOG.isDebugEnabled()){
                            try {
                                LOG.debug("Send connection keep alive packet to "+ch.getRemoteAddress().toString());
                            } catch (Exception e) {
                                LOG.error("Can not get socket address", e);
                            }
                        }
                        sendRaw(keepAliveBuffer.array(), keepAliveBuffer.array().length);
                    }
                }
                // Logs refused writes and the buffered size at most once a second, and only with
                // debug enabled, then resets the refused count.
                if(LOG.isDebugEnabled() && System.currentTimeMillis()-lastLogTime>1000L){
                    LOG.debug("WCSOAM buffer state: "+failedSends+" "+this.buffer.getSize());
                    failedSends = 0;
                    lastLogTime = System.currentTimeMillis();
                }

            } catch (Throwable e) {
                LOG.error("Error in CommonStatSamplerThread", e);
            }
        }
    }

    /**
     * Count of statistics for events
     *
     * @return int value of statistics count
     */
    public int getStatisticsCount() {
        return statistics.size();
    }


    /**
     * Clears running; the loop stops once its current iteration ends.
     */
    public void shutdown() {
        this.running = false;
    }
}
