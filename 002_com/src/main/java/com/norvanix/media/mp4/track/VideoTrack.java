/*
 * Wraps a vide track of a parsed movie as a video Mp4Track whose AVC settings come from the avcC
 * box of the avc1 sample entry.
 */
package com.norvanix.media.mp4.track;

import com.norvanix.media.mp4.container.AvcConfig;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.edit.movie.MovieTrack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends BaseTrack {
    private final AvcConfig videoInfo;

    public VideoTrack(MovieTrack track) {
        super(track);
        // As in AudioTrack, this check runs only after BaseTrack has already built the samples.
        if (!track.getTrackBox().getMediaBox().getHandler().getComponentSubtype().equalsIgnoreCase("vide")) {
            throw new IllegalArgumentException("Can't create FVideo track based on non video track " + track.getTrackBox().getMediaBox().getHandler().getComponentName());
        }
        // Both parameter set lists are rebuilt on every call, in avcC order, from the stored
        // ByteBuffers. ByteBuffer.array() returns the whole backing array regardless of position
        // and limit, and it throws for a buffer without an accessible array.
        videoInfo = new AvcConfig() {
            @Override
            public List<byte[]> getSequenceParameterSets() {
                List<byte[]> out = new ArrayList<>(track.getSampleDescriptionBox().getAvc1().getAvcc().getSequenceParameterSets().size());
                for (ByteBuffer buffer : track.getSampleDescriptionBox().getAvc1().getAvcc().getSequenceParameterSets()) {
                    out.add(buffer.array());
                }
                return out;
            }

            @Override
            public List<byte[]> getPictureParameterSets() {
                List<byte[]> out = new ArrayList<>(track.getSampleDescriptionBox().getAvc1().getAvcc().getPictureParameterSets().size());
                for (ByteBuffer buffer : track.getSampleDescriptionBox().getAvc1().getAvcc().getPictureParameterSets()) {
                    out.add(buffer.array());
                }
                return out;
            }

            @Override
            public int getLengthSizeMinusOne() {
                // In the AVC file format the NAL unit length field in each sample is this value
                // plus one bytes long, so 3 means 4-byte lengths.
                return track.getSampleDescriptionBox().getAvc1().getAvcc().getLengthSizeMinusOne();
            }
        };
    }

    @Override
    public AvcConfig getVideoConfig() {
        return videoInfo;
    }

    @Override
    public MediaType getType() {
        return MediaType.VIDEO;
    }
}
