/*
 * Wraps a parsed sound track as an audio Track2. The base constructor first collects the samples
 * and edit list, then the handler type is checked. The AacConfig it exposes reads the sample rate,
 * channel count and decoder config from the track's audio sample entry on every call.
 */
package com.norvanix.media.mp4.track;

import com.norvanix.media.mp4.container.AacConfig;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.parser.model.MovieTrack;

public class AudioTrack extends BaseTrack {

    private final AacConfig audioConfig;

    public AudioTrack(MovieTrack track) {
        super(track);
        // Runs after super(track), so the samples are already gathered when a non-sound handler is
        // rejected; the comparison ignores case.
        if (!track.getTrackBox().getMediaBox().getHandler().getHandlerType().equalsIgnoreCase("soun")) {
            throw new IllegalArgumentException("Can't create FAudio track based on non audio track " + track.getTrackBox().getMediaBox().getHandler().getName());
        }
        this.audioConfig = new AacConfig() {
            @Override
            public int getSampleRate() {
                return track.getSampleDescription().getAudioEntry().getSampleRate();
            }

            @Override
            public int getChannelCount() {
                return track.getSampleDescription().getAudioEntry().getChannelCount();
            }

            @Override
            public byte[] getConfig() {
                return track.getSampleDescription().getAudioEntry().getDecoderConfig().getData();
            }
        };
    }

    @Override
    public AacConfig getAudioConfig() {
        return audioConfig;
    }

    @Override
    public MediaType getType() {
        return MediaType.AUDIO;
    }
}
