/*
 * Runs on its own thread, binds a UDP channel on a local address, then sends 65,535,000 RTP
 * packets with random payloads to a remote address. A token bucket sized from Settings paces the
 * sending. Each packet costs its size in tokens, so the bucket settings bound the send rate. The
 * object is also the pipeline's session, but it ignores incoming packets.
 */
package com.norvanix.media.test.throughput;

import com.norvanix.transport.channel.udp.RtpDatagramChannelFactory;
import com.norvanix.media.session.api.MediaSession;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.congestion.pipeline.SimplePipelineFactory;
import com.norvanix.sdk.setting.Settings;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.isomorphism.util.TokenBucket;
import org.isomorphism.util.TokenBuckets;
import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.channel.socket.DatagramChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sender extends Thread implements MediaSession {

    private final static RtpDatagramChannelFactory CHANNEL_FACTORY = new RtpDatagramChannelFactory(ExecutorFactory.createExecutor("THROUGHPUT-SENDER"));
    private final static Logger log = LoggerFactory.getLogger("ThroughputSender");

    private final InetSocketAddress local;
    private final InetSocketAddress remote;
    private TokenBucket bucket;
    private Random random = new Random();
    protected final long CAPACITY = Settings.RTP_PACED_SENDER_CAPACITY.getValue();
    protected final long REFILL = Settings.RTP_PACED_SENDER_REFILL.getValue();
    protected final long PERIOD = Settings.RTP_PACED_SENDER_PERIOD.getValue();


    public Sender(InetSocketAddress local, InetSocketAddress remote) {
        this.local = local;
        this.remote = remote;
        // Refills REFILL tokens every PERIOD milliseconds, up to CAPACITY. run spends tokens per
        // byte of packet size.
        this.bucket = TokenBuckets.builder()
                .withCapacity(CAPACITY)
                .withFixedIntervalRefillStrategy(REFILL, PERIOD, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public void dataPacketReceived(SocketAddress address, RtpPacket packet) {
    }

    @Override
    public void run() {
        final SimplePipelineFactory pfactory = new SimplePipelineFactory(null, this, null);
        final ConnectionlessBootstrap bootstrap = new ConnectionlessBootstrap(CHANNEL_FACTORY);
        bootstrap.setPipelineFactory(pfactory);
        final DatagramChannel channel = (DatagramChannel) bootstrap.bind(local);
        log.info("Bound data channel, ready to send");
        int sent = 0;
        int seq = 0;
        for (int i = 65535000; i > 0 ; i--) {
            try {
                RtpPacket packet = new RtpPacket();
                //set seq, ssrc and ts
                packet.setSequenceNumber(seq++ & 0xffff);
                packet.setSsrc(1L);
                // seq has already been incremented here, so timestamps run 1, 2, 3 and keep
                // growing past 65535. The sequence number above wraps to 16 bits, so seq 65536
                // becomes 0.
                packet.setTimestamp(seq);
                //random packet
                packet.setPayload(new byte[random.nextInt(1400)]);
                // Payload length is 0 to 1399 bytes. consume waits until the bucket holds
                // getSize() tokens before the write goes ahead.
                bucket.consume(packet.getSize());
                channel.write(packet, remote);
                sent++;
            } catch (Throwable e) {
                log.error("Failed to send packet");
            }
        }
        log.info("Sent "+sent+" packets");
    }
}
