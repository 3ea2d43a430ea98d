/*
 * Turns a Track into an ITrackStats snapshot: audio tracks give AudioTrackStats, single video
 * tracks VideoTrackStats, and group video tracks a VideoCompositeTrackStats whose children are
 * converted one by one. Each builder returns null for a track of the wrong kind, so a null result
 * means no stats for that track.
 */
package com.norvanix.sfu.stats;

import com.norvanix.sfu.session.MediaType;
import com.norvanix.sfu.track.Track;

public class StatUtils
{
    /**
     * Picks the builder from the media type and the group flag. A media type other than audio or
     * video returns null, and the media type must be non-null, since equals is called on it.
     */
    public static ITrackStats trackForStats(Track tt)
    {
        ITrackStats s = null;
        if (tt.getMediaType().equals(MediaType.AUDIO))
        {
            s = audioTrackForAudioStats(tt);
        } else if (tt.getMediaType().equals(MediaType.VIDEO))
        {
            if (tt.isGroup())
            {
                s = videoTrackCompositeForVideoStats(tt);
            } else
            {
                s = videoTrackForVideoStats(tt);
            }
        }
        return s;
    }

    /**
     * Статистика по аудиотреку
     */
    public static ITrackStats audioTrackForAudioStats(Track tt)
    {
        if (!MediaType.AUDIO.equals(tt.getMediaType()))
        {
            return null;
        }
        AudioTrackStats s = new AudioTrackStats();
        s.setId(tt.getId());
        s.setCodec(tt.getNegotiatedCodec().getName());
        s.setChannels(tt.getNegotiatedCodec().getChannels());
        s.setSampleRate(tt.getNegotiatedCodec().getSampleRate());
        s.setBitrate(tt.getTimeSources().getLongValue());
        s.setAlive(tt.getTimeSources().isEnabled());
        return s;

    }

    /**
     * Статистика по видеотреку - либо одиночному, либо дочернему
     */
    public static ITrackStats videoTrackForVideoStats(Track tt)
    {
        if (!MediaType.VIDEO.equals(tt.getMediaType()))
        {
            return null;
        }
        VideoTrackStats s = new VideoTrackStats();
        s.setId(tt.getId());
        s.setBitrate(tt.getTimeSources().getLongValue());
        s.setFps(tt.getTimeSources().getIntValue());
        s.setWidth(tt.getTimeSources().getPair().getWidth());
        s.setHeight(tt.getTimeSources().getPair().getHeight());
        s.setCodec(tt.getNegotiatedCodec().getName());
        s.setAlive(tt.getTimeSources().isEnabled());
        return s;
    }

    /**
     * Статистика по составному видеотреку
     */
    public static ITrackStats videoTrackCompositeForVideoStats(Track tt)
    {
        if (!MediaType.VIDEO.equals(tt.getMediaType()))
        {
            return null;
        }
        // Both checks must pass. A non-group video track returns null here; trackForStats sends
        // such tracks to videoTrackForVideoStats instead.
        if (!tt.isGroup())
        {
            return null;
        }
        VideoCompositeTrackStats st = new VideoCompositeTrackStats();
        st.setId(tt.getId());
        // Children are keyed by rid, or by the SSRC they receive when they have none. A child that
        // is not video is stored with a null value.
        for (Track dch : tt.getChildren())
        {
            ITrackStats cS = videoTrackForVideoStats(dch);
            // A repeated key overwrites the earlier child. For example, children with rids h and l
            // give keys h and l, and a child without a rid whose RTX SSRC is 1234 gives key 1234.
            st.getTracks().put(dch.getRid() != null ? dch.getRid() : String.valueOf(dch.getRtxSsrc().getSsrc()), cS);
        }
        return st;
    }

}
