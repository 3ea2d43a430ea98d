/*
 * Video track adapter that accepts only tracks with a 'vide' handler and exposes their AVC
 * parameter sets and NAL length size. The config comes not from the Track object but from
 * Mp4BoxReader.readAvcConfig on the file path, which opens the file a second time. Construction
 * fails with FormatNotSupportedException when the file has no avc1 track with an avcC box.
 */
package com.norvanix.media.mp4.container.isoparser;

import com.norvanix.media.mp4.container.AvcConfig;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.googlecode.mp4parser.authoring.Track;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.io.IOException;
import java.util.List;

public class VideoMp4Track extends AbstractMp4Track {
    private final AvcConfig videoConfig;

    public VideoMp4Track(Track track, String path) throws IOException, FormatNotSupportedException {
        super(track);
        if (!track.getHandler().equalsIgnoreCase("vide")) {
            throw new IllegalArgumentException("Can't create GVideo track based on non video track " + track.getHandler());
        }
        // Chosen per file, not per track: when there are several avc1 tracks, every VideoMp4Track
        // gets the avcC of the last one.
        final AvcConfigurationBox avcConfigurationBox = Mp4BoxReader.readAvcConfig(path);
        if (avcConfigurationBox == null) {
            throw new FormatNotSupportedException("No avc config found");
        }

        this.videoConfig = new AvcConfig() {
            @Override
            public List<byte[]> getSequenceParameterSets() {
                return avcConfigurationBox.getSequenceParameterSets();
            }

            @Override
            public List<byte[]> getPictureParameterSets() {
                return avcConfigurationBox.getPictureParameterSets();
            }

            @Override
            public int getLengthSizeMinusOne() {
                return avcConfigurationBox.getLengthSizeMinusOne();
            }
        };
    }

    @Override
    public MediaType getType() {
        return MediaType.VIDEO;
    }

    @Override
    public AvcConfig getVideoConfig() {
        return videoConfig;
    }
}
