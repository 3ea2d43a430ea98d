/*
 * Wraps a list of ParticipantStats, stored as given; it is null after the no-argument constructor.
 */
package com.norvanix.sfu.stats;

import java.util.List;

public class RoomStats
{
    private List<ParticipantStats> participants;

    public RoomStats()
    {
    }

    public RoomStats(List<ParticipantStats> participants)
    {
        this.participants = participants;
    }

    public List<ParticipantStats> getParticipants()
    {
        return participants;
    }

    public void setParticipants(List<ParticipantStats> participants)
    {
        this.participants = participants;
    }
}
