/*
 * Collects stream metadata from two sources. The setters are fed while media flows: setAudioInfo
 * takes an audio codec, and the width and height setters take video figures. apply reads an
 * onMetaData map received from a publisher. toMap turns what was collected back into an onMetaData
 * object. The info flags say real values are held, while the advertised flags only say the stream
 * announced that medium.
 */
package com.norvanix.server.remote.rtmp;

import com.norvanix.media.codec.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stream metadata as RTMP onMetaData carries it: video size and frame rate, audio codec, rate
 * and channels, and which media the stream announces.
 */
public class PlayMetaData {

    /** FLV codec ids of onMetaData */
    private static final double AVC_CODEC_ID = 7;

    private int width;
    private int height;
    private double frameRate;
    /**
     * Set by either dimension setter; toMap writes the video keys only once this is true.
     */
    private boolean videoInfo;
    private String audioCodec;
    /**
     * Stays -1 until setAudioInfo copies the codec's FLV audio type, which can itself be -1 for a
     * codec without one.
     */
    private int audioCodecId = -1;
    private int audioSampleRate;
    private int audioChannels;
    /**
     * Both advertised flags are kept apart from the info flags: apply sets them from the codec id
     * keys alone, and their setters can clear them without touching the stored values.
     */
    private boolean audioAdvertised;
    private boolean videoAdvertised;
    /**
     * toMap writes this only when it is non-zero, so 0 means no orientation entry.
     */
    private int orientation;

    /**
     * Video parameters announced by the stream.
     */
    public static class VideoParameters {
        private final int width;
        private final int height;
        private final double frameRate;

        public VideoParameters(int width, int height, double frameRate) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public double getFrameRate() {
            return frameRate;
        }
    }

    public boolean hasAudioInfo() {
        // Audio counts as known only after setAudioInfo has stored a codec name; apply never sets
        // it, so a publisher's onMetaData alone leaves this false.
        return audioCodec != null;
    }

    public boolean hasVideoInfo() {
        return videoInfo;
    }

    public void setAudioInfo(Codec codec) {
        audioCodec = codec.getName();
        audioCodecId = codec.getSwfBitsAudioType();
        audioSampleRate = codec.getSampleRate();
        // A codec that gives no channel count is taken as mono, which toMap reports as stereo
        // false.
        audioChannels = codec.getChannels() == null ? 1 : codec.getChannels();
        audioAdvertised = true;
    }

    public void setWidth(int width) {
        this.width = width;
        videoInfo = true;
        // Either dimension alone marks video as known; the other dimension keeps its earlier
        // value, 0 if never set.
        videoAdvertised = true;
    }

    public void setHeight(int height) {
        this.height = height;
        videoInfo = true;
        videoAdvertised = true;
    }

    public void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getFrameRate() {
        return frameRate;
    }

    public VideoParameters getVideoParameters() {
        return new VideoParameters(width, height, frameRate);
    }

    public boolean isAudioAdvertised() {
        return audioAdvertised;
    }

    public void setAudioAdvertised(boolean audioAdvertised) {
        this.audioAdvertised = audioAdvertised;
    }

    public boolean isVideoAdvertised() {
        return videoAdvertised;
    }

    public void setVideoAdvertised(boolean videoAdvertised) {
        this.videoAdvertised = videoAdvertised;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Reads an onMetaData object sent by an RTMP publisher: width, height, framerate, and the
     * presence of videocodecid / audiocodecid.
     */
    public void apply(Map<String, Object> data) {
        if (data.get("width") instanceof Number) {
            setWidth(((Number) data.get("width")).intValue());
        }
        if (data.get("height") instanceof Number) {
            setHeight(((Number) data.get("height")).intValue());
        }
        // framerate wins whenever the key exists, even if its value is not a number;
        // videoframerate is read only when framerate is absent. Example: {framerate: "x",
        // videoframerate: 25} leaves the rate unchanged.
        Object rate = data.containsKey("framerate") ? data.get("framerate") : data.get("videoframerate");
        if (rate instanceof Number) {
            frameRate = ((Number) rate).doubleValue();
        }
        // Only the presence of the key counts; the codec id value is not stored.
        if (data.containsKey("videocodecid")) {
            videoAdvertised = true;
        }
        if (data.containsKey("audiocodecid")) {
            audioAdvertised = true;
            // The sample rate is read only next to an audiocodecid, and toMap ignores it until
            // setAudioInfo has set a codec name.
            if (data.get("audiosamplerate") instanceof Number) {
                audioSampleRate = ((Number) data.get("audiosamplerate")).intValue();
            }
        }
    }

    /**
     * @return the onMetaData object
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (videoInfo) {
            // AMF has one number type, so every numeric value goes into the map as a double.
            map.put("width", (double) width);
            map.put("height", (double) height);
            map.put("framerate", frameRate);
            // Video is reported with AVC id 7 for every stream that has video info.
            map.put("videocodecid", AVC_CODEC_ID);
        }
        if (audioCodec != null) {
            map.put("audiocodecid", (double) audioCodecId);
            map.put("audiosamplerate", (double) audioSampleRate);
            map.put("audiochannels", (double) audioChannels);
            // Derived from the channel count: 2 channels give true, 1 gives false.
            map.put("stereo", audioChannels > 1);
        }
        if (orientation != 0) {
            map.put("orientation", (double) orientation);
        }
        return map;
    }

    @Override
    public String toString() {
        // Shows the onMetaData object exactly as toMap builds it.
        return "PlayMetaData" + toMap();
    }
}
