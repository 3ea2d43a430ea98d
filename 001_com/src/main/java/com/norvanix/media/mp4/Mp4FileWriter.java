/*
 * Records one or more named streams into a single MP4 through the base writer, keeping one
 * TrackIndex per stream name that gets an audio and a video track writer on the first chunk or
 * frame. Samples go straight into the shared temp file, while start times and pause lengths
 * collected by saveStartMediaTime and savePauseTimeInMS are handed to each track writer when
 * addTracks runs during MOOV building on close. addStream must come before writes for a name,
 * since writes for an unknown name are dropped.
 */
package com.norvanix.media.mp4;

import com.norvanix.media.mp4.box.ChunkOffset64Box;
import com.norvanix.media.mp4.box.StcoBox;
import com.norvanix.media.mp4.atom.MovieBox;
import com.norvanix.media.mp4.atom.TrackBox;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;
import com.norvanix.media.session.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * MP4 writer supporting current WCS output format
 */
public class Mp4FileWriter extends AbstractMp4Writer {
    private HashMap<String, TrackIndex> streams = new HashMap<>();

    public Mp4FileWriter(String filePath) throws IOException {
        super(filePath);
    }

    @Override
    public void addStream(long frameNumber, long audioDelta, String streamName) {
        // Repeated calls for one name keep the first TrackIndex; the session's stream name stored
        // here later becomes each track's handler name.
        if (!streams.containsKey(streamName)) {
            String stream = SessionManager.getInstance().getSession(streamName).getStream().getName();
            streams.put(streamName, new TrackIndex(stream));
        }
    }

    @Override
    public void removeStream(String stream) {

    }

    @Override
    protected long computeDuration() {
        // Each stream contributes one audio and one video candidate, and the largest becomes the
        // movie duration; with no streams the result is 0.
        List<Long> maxValues = new ArrayList<>();
        for (TrackIndex index : streams.values()) {
            long audioTrackDuration = 0;
            long videoTrackDuration = 0;
            if (index.getAudioWriter() != null) {
                audioTrackDuration = index.getAudioWriter().getScaledDuration();
            }
            if (index.getVideoWriter() != null) {
                videoTrackDuration = index.getVideoWriter().getScaledDuration();
            }

            // For example, audio scaled duration 5000, index duration 200 and total size 0 give
            // 5200, while video 4800 with timescale 0 gives 4800, so 5200 wins.
            Collections.addAll(maxValues, audioTrackDuration + index.getDuration() + index.getTotalSize(),
                    videoTrackDuration + index.getTimescale() + index.getTotalSize());
        }
        if (maxValues.isEmpty()) {
            return 0;
        } else {
            return Collections.max(maxValues);
        }
    }

    @Override
    protected void addTracks(MovieBox moov){
        for (TrackIndex index : streams.values()) {
            // For audio, the key-frame list becomes the media times and the index duration the
            // start offset; the video call uses the chunk-offset list and timescale instead. Both
            // get the pause list as empty edit durations and the total size as delay.
            addTrack(moov, index.getAudioWriter(), index.getSampleSizes(), index.getKeyFrames(), index.getDuration(), index.getTotalSize());
            addTrack(moov, index.getVideoWriter(), index.getSampleSizes(), index.getChunkOffsets(), index.getTimescale(), index.getTotalSize());
        }
    }

    private void addTrack(MovieBox moov, AbstractTrackWriter trackWriter, List<Long> sampleSize, List<Long> chunkOffsets, long duration, long startOffsetAudio) {
        if (trackWriter == null) {
            return;
        }

        TrackBox track = trackWriter.getMovie();

        // switch to 64-bit chunk offsets when the last offset does not fit into 32 bits
        ArrayList<Long> chunkOffset = track.getMedia().getMediaInformation().getSampleTable().getChunkOffsetAtom().getOffsetList();
        // The offset list must not be empty here, or get on the last index throws
        // IndexOutOfBoundsException.
        if (chunkOffset.get(chunkOffset.size() - 1) > Integer.MAX_VALUE) {
            track.getMedia().getMediaInformation().getSampleTable().addBox((StcoBox) null);
            track.getMedia().getMediaInformation().getSampleTable().addBox(new ChunkOffset64Box(chunkOffset));
        }

        trackWriter.setCreationTime(creationSeconds);
        trackWriter.setMediaTimes(chunkOffsets);//media times
        trackWriter.setEmptyEditDurations(sampleSize);
        trackWriter.setStartOffset(duration);
        trackWriter.setDelay(startOffsetAudio);

        // finish is called only after the creation time and all timing setters, and the track is
        // fetched again afterwards instead of reusing the earlier reference.
        trackWriter.finish();

        track = trackWriter.getMovie();
        moov.getTracks().add(track);
    }

    @Override
    public void writeAudio(AudioDataChunk chunk, String streamName) throws IOException {
        TrackIndex index = streams.get(streamName);
        // Set before the null check, so close keeps the output file even if every chunk went to an
        // unknown stream name.
        hasMedia = true;
        if (index == null) {
            //sometimes we don't have index
            return;
        }

        if (index.getAudioWriter() == null) {
            // The audio timescale is the sample rate of the first chunk's codec; the shared
            // nextTrackId is advanced so each track writer gets its own id.
            index.setAudioWriter(new AudioTrackWriter(file, chunk.codec.getSampleRate(), nextTrackId));
            index.getAudioWriter().setHandlerName(index.getName());
            index.getAudioWriter().setTrackName(streamName);
            nextTrackId++;
        }
        index.getAudioWriter().writeSample(chunk);
    }

    @Override
    public void writeVideo(RtpVideoFrame frame, String stream) throws IOException {
        hasMedia = true;
        TrackIndex index = streams.get(stream);
        if (index == null) {
            //sometimes we don't have index
            return;
        }
        if (index.getVideoWriter() == null) {
            index.setVideoWriter(new VideoTrackWriter(file, 90000L, nextTrackId));
            index.getVideoWriter().setHandlerName(index.getName());
            index.getVideoWriter().setTrackName(stream);
            nextTrackId++;
        }
        index.getVideoWriter().writeFrame(frame);
    }

    @Override
    public long getDuration() {
        duration = computeDuration();
        return duration;
    }

    @Override
    public void saveStartMediaTime(String streamId) {
        if (!streams.containsKey(streamId)){
            return;
        }

        long maxTime = computeDuration();
        //calc duration

        //audio track
        if(streams.get(streamId).getAudioWriter() == null){
            // With no audio writer yet, the media time is 0 and the current maximum duration is
            // stored as the audio start offset; otherwise the raw duration written so far marks
            // where this segment starts.
            streams.get(streamId).addKeyFrame(0);
            streams.get(streamId).setDuration(maxTime);
        } else {
            streams.get(streamId).addKeyFrame(streams.get(streamId).getAudioWriter().getRawDuration());
        }

        //video track
        if(streams.get(streamId).getVideoWriter() == null){
            // Same rule for video, storing the maximum as the index timescale, which addTracks
            // passes as the video start offset.
            streams.get(streamId).addChunkOffset(0);
            streams.get(streamId).setTimescale(maxTime);
        } else {
            streams.get(streamId).addChunkOffset(streams.get(streamId).getVideoWriter().getRawDuration());
        }
    }

    @Override
    public void savePauseTimeInMS(long currentPause, String streamId) {
        if (!streams.containsKey(streamId)){
            return;
        }
        // Pause lengths are appended in call order; unknown ids are ignored.
        streams.get(streamId).addSampleSize(currentPause);
    }


}
