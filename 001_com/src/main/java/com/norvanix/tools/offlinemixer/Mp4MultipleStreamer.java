/*
 * Mixes the tracks of one MP4 file on a background thread. The constructor groups tracks by media
 * session id into AVTracks with AAC and H264 agents. dataExtractor then advances a timeline in 10
 * ms steps, decodes each session's audio and video up to the current step, feeds them to
 * OfflineMixer and asks it to mix that step. A session whose next data lies more than 2 s ahead is
 * removed from the mixer. It plays again once its audio and video are within 2 s of each other and
 * one of them is due. stop closes the file and the mixer; getTracksInfoInString is a static JSON
 * description that needs no instance.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mp4.box.Avc1SampleEntry;
import com.norvanix.media.mp4.box.Mp4aBox;
import com.norvanix.media.mp4.container.Mp4TrackEdit;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.track.BaseTrack;
import com.norvanix.media.mp4.track.Mp4Container;
import com.norvanix.media.agent.codec.AacAgent;
import com.norvanix.media.agent.codec.H264Agent;
import com.norvanix.media.agent.codec.NoMediaException;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mp4MultipleStreamer {

	private static final Logger log = LoggerFactory.getLogger("MP4Streamer");

	/**
	 * Timeline advance per loop pass, in milliseconds.
	 */
	private static final int MULTIPLE_STREAMER_READ_STEP_IN_MS = 10;
	/**
	 * Gap in milliseconds beyond which a session counts as paused, and the largest audio/video
	 * offset at which it resumes.
	 */
	private static final int MULTIPLE_STREAMER_AUDIO_VIDEO_SYNC_INACCURACY_IN_MS = 2000;
	/**
	 * Guards reopening the file and starting the serving thread.
	 */
	private final Object lock = new Object();

	private final String url;
	private final Mp4Container movie;
	/**
	 * Keyed by media session id; an audio and a video track with the same id share one AVTrack.
	 */
	private final HashMap<String, AVTrack> avTracks = new HashMap<>();
	private boolean started = false;
	private final OfflineMixer mixer;
	private Thread servingThread;
	private final boolean shutdownServerOnFinish;

	public Mp4MultipleStreamer(MixerAgentFilter mediaFilter, String url, boolean shutdownServerOnFinish) throws Exception {
		this.url = url;
		this.shutdownServerOnFinish = shutdownServerOnFinish;

		this.mixer = new OfflineMixer(mediaFilter, url);
		// Every audio agent gets the same SSRC and payload type, as does every video agent.
		long audioSSRC = 1;
		int audioPT = 95;
		long videoSSRC = 2;
		int videoPT = 96;

		try {
			movie = openMovie();
			for (BaseTrack track: movie.getTrackList()) {
				String mediaSessionId = track.getMediaSessionId();
				String streamName = track.getStreamName();
				if (!avTracks.containsKey(mediaSessionId)) {
					avTracks.put(mediaSessionId, new AVTrack(streamName));
				}
				// Tracks that are neither audio nor video are ignored; a second track of the same
				// kind in one session aborts construction.
				if (track.getType().equals(MediaType.AUDIO)) {
					if (avTracks.get(mediaSessionId).getAudio() != null){
						throw new FileNotSupportedForMixer("File have two audio tracks with same mediaSessionId (ATOM TNAM)");
					}
					avTracks.get(mediaSessionId).setAudio(new AacAgent(track, audioSSRC, audioPT, mediaFilter));
				} else if (track.getType().equals(MediaType.VIDEO)) {
					if (avTracks.get(mediaSessionId).getVideo() != null){
						throw new FileNotSupportedForMixer("File have two video tracks with same mediaSessionId (ATOM TNAM)");
					}
					avTracks.get(mediaSessionId).setVideo(new H264Agent(track, videoSSRC, videoPT));
				}
			}
		} catch (Throwable e) {
			// On any failure the file and mixer are closed, or the server is shut down, before the
			// error is rethrown.
			log.error(e.getMessage());
			stop(shutdownServerOnFinish);
			throw e;
		}
	}

	private Mp4Container openMovie() throws Exception {
		synchronized (lock) {
			// movie is still null when this runs from the constructor, so nothing is closed then.
			closeMovie();
			return openMovie(url);
		}
	}

	private static Mp4Container openMovie(String url) throws IOException {
		InputStream istream = new BufferedInputStream(new FileInputStream(url));
		return new Mp4Container(istream, true);
	}

	public void start() {
		synchronized (lock) {
			// A second call does nothing; started is set before the thread starts so its loop
			// runs.
			if (servingThread == null) {
				started = true;
				servingThread = new Thread(this::dataExtractor);
				servingThread.start();
			}
		}
	}

	private void dataExtractor() {
		long mixStep = 0;

		// mixStep is the timeline position in milliseconds, starting at 0.
		while (started) {
			try {
				// With no tracks at all, allMatch is true and the loop ends at once.
				if (avTracks.values().stream().allMatch(AVTrack::isEnded)) break;
				for (Map.Entry<String, AVTrack> entry : avTracks.entrySet()) {
					String mediaId = entry.getKey();
					AVTrack avTrack = entry.getValue();
					if (avTrack.isEnded()) continue;
					String streamName = avTrack.getStreamName();

					AacAgent audio = avTrack.getAudio();
					H264Agent video = avTrack.getVideo();
					if (audio == null && video == null) {
						avTrack.setEnded(true);
						mixer.removeFromMixer(streamName);
						avTrack.resetAVPlaying();
						continue;
					}

					// Audio was playing and both its next decoded sample and the mixer's queued
					// audio are more than 2 s ahead while video is idle. For example, at mixStep
					// 5000, audio next at 8000 gives 3000 > 2000.
					if (!avTrack.isAudioNotPlaying()
                            && audio.getTimeMillis() - mixStep > MULTIPLE_STREAMER_AUDIO_VIDEO_SYNC_INACCURACY_IN_MS
                            && mixer.getNextAudioTime(streamName) - mixStep > MULTIPLE_STREAMER_AUDIO_VIDEO_SYNC_INACCURACY_IN_MS
                            && avTrack.isVideoNotPlaying()) {
						// then there is pause after audio track
						mixer.removeFromMixer(streamName);
						avTrack.resetAVPlaying();
						continue;
					}
					if (!avTrack.isVideoNotPlaying()
							&& video.getTimeMillis() - mixStep > MULTIPLE_STREAMER_AUDIO_VIDEO_SYNC_INACCURACY_IN_MS
							&& mixer.getNextVideoTime(streamName) - mixStep > MULTIPLE_STREAMER_AUDIO_VIDEO_SYNC_INACCURACY_IN_MS
                            && avTrack.isAudioNotPlaying()) {
						// then there is pause after video track
						mixer.removeFromMixer(streamName);
						avTrack.resetAVPlaying();
						continue;
					}
					// Both sides are playing but both next samples lie beyond the 2 s gap.
					if (!avTrack.isAudioNotPlaying()
							&& audio.getTimeMillis() - mixStep > MULTIPLE_STREAMER_AUDIO_VIDEO_SYNC_INACCURACY_IN_MS
							&& !avTrack.isVideoNotPlaying()
							&& video.getTimeMillis() - mixStep > MULTIPLE_STREAMER_AUDIO_VIDEO_SYNC_INACCURACY_IN_MS) {
						// both audio and video pause
						mixer.removeFromMixer(streamName);
						avTrack.resetAVPlaying();
						continue;
					}
					// Re-arms a session only when both agents exist, they are within 2 s of each
					// other, and at least one is due. For example, audio at 10000 and video at
					// 10500 with mixStep 10000 clear both flags.
					if (audio != null && video != null
							&& Math.abs(audio.getTimeMillis() - video.getTimeMillis()) < MULTIPLE_STREAMER_AUDIO_VIDEO_SYNC_INACCURACY_IN_MS
							&& (audio.getTimeMillis() <= mixStep || video.getTimeMillis() <= mixStep)) {
						avTrack.setAudioNotPlaying(false);
						avTrack.setVideoNotPlaying(false);
					}

					if (video != null) {
						// Decodes frames until the video time passes mixStep. NoMediaException
						// marks the end of the track: the agent is dropped, and the stream leaves
						// the mixer if audio is idle too.
						while (video.getTimeMillis() <= mixStep) {
							DecoderResult frame;
							try {
								frame = video.decodeFrame();
							} catch (NoMediaException e) {
								video.closeDecoder();
								avTrack.setVideo(null);
								avTrack.setVideoNotPlaying(true);
								if (avTrack.isAudioNotPlaying()) {
									mixer.removeFromMixer(streamName);
								}
								break;
							}
							if (frame == null) continue;

							// The extra reference keeps the frame alive while onVideo uses it.
							frame.incrementRef();
							avTrack.setVideoNotPlaying(false);
							mixer.onVideo(frame, String.valueOf(streamName), avTrack.isAudioNotPlaying());
							frame.decrementRef();
						}
					}

					// Audio is skipped while video is marked playing but the stream is not in the
					// mixer.
					if (!(!avTrack.isVideoNotPlaying() && !mixer.isStreamInMixer(streamName))
							&& audio != null) {
						while (audio.getTimeMillis() <= mixStep) {
							List<AudioDataChunk> chunks;
							try {
								chunks = audio.decode();
							} catch (NoMediaException e) {
								audio.release();
								avTrack.setAudio(null);
								avTrack.setAudioNotPlaying(true);
								if (avTrack.isVideoNotPlaying()) {
									mixer.removeFromMixer(streamName);
								}
								break;
							}
							// A null or empty decode result goes round the loop again without
							// touching the flags.
							if (chunks == null || chunks.isEmpty()) continue;

							for (AudioDataChunk chunk : chunks) {
								avTrack.setAudioNotPlaying(false);
								mixer.onAudio(chunk, String.valueOf(streamName), avTrack.isVideoNotPlaying());
							}
						}
					}
				}
				// Only after every session is fed up to mixStep is that step mixed and the
				// timeline advanced by 10 ms.
				mixer.mixIntoOneStream(mixStep);
				mixStep += MULTIPLE_STREAMER_READ_STEP_IN_MS;
			} catch (Exception e) {
				// Any exception ends the loop; stop runs either way after it.
				log.error("Got exception while mixing file " + this.url, e);
				break;
			}
		}
		stop(shutdownServerOnFinish);
	}

	/**
	 * From dataExtractor this interrupts the serving thread itself. shutdownServerOnFinish chooses
	 * between shutting the mixer down and just closing it.
	 */
	private void stop(boolean shutdownServerOnFinish) {
		started = false;
		if (this.servingThread != null) {
			this.servingThread.interrupt();
		}
		closeMovie();
		if (shutdownServerOnFinish) {
			mixer.shutdown();
		} else {
			mixer.close();
		}
	}

	private void closeMovie() {
		if (movie != null) {
			try {
				movie.close();
			} catch (IOException e) {
				log.warn("Failed to close movie " + url);
			}
		}
	}
	
	/**
	 * Returns a JSON array with one object per track, with every value written as a string.
	 * durationInMS is the whole file's duration, repeated on each track. sampleRate and channels
	 * appear only for audio, and width and height only for video; any track that is not video is
	 * read as an mp4a audio entry.
	 */
	public static String getTracksInfoInString(String mediaFile) throws IOException {
		List<Map<String, Object>> tracksList = new ArrayList<>();
		// This container is closed before returning.
		Mp4Container movie = Mp4MultipleStreamer.openMovie(mediaFile);
		try {
		for (BaseTrack track: movie.getTrackList()){
			String mediaSessionId = track.getMediaSessionId();
            String streamName = track.getStreamName();
            String trackId = String.valueOf(track.getTrackId());
            String trackType = track.getType().toString();
			String durationInMs = String.valueOf(movie.getDurationInMs());
			String timescale = String.valueOf(track.getTimescale2());

			String trackCodec = null;
			String sampleRate = null;
			String width = null;
			String height = null;
			String channels = null;
			
			if (MediaType.VIDEO.equals(track.getType())){
				Avc1SampleEntry entry = track.getMovieTrack().getSampleDescriptionBox().getAvc1();
				trackCodec = entry.getType();
				width = String.valueOf(entry.getWidth());
				height = String.valueOf(entry.getHeight());
			} else {
				Mp4aBox entry = track.getMovieTrack().getSampleDescriptionBox().getMp4a();
				trackCodec = entry.getType();
				sampleRate = String.valueOf(entry.getSampleRate());
				channels = String.valueOf(entry.getChannelCount());
			}
			
			Map<String, Object> tracksMap = new HashMap<String, Object>();
			tracksMap.put("trackId", trackId);
			tracksMap.put("mediaSessionId", mediaSessionId);
			tracksMap.put("streamName", streamName);
			tracksMap.put("trackType", trackType);
			tracksMap.put("durationInMS", durationInMs);
			tracksMap.put("timescale", timescale);
			tracksMap.put("trackCodec", trackCodec);
			if (sampleRate != null) tracksMap.put("sampleRate", sampleRate);
			if (channels != null) tracksMap.put("channels", channels);
			if (width != null) tracksMap.put("width", width);
			if (height != null) tracksMap.put("height", height);
			
			List<Map<String, String>> trackEditsList = new ArrayList<>();
			int durationCounter = 0;
			List<Mp4TrackEdit> edits= track.getEdits();
			for (Mp4TrackEdit edit : edits) {
				Map<String, String> editsMap = new HashMap<>();
				
				// A media time of -1 marks an empty edit, reported as a pause.
				String type = edit.getMediaTime() == -1 ? "pause" : "media";
				String startInMs = String.valueOf(durationCounter);
				// Segment durations are in seconds and are accumulated as int milliseconds. For
				// example, a 1.5 s pause then a 2.0 s media edit give 0–1500 and 1500–3500.
				durationCounter += edit.getSegmentDuration() * 1000.0;
				String endInMs = String.valueOf(durationCounter);
				
				editsMap.put("type", type);
				editsMap.put("startInMs", startInMs);
				editsMap.put("endInMs", endInMs);
				trackEditsList.add(editsMap);
			}

			tracksMap.put("trackEdits", trackEditsList);
			
			tracksList.add(tracksMap);
		}
		ObjectMapper om = new ObjectMapper();
		return om.writeValueAsString(tracksList);
		} finally {
			movie.close();
		}
	}	
}
