/*
 * AVMixer subclass that swaps in offline stream, audio and video mixers and produces output on
 * demand rather than in real time. offlineMix checks activity and then runs the video mixer and
 * the audio mixer until each one's sync time reaches the requested timestamp. It returns
 * everything they produced in one AVSample. Streams are added and removed by name, and the
 * next-time queries expose each stream's next queued data time to the caller.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mix.AVMixer;
import com.norvanix.media.mixer.MixerListener;
import com.norvanix.media.mixer.stream.MixStream;
import com.norvanix.media.mixer.streams.AudioPacket;
import com.norvanix.media.mixer.streams.AudioSample;
import com.norvanix.media.mixer.streams.VideoChunk;
import com.norvanix.media.mixer.streams.AbstractMixStream;
import com.norvanix.media.mixer.streams.MixerInput;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.List;

public class OfflineAVMixer extends AVMixer {

    public OfflineAVMixer(MediaClient application, MixerListener listener, MixerConfig configuration) {
        super(application, listener, configuration);
    }

    @Override
    public void createMixers(MediaClient application) {
        // Builds the streams and both mixers with the inherited clock and config; mixAudio and
        // mixVideo cast to the offline types created here.
        streams = new OfflineAVStreams(clock, config);
        audioMixer = new OfflineAudioMixer(application, this, clock, config);
        videoMixer = new OfflineVideoMixer(application, this, clock, config);
    }

    public AVSample offlineMix(long timestamp) {

        if (log.isDebugEnabled()) log.debug("Mix");

        checkActivity();

        // Video is mixed before audio for each timestamp.
        List<MediaFrame> video = mixVideo(timestamp);
        List<AudioDataChunk> audio = mixAudio(timestamp);
        return new AVSample(audio, video);
    }

    private List<AudioDataChunk> mixAudio(long timestamp) {
        List<AudioDataChunk> result = new ArrayList<>();
        if (log.isDebugEnabled()) log.debug("mixAudio mixer time "+timestamp);
        if (this.audioEnabled) {
            List<MixStream<AudioPacket, AudioSample>> streams = this.streams.getAudioStreams();
            // The loop ends only when the audio mixer's sync time reaches timestamp, so mixToChunk
            // must move it forward even when it returns null.
            while (audioMixer.getSyncTime() < timestamp) {
                List<AudioDataChunk> out = ((OfflineAudioMixer) audioMixer).mixToChunk(streams);
                if (out == null) {
                    continue;
                }
                result.addAll(out);
            }
        }
        return result;
    }

    private List<MediaFrame> mixVideo(long timestamp) {
        List<MediaFrame> result = new ArrayList<>();
        long start = 0;
        // Timing is measured only when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("mixVideo mixer time " + timestamp);
            start = System.nanoTime();
        }
        if (this.videoEnabled) {
            long now = 0;
            List<MixStream<VideoChunk, VideoChunk>> streams = this.streams.getVideoStreams();
            // Same rule as for audio: mixToFrame must advance the video sync time, or this loop
            // never exits.
            while (videoMixer.getSyncTime() < timestamp) {
                if (log.isDebugEnabled()) now = System.nanoTime();
                MediaFrame out = ((OfflineVideoMixer) videoMixer).mixToFrame(streams);
                if (out == null) {
                    continue;
                }
                if (log.isDebugEnabled()) log.debug("Mix video iteration took " + (System.nanoTime() - now));
                result.add(out);
            }
        }
        if (log.isDebugEnabled()) log.debug("Mix video took " + (System.nanoTime() - start));
        return result;
    }


    public void addOfflineStream(String streamName, boolean haveAudio, boolean haveVideo) {
        // The stream name serves as both identifiers passed to streams.add.
        streams.add(streamName, streamName, haveAudio, haveVideo);
    }

    public void removeOfflineStream(String streamName) {
        streams.remove(streamName);
    }

    /**
     * Returns -1 when the stream or its video side is missing.
     */
    public long getNextVideoTime(String streamName) {
        MixerInput mixerInput = this.streams.getStream(streamName);
        if (mixerInput != null) {
            AbstractMixStream videoStream = mixerInput.getVideoStream();
            if (videoStream != null) {
                return videoStream.nextDataTime();
            }
        }
        return -1;
    }

    /**
     * Unlike the video query, this returns 0 when the stream or its audio side is missing.
     */
    public long getNextAudioTime(String streamName) {
        MixerInput mixerInput = this.streams.getStream(streamName);
        if (mixerInput != null) {
            AbstractMixStream audioStream = mixerInput.getAudioStream();
            if (audioStream != null) {
                return audioStream.nextDataTime();
            }
        }
        return 0;
    }

}
