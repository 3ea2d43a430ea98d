/*
 * Encoder settings for one RTP video session, built over a negotiated codec list whose first entry
 * is selected on construction. Selecting a codec passes its name to the session's stream and SIP
 * call, then sets the resolution. For H.264 that comes from the profile-level-id in the codec's
 * fmtp, the streamer's requested size or the media config, narrowed to a supported size, followed
 * by the forced profile-level and the per-config overrides. For FLV, VP8 and MPV it comes from the
 * media config. A setting can then force the client's requested size with resampling. applyConfig
 * filters incoming tunables and clone copies them, with -1 marking an unset override.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.h264.H264Profile;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.VideoSession;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sip.call.SipCallImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpVideoConfig extends VideoConfig {
    private static Logger LOG = LoggerFactory.getLogger("RtpVideoConfig");
    /**
     * Read once in the static block below; when non-null it replaces the negotiated profile and
     * level on every H.264 selection and resets the resolution to the media config.
     */
    static String forcedProfileLevel = null;

    private List<Codec> codecs;

    private VideoSession context;

    /**
     * codecs must be non-empty, and context must already reach a media session and a media client,
     * because setCodec runs here.
     */
    public RtpVideoConfig(List<Codec> codecs, VideoSession context) {
        this.codecs = codecs;
        this.context = context;
        setCodec(this.codecs.get(0));
    }

    /**
     * bitrate is assigned after the codec is selected, so setCodec does not see it.
     */
    public RtpVideoConfig(List<Codec> codecs, VideoSession context, long bitrate) {
        this(codecs, context);
        this.bitrate = bitrate;
    }

    public RtpVideoConfig(List<Codec> codecs, VideoSession context, long bitrate, int quality) {
        this(codecs, context, bitrate);
        this.quality = quality;
    }

    public VideoSession getContext() {
        return context;
    }

    /**
     * Empty by default, so hasExtraBytes stays false until a non-empty array is stored.
     */
    private byte[] extraBytes = new byte[0];

    public boolean hasExtraBytes() {
        return extraBytes.length > 0;
    }

    public byte[] getExtraBytes() {
        return extraBytes;
    }

    public void storeExtraBytes(byte[] extraBytes) {
        this.extraBytes = extraBytes;
    }

    /**
     * Returns true only when pt differs from the current codec and a listed codec has it. If
     * several match, the last one in the list is chosen. Returns false with no current codec, with
     * the same pt or with an unknown pt.
     */
    public boolean selectCodecByPt(int pt) {
        if (codecObj == null) {
            return false;
        }
        if (pt != codecObj.getPt()) {
            Codec selectedCodec = null;
            for (Codec codec : codecs) {
                if (pt == codec.getPt()) {
                    selectedCodec = codec;
                }
            }
            if (selectedCodec == null) {
                LOG.info("Codec not found; pt - " + pt + "; current pt - " + codecObj.getPt());
            } else {
                setCodec(selectedCodec);
                return true;
            }
        }
        return false;
    }

    /**
     * The current codec is checked first, since it may not be in the list.
     */
    public boolean hasCodecPt(int pt) {
        if (codecObj != null && codecObj.getPt() == pt) {
            return true;
        }
        for (Codec codec : codecs) {
            if (codec.getPt() == pt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by equals and returns the list's own instance, or null.
     */
    public Codec findCodec(Codec codec) {
        for (Codec c : codecs) {
            if (c.equals(codec)) {
                return c;
            }
        }
        return null;
    }

    static {
        forcedProfileLevel = Settings.FORCE_PROFILE_LEVEL.getValue();
        LOG.info("force_profile_level: " + forcedProfileLevel);
    }

    @Override
    public void setCodec(Codec codec) {
        super.setCodec(codec);
        MediaSession session = context.getMediaSession();

        if (session.getStream() != null) {
            session.getStream().setVideoCodec(codec.getName());
        }
        SipCallImpl sipCall2 = session.getSipCall();
        if (sipCall2 != null) {
            // The codec is recorded as remote when this session is the call's SIP media session,
            // and as local otherwise.
            if (session.equals(sipCall2.getSipMediaSession())) {
                sipCall2.setRemoteVideoCodec(codec.getName());
            } else {
                sipCall2.setLocalVideoCodec(codec.getName());
            }
        }

        VideoFormat videoFormat = context.getVideoFormat();
        MediaConfig mc = context.getMediaClient().getMediaConfig();
        if ("H264".equals(codec.getName())) {
            applyH264Profile(codec, videoFormat, mc);
        } else if ("FLV".equals(codec.getName()) || "VP8".equals(codec.getName()) || "MPV".equals(codec.getName())) {
            // These codecs take the media config size with no profile logic.
            setVideoResolution(new VideoResolution(mc.getWidth(), mc.getHeight()));
        }
        if (Settings.FORCE_CLIENT_REQUESTED_VIDEO_RESOLUTION.getValue()) {
            VideoResolution videoResolution;
            // The streamer's size is used when both dimensions are set and the height is positive;
            // otherwise the media config size is used if its height is non-zero, or the resolution
            // is left as it was.
            if (videoFormat.getStreamerWidth() != null && videoFormat.getStreamerHeight() != null && videoFormat.getStreamerHeight() > 0) {
                resample = true;
                videoResolution = new VideoResolution(videoFormat.getStreamerWidth(), videoFormat.getStreamerHeight());
                LOG.info("Force client requested resolution:" + videoResolution);
                setVideoResolution(videoResolution);
            } else {
                if (mc.getHeight() != 0) {
                    resample = true;
                    videoResolution = new VideoResolution(mc.getWidth(), mc.getHeight());
                    LOG.info("Force client requested resolution:" + videoResolution);
                    setVideoResolution(videoResolution);
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.info("video config:\n" + this);
        }
    }

    private void applyH264Profile(Codec codec, VideoFormat videoFormat, MediaConfig mc) {
        List<FmtpParams> fmtpParametersAsString = codec.getFormats();
        VideoResolution mcDefaultResolution = new VideoResolution(mc.getWidth(), mc.getHeight());
        String pl = FmtpParams.getProfileLevelId(fmtpParametersAsString);
        H264Profile profile = new H264Profile(pl);
        if (LOG.isDebugEnabled()) {
            LOG.info("profile: " + profile);
        }
        // Level 10 (level 1.0) fixes the size at 176x144 whatever the client asked for.
        if (profile.getLevel() == 10) {
            setVideoResolution(new VideoResolution(176, 144));
        } else {
                VideoResolution videoFormatResolution;
                if ((videoFormat.getStreamerWidth() != null && videoFormat.getStreamerHeight() != null)) {
                    videoFormatResolution = new VideoResolution(videoFormat.getStreamerWidth(), videoFormat.getStreamerHeight());
                    setVideoResolution(videoFormatResolution);
                } else {
                    //client has not shown preferred resolution
                    //use the media config resolution
                    setVideoResolution(mcDefaultResolution);
                }
                // width and height are the base class fields just updated by setVideoResolution.
                LOG.info("VideoResolution {}", new VideoResolution(width, height));
        }
        List<VideoResolution> supportedResolutions = new ArrayList<>();
        try {
            // If parsing fails the list stays empty, no supported size can match, and the current
            // size is kept.
            supportedResolutions = VideoResolution.parseList(mc.getSupportedResolutions());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        boolean resolutionIsFound = supportedResolutions.contains(new VideoResolution(width, height));
        if (!resolutionIsFound) {
            // Try to provide resolution that is smaller or equal to the current one
            for (VideoResolution supportedResolution : supportedResolutions) {
                if (supportedResolution.getWidth() <= width && supportedResolution.getHeight() <= height) {
                    setVideoResolution(supportedResolution);
                    break;
                }
            }
        }

        setProfile(profile.getProfile());
        setLevel(profile.getLevel());

        if (forcedProfileLevel != null) {
            H264Profile forcedProfile = new H264Profile(forcedProfileLevel);
            setProfile(forcedProfile.getProfile());
            setLevel(forcedProfile.getLevel());
            // The forced profile-level also discards the resolution chosen above in favour of the
            // media config size.
            setVideoResolution(new VideoResolution(mc.getWidth(), mc.getHeight()));
        }

        // Apply level and profile overrides
        if (levelOverride > -1) {
            // Overrides run after the forced profile-level, so an explicit override wins over
            // both.
            setLevel(levelOverride);
        }

        if (profileOverride > -1) {
            setProfile(profileOverride);
        }

        // The packetization mode always comes from the codec's fmtp, whatever the overrides.
        setPacketizationMode(FmtpParams.getPacketizationMode(fmtpParametersAsString));
    }

    @Override
    public RtpVideoConfig clone() {
        // The constructor selects the first codec, so the current codec is selected again and the
        // fields are then copied over what that produced.
        RtpVideoConfig out = new RtpVideoConfig(codecs, context, bitrate, quality);
        out.setCodec(codecObj);
        out.setPreset(preset);
        // Copied after setCodec so the clone keeps this size rather than one recomputed from the
        // session.
        out.setVideoResolution(new VideoResolution(width, height));
        out.setResample(resample);
        out.setExtradata(extradata);
        out.setPacketizationMode(packetizationMode);

        out.setProfileOverride(profileOverride);
        out.setLevelOverride(levelOverride);
        // The override setters above call setProfile and setLevel even with -1, so the real
        // profile and level are copied after them.
        out.setProfile(profile);
        out.setLevel(level);

        out.setGopSize(gopSize);
        out.setFps(fps);
        out.setEncoderPriority(encoderPriority);

        out.setWatermark(watermark);

        return out;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RtpVideoConfig{");
        sb.append("\ncodecObj=").append(codecObj);
        sb.append(", \nwidth=").append(width);
        sb.append(", \nheight=").append(height);
        sb.append(", \nprofile=").append(profile);
        sb.append(", \nlevel=").append(level);
        sb.append(", \nextradata=").append(Arrays.toString(extradata));
        sb.append(", \npacketizationMode=").append(packetizationMode);
        sb.append(", \nbitrate=").append(bitrate);
        sb.append(", \nquality=").append(quality);
        sb.append(", \nresample=").append(resample);
        sb.append(", \nencoderPriority='").append(encoderPriority).append('\'');
        sb.append(", \ngopSize=").append(gopSize);
        sb.append(", \nfps=").append(fps);
        sb.append(", \npreset='").append(preset).append('\'');
        sb.append("\n}");
        return sb.toString();
    }

    /**
     * null means no override; any value from zero up is returned.
     */
    public Integer getProfileOverride() {
        return profileOverride > -1 ? profileOverride : null;
    }

    /**
     * Sets the profile at once as well, including -1.
     */
    public void setProfileOverride(int profileOverride) {
        this.profileOverride = profileOverride;
        setProfile(profileOverride);
    }

    public Integer getLevelOverride() {
        return levelOverride > -1 ? levelOverride : null;
    }

    public void setLevelOverride(int levelOverride) {
        this.levelOverride = levelOverride;
        setLevel(levelOverride);
    }

    /**
     * -1 means no override, and applyH264Profile skips overrides at that value.
     */
    private int profileOverride = -1;
    private int levelOverride = -1;

    /**
     * Apply the given video configuration values; null or non-positive values are ignored
     */
    public void applyConfig(Long bitrate, Integer quality, String encoderPriority, Integer fps, Integer gopSize,
        Integer profileOverride, Integer levelOverride, String preset) {
        if (bitrate != null && bitrate > 0) {
            setBitrate(bitrate);
        }
        if (quality != null && quality > 0) {
            setQuality(quality);
        }
        // Only these three encoder names are accepted, in any letter case; any other value leaves
        // the priority unchanged.
        if ("FF".equalsIgnoreCase(encoderPriority) || "OPENH264".equalsIgnoreCase(encoderPriority) ||
            "CUDA".equalsIgnoreCase(encoderPriority)) {
            setEncoderPriority(encoderPriority);
        }
        if (fps != null && fps > 0) {
            setFps(fps);
        }
        if (gopSize != null && gopSize > 0) {
            setGopSize(gopSize);
        }
        // Unlike the fields above, overrides are taken at any value, and a negative one clears the
        // override while still passing that value to setProfile or setLevel.
        if (profileOverride != null) {
            setProfileOverride(profileOverride);
        }
        if (levelOverride != null) {
            setLevelOverride(levelOverride);
        }
        if (preset != null) {
            setPreset(preset);
        }
    }
}
