/*
 * Holds the audio chunks and video frames produced by one offline mixing step;
 * OfflineAVMixer.offlineMix builds it from lists it has just filled.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.frame.MediaFrame;

import java.util.List;

public class AVSample {
    public final List<AudioDataChunk> audio;
    public final List<MediaFrame> video;

    AVSample(List<AudioDataChunk> audio, List<MediaFrame> video) {
        this.audio = audio;
        this.video = video;
    }

    public List<AudioDataChunk> getAudio() {
        return audio;
    }

    public List<MediaFrame> getVideo() {
        return video;
    }


}
