package com.norvanix.tools.offlinemixer;

import com.norvanix.media.agent.codec.AacAgent;
import com.norvanix.media.agent.codec.H264Agent;

/**
 * Per-media-session state for Mp4MultipleStreamer: the stream name, its AAC and H264 agents, an
 * ended flag and two "not playing" flags. An agent is null when the file has no such track or when
 * its track is exhausted. The not-playing flags start true and are cleared once data from that
 * side is fed to the mixer.
 */
public class AVTrack {
    private String streamName;
    private AacAgent audio;
    private H264Agent video;
    private boolean ended = false;
    private boolean videoNotPlaying = true;
    private boolean audioNotPlaying = true;

    AVTrack(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamName() {
        return streamName;
    }

    public AacAgent getAudio() {
        return audio;
    }

    public void setAudio(AacAgent audio) {
        this.audio = audio;
    }

    public H264Agent getVideo() {
        return video;
    }

    public void setVideo(H264Agent video) {
        this.video = video;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public boolean isVideoNotPlaying() {
        return videoNotPlaying;
    }

    public void setVideoNotPlaying(boolean videoNotPlaying) {
        this.videoNotPlaying = videoNotPlaying;
    }

    public boolean isAudioNotPlaying() {
        return audioNotPlaying;
    }

    public void setAudioNotPlaying(boolean audioNotPlaying) {
        this.audioNotPlaying = audioNotPlaying;
    }

    /**
     * Used whenever the stream is removed from the mixer, so both sides count as idle until they
     * are re-armed together.
     */
    public void resetAVPlaying() {
        this.audioNotPlaying = true;
        this.videoNotPlaying = true;
    }
}
