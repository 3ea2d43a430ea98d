/*
 * Holds one participant's statistics: a nickname, an ITrackStats entry for each outgoing track and
 * a string-to-string map for incoming tracks. The full constructor and the setters store the given
 * list and map themselves, without copying, and the no-argument constructor leaves all three
 * fields null.
 */
package com.norvanix.sfu.stats;

import java.util.List;
import java.util.Map;

public class ParticipantStats
{
    private String nickName;
    private List<ITrackStats> outgoingTracks;
    private Map<String, String> incomingTracks;

    public ParticipantStats()
    {
    }

    public ParticipantStats(String nickName, List<ITrackStats> outgoingTracks, Map<String, String> incomingTracks)
    {
        this.nickName = nickName;
        this.outgoingTracks = outgoingTracks;
        this.incomingTracks = incomingTracks;
    }

    public String getNickName()
    {
        return nickName;
    }

    public void setNickName(String nickName)
    {
        this.nickName = nickName;
    }

    public List<ITrackStats> getOutgoingTracks()
    {
        return outgoingTracks;
    }

    public void setOutgoingTracks(List<ITrackStats> outgoingTracks)
    {
        this.outgoingTracks = outgoingTracks;
    }

    public Map<String, String> getIncomingTracks()
    {
        return incomingTracks;
    }

    public void setIncomingTracks(Map<String, String> incomingTracks)
    {
        this.incomingTracks = incomingTracks;
    }
}
