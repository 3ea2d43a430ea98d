/*
 * Converts a track from the track model into this package's Track types: audio, single video, or a
 * group of video tracks, chosen by media type and the composite flag. createTrack picks the
 * builder, and each builder re-checks the type itself and returns null when it does not match.
 */
package com.norvanix.sfu.model;

import com.norvanix.routing.session.MediaType;

public class TrackFactory {

	public static Track createTrack(com.norvanix.track.model.Track original) {
		// Stays null for a media type that is neither audio nor video, so callers must handle a
		// null result.
		Track result = null;
		if (original.getType().equals(MediaType.AUDIO)) {
			result = createAudioTrack(original);
		} else if (original.getType().equals(MediaType.VIDEO)) {
			// A composite video becomes a group whose members are built from its sub-tracks.
			if (original.isComposite()) {
				result = createVideoGroup(original);
			} else {
				result = createVideoTrack(original);
			}
		}
		return result;
	}

	public static Track createAudioTrack(com.norvanix.track.model.Track original) {
		// Direct callers passing a non-audio track get null instead of an AudioTrack.
		if (!MediaType.AUDIO.equals(original.getType()))
			return null;
		AudioTrack result = new AudioTrack();
		result.setTrackId(original.getId());
		result.setCodecName(original.getRecvCodec().getName());
		result.setChannels(original.getRecvCodec().getChannels());
		result.setSampleRate(original.getRecvCodec().getSampleRate());
		// Bitrate and enabled state come from the send statistics, while codec details come from
		// the receive codec.
		result.setBitrate(original.getSendStats().getBitrate());
		result.setEnabled(original.getSendStats().isActive());
		return result;
	}

	public static Track createVideoTrack(com.norvanix.track.model.Track original) {
		if (!MediaType.VIDEO.equals(original.getType()))
			return null;
		VideoTrack result = new VideoTrack();
		result.setTrackId(original.getId());
		result.setBitrate(original.getSendStats().getBitrate());
		result.setFrameRate(original.getSendStats().getFrameRate());
		result.setWidth(original.getSendStats().getResolution().getWidth());
		result.setHeight(original.getSendStats().getResolution().getHeight());
		result.setCodecName(original.getRecvCodec().getName());
		result.setEnabled(original.getSendStats().isActive());
		return result;
	}

	public static Track createVideoGroup(com.norvanix.track.model.Track original) {
		if (!MediaType.VIDEO.equals(original.getType()))
			return null;
		if (!original.isComposite())
			return null;
		TrackGroup result = new TrackGroup();
		result.setTrackId(original.getId());
		for (com.norvanix.track.model.Track track: original.getSubTracks()) {
			// Each sub-track is keyed by its label, or by its SSRC as a decimal string when the
			// label is null; a non-video sub-track is stored as a null value.
			result.getTracks().put(track.getLabel() != null ? track.getLabel() : String.valueOf(track.getReceiveParams().getSsrc()), createVideoTrack(track));
		}
		return result;
	}

}
