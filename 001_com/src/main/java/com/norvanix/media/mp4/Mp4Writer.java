package com.norvanix.media.mp4;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.mp4.box.ChunkOffset64Box;
import com.norvanix.media.mp4.box.StcoBox;
import com.norvanix.media.mp4.atom.MovieBox;
import com.norvanix.media.mp4.atom.TrackBox;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Serializes audio and video tracks to an MP4 file.
 *
 */
public class Mp4Writer extends AbstractMp4Writer {

    private AudioTrackWriter audioWriter;
    private VideoTrackWriter videoWriter;
    private long audioTimescale;
    private long videoTimescale;

    /**
     * Constructs an Mp4Writer.
     *
     * @param streamId the streamId
     * @param audioTimescale the original audio timescale
     * @param videoTimescale the original video timescale
     * @throws IOException error creating or writing a file
     */
    public Mp4Writer(long audioTimescale, long videoTimescale, String streamId) throws IOException {
        super(streamId);

        this.audioTimescale = audioTimescale;
        this.videoTimescale = videoTimescale;
    }

    /**
     * Returns audio or video duration depending on which track is longer.
     * @see com.norvanix.media.mp4.AbstractMp4Writer#computeDuration()
     */
    @Override
    protected long computeDuration() {
        long audioDuration = 0;
        long videoDuration = 0;

        if (audioWriter != null) {
            audioDuration = audioWriter.getScaledDuration();
        }

        if (videoWriter != null) {
            videoDuration = videoWriter.getScaledDuration();
        }

        // The movie lasts as long as the longer track; a missing track counts as zero.
        return Math.max(audioDuration, videoDuration);
    }

    @Override
    protected void addTracks(MovieBox movie) {
        TrackBox track;
        ArrayList<Long> chunkOffsets;

        if (audioWriter != null) {
            track = audioWriter.getMovie();

            chunkOffsets = track.getMedia().getMediaInformation().getSampleTable().getChunkOffsetAtom().getOffsetList();

            // Check if the chunk offsets are greater than what can be handled by a 32 bit value
            if (chunkOffsets.get(chunkOffsets.size() - 1) > Integer.MAX_VALUE) {
                track.getMedia().getMediaInformation().getSampleTable().addBox((StcoBox) null);
                track.getMedia().getMediaInformation().getSampleTable().addBox(new ChunkOffset64Box(chunkOffsets));
            }

            // The creation time must be set before finish, which copies it into the headers.
            movie.getTracks().add(track);
            audioWriter.setCreationTime(creationSeconds);
            audioWriter.finish();
        }

        if (videoWriter != null) {
            track = videoWriter.getMovie();

            chunkOffsets = track.getMedia().getMediaInformation().getSampleTable().getChunkOffsetAtom().getOffsetList();

            // Check if the chunk offsets are greater than what can be handled by a 32 bit value
            if (chunkOffsets.get(chunkOffsets.size() - 1) > Integer.MAX_VALUE) {
                track.getMedia().getMediaInformation().getSampleTable().addBox((StcoBox) null);
                track.getMedia().getMediaInformation().getSampleTable().addBox(new ChunkOffset64Box(chunkOffsets));
            }

            movie.getTracks().add(track);
            videoWriter.setCreationTime(creationSeconds);
            videoWriter.finish();
        }
    }

    /**
     * Writes audio data to an MP4 file.
     * @throws IOException error writing to the file
     */
    @Override
    public void writeAudio(AudioDataChunk chunk, String streamId) throws IOException {
        // The track writer is made on the first sample, so a stream without audio gets no audio
        // track.
        if (audioWriter == null) {
            audioWriter = new AudioTrackWriter(file, audioTimescale);
            nextTrackId++;
        }

        audioWriter.writeSample(chunk);
        hasMedia = true;
    }

    /**
     * Writes video data to an MP4 file.
     * @throws IOException error writing to the file
     */
    @Override
    public void writeVideo(RtpVideoFrame frame, String streamId) throws IOException {
        if (videoWriter == null) {
            videoWriter = new VideoTrackWriter(file, videoTimescale);
            nextTrackId++;
        }

        videoWriter.writeFrame(frame);
        hasMedia = true;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public String getFileName() {
        return filePath;
    }
}
