/*
 * Wraps a parsed video track as a VIDEO Track2. Its config exposes the AVC sequence and picture
 * parameter sets and the NAL length size from the track's video sample entry, read afresh on each
 * call. The constructor rejects tracks whose handler type is not vide, which Mp4Container relies
 * on to skip non-video tracks.
 */
package com.norvanix.media.mp4.track;

import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.container.VideoConfig2;
import com.norvanix.media.mp4.parser.model.MovieTrack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends BaseTrack {

    private final VideoConfig2 videoConfig;

    public VideoTrack(final MovieTrack track) {
        super(track);
        // Checked after super(track), so sample scanning has already run even for a track that is
        // rejected.
        if (!track.getTrackBox().getMediaBox().getHandler().getHandlerType().equalsIgnoreCase("vide")) {
            throw new IllegalArgumentException("Can't create FVideo track based on non video track " + track.getTrackBox().getMediaBox().getHandler().getName());
        }
        videoConfig = new VideoConfig2() {

            @Override
            public List<byte[]> getSps() {
                List<byte[]> pictures = new ArrayList<>(track.getSampleDescription().getVideoEntry().getAvcConfig().getSequenceParameterSets().size());
                for (ByteBuffer buffer : track.getSampleDescription().getVideoEntry().getAvcConfig().getSequenceParameterSets()) {
                    // array() returns the buffer's whole backing array itself, not a copy,
                    // whatever its position and limit; the PPS loop below does the same.
                    pictures.add(buffer.array());
                }
                return pictures;
            }

            @Override
            public List<byte[]> getPps() {
                List<byte[]> pictures = new ArrayList<>(track.getSampleDescription().getVideoEntry().getAvcConfig().getPictureParameterSets().size());
                for (ByteBuffer buffer : track.getSampleDescription().getVideoEntry().getAvcConfig().getPictureParameterSets()) {
                    pictures.add(buffer.array());
                }
                return pictures;
            }

            @Override
            public int getNalLengthSize() {
                return track.getSampleDescription().getVideoEntry().getAvcConfig().getNalLengthSize();
            }
        };
    }

    @Override
    public VideoConfig2 getVideoConfig() {
        return videoConfig;
    }

    @Override
    public MediaType getType() {
        return MediaType.VIDEO;
    }
}
