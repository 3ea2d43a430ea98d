package com.norvanix.media.mp4.track;

import com.norvanix.media.mp4.container.AudioConfig2;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.edit.movie.MovieTrack;

/**
 * Audio view of a movie track whose handler type is "soun", compared case-insensitively; any other
 * handler is rejected after the base constructor has run.
 */
public class AudioTrack extends BaseTrack {
    private final AudioConfig2 audioInfo;

    public AudioTrack(MovieTrack track) {
        super(track);
        if (!track.getTrackBox().getMediaBox().getHandlerBox().getHandlerType().equalsIgnoreCase("soun")) {
            throw new IllegalArgumentException("Can't create FAudio track based on non audio track " + track.getTrackBox().getMediaBox().getHandlerBox().getHandlerName());
        }
        // Each getter reads the sample entry on every call, so values always reflect the current
        // state of the sample description box.
        audioInfo = new AudioConfig2() {
            @Override
            public int getSamplingFrequency() {
                return track.getSampleDescriptionBox().getAudioSampleEntry().getSampleRate();
            }

            @Override
            public int getChannelCount() {
                return track.getSampleDescriptionBox().getAudioSampleEntry().getChannelCount();
            }

            @Override
            public byte[] getConfigBytes() {
                return track.getSampleDescriptionBox().getAudioSampleEntry().getEsdsBox().getDecoderSpecificInfo();
            }
        };
    }

    @Override
    public AudioConfig2 getAudioConfig() {
        return audioInfo;
    }

    @Override
    public MediaType getType() {
        return MediaType.AUDIO;
    }
}
