/*
 * Audio track adapter that accepts only tracks with a 'soun' handler and exposes their AAC config.
 * The constructor wraps samples through the superclass and checks the handler. It then reads the
 * AudioSpecificConfig with Mp4BoxReader and keeps a delegating AacConfig over it.
 */
package com.norvanix.media.mp4.container.isoparser;

import com.norvanix.media.mp4.container.AacConfig;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;

public class AudioMp4Track extends AbstractMp4Track {

    private final AacConfig audioConfig;

    public AudioMp4Track(Track track) throws FormatNotSupportedException {
        // super runs first, so the samples are already wrapped before the handler check can reject
        // the track.
        super(track);
        if (!track.getHandler().equalsIgnoreCase("soun")) {
            throw new IllegalArgumentException("Can't create GAudio track based on non audio track " + track.getHandler());
        }

        // Throws FormatNotSupportedException when the sample entry is not mp4a or when no esds box
        // is found.
        final AudioSpecificConfig audioSpecificConfig = Mp4BoxReader.readAudioConfig(track);
        this.audioConfig = new AacConfig() {
            @Override
            public int getSamplingFrequency() {
                return audioSpecificConfig.getSamplingFrequency();
            }

            @Override
            public int getChannelCount() {
                // Returns the AAC channel configuration field as the channel count.
                return audioSpecificConfig.getChannelConfiguration();
            }

            @Override
            public byte[] getConfigBytes() {
                return audioSpecificConfig.getConfigBytes();
            }
        };
    }

    @Override
    public MediaType getType() {
        return MediaType.AUDIO;
    }
    @Override
    public AacConfig getAudioConfig() {
        return audioConfig;
    }
}
