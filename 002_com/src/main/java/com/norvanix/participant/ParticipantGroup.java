/*
 * Contract for a named group of Endpoint participants: lookup by id or by source address and
 * incoming RTP or RTCP packet, bulk operations through ParticipantOperation, and capacity and
 * count queries.
 */
package com.norvanix.participant;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtpPacket;

import java.net.SocketAddress;
import java.util.Collection;
import java.util.Map;

public interface ParticipantGroup {
    String getName();

    Collection<Endpoint> getParticipants();

    Map<Long, Endpoint> getParticipantsById();

    void applyToActive(ParticipantOperation op);

    void applyToAll(ParticipantOperation op);

    boolean contains(Endpoint participant);

    boolean canRemove(Endpoint participant);

    Endpoint getParticipant(long participantId);

    Endpoint findByRtpPacket(SocketAddress address, RtpPacket rtpPacket);

    Endpoint findByRtcpPacket(SocketAddress address, RtcpPacket rtcpPacket);

    int getMaxParticipants();

    int getParticipantCount();

    void clear();
}
