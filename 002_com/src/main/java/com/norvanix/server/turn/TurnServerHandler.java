/*
 * Drives one TCP TURN client connection. It answers binding, allocate, refresh, permission and
 * channel-bind requests through StunPackets. It sends client data to peers through a UdpChannel
 * and sends peer UDP back to the client in routeUdpPacket. The connection's state is built up in
 * order: channel is set on connect and udpChannel on a verified Allocate. Channel Bind sets
 * peerAddress and channelNumber and turns on channelBound, which switches returning traffic from
 * Data indications to ChannelData. firstMessage, taken from the Allocate or the first Send,
 * supplies the header fields for Data indications.
 */
package com.norvanix.server.turn;

import com.norvanix.server.stun.StunAttribute;
import com.norvanix.server.stun.attribute.ChannelNumberAttribute;
import com.norvanix.server.stun.attribute.DataAttribute;
import com.norvanix.server.stun.attribute.MessageIntegrityAttribute;
import com.norvanix.server.stun.attribute.XorPeerAddressAttribute;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TurnServerHandler extends SimpleChannelHandler {

    private static Logger logger = LoggerFactory.getLogger("TurnServerHandler");
    /**
     * First packet to restore data info if we will not receive peer channel
     * bind
     */
    private StunMessage firstMessage = null;
    /**
     * Did remote peer send create channel bind request
     */
    private boolean channelBound = false;
    /**
     * Channel number the client bound, used for the ChannelData sent back to it
     */
    private char channelNumber = (char) StunMessage.CHANNEL_DATA;
    private Channel channel;

    private UdpChannel udpChannel;
    /**
     * The field is volatile, so a value set while handling Channel Bind is visible to any thread
     * that later reads it in sendChannelData.
     */
    private volatile SocketAddress peerAddress = null;

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // The event is passed upstream first, and then the relay socket is closed if an Allocate
        // ever succeeded.
        ctx.sendUpstream(e);
        logger.info("Close turn connection " + ctx.getChannel().getRemoteAddress());

        if (udpChannel != null) {
            udpChannel.close();
        }
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // routeUdpPacket drops packets while this is still null.
        channel = ctx.getChannel();
        logger.info("Accept new turn connection: " + channel.getRemoteAddress());
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        StunMessage turnPacket = (StunMessage) e.getMessage();

        if (logger.isTraceEnabled()) {
            logger.trace("Message received " + turnPacket);
        }

        switch (turnPacket.getType()) {
            case StunMessage.BINDING_REQUEST:
                // The response reports the source address that Netty saw for this message.
                ctx.getChannel().write(StunPackets.bindingResponse(turnPacket, (InetSocketAddress) e.getRemoteAddress()));
                break;
            case StunMessage.ALLOCATE_REQUEST:
                MessageIntegrityAttribute miAttr = (MessageIntegrityAttribute) turnPacket.getAttribute(StunAttribute.MESSAGE_INTEGRITY);
                // The request is rejected unless attribute type 0x06 is present and
                // MESSAGE-INTEGRITY verifies over the bytes that precede it.
                if (turnPacket.getAttribute((char) 0x06) == null || miAttr == null || !miAttr.verifyIntegrity(turnPacket.getSignedBytes())) {
                    if (logger.isDebugEnabled()) logger.debug("Send unauthorized to " + ctx.getChannel().getRemoteAddress());
                    ctx.getChannel().write(StunPackets.unauthorizedError(turnPacket));
                    break;
                }
                try {
                    udpChannel = new UdpChannel(this);
                } catch (Exception exc) {
                    logger.error("Failed to create udp channel", exc);
                    ctx.getChannel().write(StunPackets.insufficientCapacityError(turnPacket));
                    // If the socket cannot be created, nothing is stored and the client gets a
                    // capacity error instead of an allocation.
                    return;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Allocated new udp channel " + udpChannel.getLocalAddress());
                }
                // Data indications of packets that arrive before the client's first send carry
                // the magic cookie and transaction id of its allocation.
                firstMessage = turnPacket;
                ctx.getChannel().write(
                    StunPackets.allocateResponse(turnPacket, (InetSocketAddress) udpChannel.getLocalAddress(), udpChannel.getRelayAddress()));
                break;
            case StunMessage.REFRESH_REQUEST:
                if (logger.isDebugEnabled()) logger.debug("Received refresh request");
                ctx.getChannel().write(StunPackets.refreshResponse(turnPacket));
                break;
            case StunMessage.CREATE_PERMISSION_REQUEST:
                if (logger.isDebugEnabled()) logger.debug("Send create permission response");
                ctx.getChannel().write(StunPackets.createPermissionResponse(turnPacket));
                break;
            case StunMessage.CHANNEL_BIND_REQUEST:
                if (logger.isDebugEnabled()) logger.debug("Send create channel bind response");
                XorPeerAddressAttribute paAttr = (XorPeerAddressAttribute) turnPacket.getAttribute((char) 0x12);
                // The XOR-encoded peer address is decoded with this message's own magic cookie;
                // the result becomes the only destination for later ChannelData.
                peerAddress = paAttr.getXorAddress(turnPacket.getMagicCookie());
                ChannelNumberAttribute cnAttr = (ChannelNumberAttribute) turnPacket.getAttribute(StunAttribute.CHANNEL_NUMBER);
                // Without a CHANNEL-NUMBER attribute, the earlier or default number 0x4000 stays
                // in use.
                if (cnAttr != null) {
                    channelNumber = cnAttr.getChannelNumber();
                }
                channelBound = true;
                ctx.getChannel().write(StunPackets.channelBindResponse(turnPacket, paAttr));
                break;
            case StunMessage.SEND_INDICATION:
                StunAttribute pAd = turnPacket.getAttribute((char) 0x12);
                StunAttribute data = turnPacket.getAttribute((char) 0x13);
                // This keeps a Send indication for Data indication headers only when no Allocate
                // has set firstMessage.
                if (firstMessage == null) {
                    firstMessage = turnPacket;
                }
                if (pAd != null && data != null) {
                    DataAttribute dAtr = (DataAttribute) data;
                    try {
                        XorPeerAddressAttribute xpeerAddressAttribute = (XorPeerAddressAttribute) pAd;
                        InetSocketAddress address = xpeerAddressAttribute.getXorAddress(turnPacket.getMagicCookie());
                        if (logger.isDebugEnabled()) logger.debug("Send packet through udp channel to " + address);
                        // Only the first getLength bytes of the DATA attribute are sent to the
                        // decoded peer address.
                        udpChannel.sendPacket(new DatagramPacket(dAtr.getData(), 0, dAtr.getLength(), address));
                    } catch (IOException ex) {
                        logger.error("Can not send UDP packet: " + ex.getMessage(),
                                                  ex);
                    }
                } else {
                    logger.warn("Can't send packet through udp channel, peer " + pAd + " data " + data);
                }
                break;
            case StunMessage.CHANNEL_DATA:
                // The decoder left the ChannelData payload in the integrity field.
                sendChannelData(turnPacket.getIntegrity());
                break;
            default:
                logger.warn("Unknown turn packet type " + turnPacket.getType() + " as hex "
                                          + Integer.toHexString(turnPacket.getType() & 0xFFFF));
                break;
        }
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        logger.error("Got exception on channel " + ctx.getChannel(), e);
    }

    /**
     * Routes udp packet received from external side to the turn client: as
     * data indication until a channel is bound, as channel data afterwards
     *
     * @param udpPacket from turn server internal listener
     *
     */
    void routeUdpPacket(DatagramPacket udpPacket) {
        if (channel == null) {
            if (logger.isDebugEnabled()) logger.debug("Can't route incoming udp, channel is null");
            return;
        }
        // Once any Channel Bind has been handled, every incoming datagram goes out as ChannelData
        // with the bound number.
        if (channelBound) {
            if (logger.isDebugEnabled()) logger.debug("Route incoming udp as channel");
            channel.write(StunPackets.wrapAsChannelData(udpPacket, channelNumber));
        } else {
            if (logger.isDebugEnabled()) logger.debug("Route incoming udp as data");
            channel.write(StunPackets.dataIndication(udpPacket, firstMessage));
        }
    }

    private void sendChannelData(byte[] udpPacketData) {
        // No Allocate has succeeded yet, so there is no socket to send from.
        if (udpChannel == null) {
            if (logger.isDebugEnabled()) logger.debug("Can't route packet, udp channel is null");
            return;
        }
        try {
            if (logger.isDebugEnabled()) logger.debug("Route channel data to " + peerAddress);
            udpChannel.sendPacket(new DatagramPacket(udpPacketData, 0, udpPacketData.length, peerAddress));
        } catch (IOException ex) {
            logger.error("Can not route ChannelData to UDP socket: " + ex.getMessage(),
                                      ex);
        }
    }
}
