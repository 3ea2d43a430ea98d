/*
 * Binds a UDP channel on the given address, counts the RTP packets it receives, estimates loss
 * from gaps between consecutive packet timestamps and logs running totals after every packet. The
 * pipeline factory is given this object as its session, so incoming packets reach
 * dataPacketReceived.
 */
package com.norvanix.media.test.throughput;

import com.norvanix.media.session.api.MediaSession;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.congestion.pipeline.SimplePipelineFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.channel.socket.DatagramChannel;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Receiver implements MediaSession {

    private final static OioDatagramChannelFactory CHANNEL_FACTORY = new OioDatagramChannelFactory(ExecutorFactory.createExecutor("THROUGHPUT-SENDER"));
    private final static Logger log = LoggerFactory.getLogger("ThroughputSender");

    private long received = 0;
    private long lost = 0;
    /**
     * Loss is counted only for packets whose timestamp is at or below this value. Later packets
     * still raise received.
     */
    private final long trackStart = 655350;
    private long lastTs = 0;

    public Receiver(InetSocketAddress addr) {
        final SimplePipelineFactory pfactory = new SimplePipelineFactory(null, this, null);
        final ConnectionlessBootstrap bootstrap = new ConnectionlessBootstrap(CHANNEL_FACTORY);
        bootstrap.setPipelineFactory(pfactory);
        final DatagramChannel channel = (DatagramChannel) bootstrap.bind(addr);
        log.info("Bound data channel, ready to receive");
    }

    @Override
    public void dataPacketReceived(SocketAddress address, RtpPacket packet) {
        received++;
        // A gap larger than one counts the skipped timestamps as lost: lastTs 5 then ts 8 adds 2.
        // The first packet is compared with lastTs 0, so ts 1 adds nothing.
        if (trackStart >= packet.getTimestamp() && packet.getTimestamp() - lastTs>1)  {
            lost += packet.getTimestamp() - lastTs -1;
        }
        log.info("Received "+received+" ts "+packet.getTimestamp()+" lost "+lost);
        lastTs = packet.getTimestamp();
    }
}
