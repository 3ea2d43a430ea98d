/*
 * Implements ParticipantGroup for exactly one Endpoint, set through setParticipant. Each lookup
 * but the RTCP one returns it without checking its arguments, and count and capacity are fixed at
 * 1. Both apply methods log any exception from the operation instead of passing it on.
 */
package com.norvanix.participant;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtpPacket;

import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleParticipantGroup implements ParticipantGroup {
    private final static Logger logger = LoggerFactory.getLogger(SingleParticipantGroup.class);

    private String name;
    private Endpoint participant;

    public SingleParticipantGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<Endpoint> getParticipants() {
        // A fixed-size list of one element, which is null if no participant has been set.
        return Arrays.asList(participant);
    }

    @Override
    public Map<Long, Endpoint> getParticipantsById() {
        Map<Long, Endpoint> endpoints = new HashMap<>(1);
        // Needs setParticipant first; with no participant, getId throws NullPointerException.
        endpoints.put(participant.getId(), participant);
        return endpoints;
    }

    @Override
    public void applyToActive(ParticipantOperation op) {
        try {
            if (!participant.isRemoved()) {
                op.apply(participant);
            }
        } catch (Exception e) {
            logger.error("Failed to perform operation " + op + " on remote participant " + participant + ".", e);
        }
    }

    @Override
    public void applyToAll(ParticipantOperation op) {
        try {
            op.apply(participant);
        } catch (Exception e) {
            logger.error("Failed to perform operation " + op + " on remote participant " + participant + ".", e);
        }
    }

    @Override
    public boolean contains(Endpoint participant) {
        // Identity comparison, not equals.
        return participant == this.participant;
    }

    @Override
    public boolean canRemove(Endpoint participant) {
        // The sole participant is never removable through the group.
        return false;
    }

    @Override
    public Endpoint getParticipant(long participantId) {
        return participant;
    }

    @Override
    public Endpoint findByRtpPacket(SocketAddress address, RtpPacket rtpPacket) {
        return participant;
    }

    @Override
    public Endpoint findByRtcpPacket(SocketAddress address, RtcpPacket rtcpPacket) {
        // Matches only when the RTCP sender SSRC equals the participant's id; RTCP from any other
        // source gets null.
        return (participant.getId() == rtcpPacket.getSenderSsrc()) ? participant : null;
    }

    @Override
    public int getMaxParticipants() {
        return 1;
    }

    @Override
    public int getParticipantCount() {
        // Reports 1 even before a participant is set.
        return 1;
    }

    /**
     * Nothing to clear; the participant stays set.
     */
    @Override
    public void clear() {
    }

    public void setParticipant(Endpoint participant) {
        this.participant = participant;
    }
}
