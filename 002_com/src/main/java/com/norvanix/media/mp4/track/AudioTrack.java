/*
 * Wraps a sound track of a parsed movie as an audio Mp4Track whose AAC settings come from the
 * track's mp4a sample entry.
 */
package com.norvanix.media.mp4.track;

import com.norvanix.media.mp4.container.AacConfig;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.edit.movie.MovieTrack;

public class AudioTrack extends BaseTrack {
    private final AacConfig audioInfo;

    public AudioTrack(MovieTrack track) {
        super(track);
        // This check runs after BaseTrack has already built the sample list, so a track of the
        // wrong type is rejected only after that work.
        if (!track.getTrackBox().getMediaBox().getHandler().getComponentSubtype().equalsIgnoreCase("soun")) {
            throw new IllegalArgumentException("Can't create FAudio track based on non audio track " + track.getTrackBox().getMediaBox().getHandler().getComponentName());
        }
        // Each getter reads the sample description on every call instead of keeping copied values.
        audioInfo = new AacConfig() {
            @Override
            public int getSamplingFrequency() {
                return track.getSampleDescriptionBox().getMp4a().getSampleRate();
            }

            @Override
            public int getChannelCount() {
                return track.getSampleDescriptionBox().getMp4a().getChannelCount();
            }

            @Override
            public byte[] getConfigBytes() {
                return track.getSampleDescriptionBox().getMp4a().getEsds().getDecoderSpecificConfig();
            }
        };
    }

    @Override
    public AacConfig getAudioConfig() {
        return audioInfo;
    }

    @Override
    public MediaType getType() {
        return MediaType.AUDIO;
    }
}
