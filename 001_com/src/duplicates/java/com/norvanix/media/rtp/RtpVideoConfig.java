/*
 * Video encoder configuration bound to a media session. It holds the negotiated codec list, and
 * each codec selection pushes the codec name to the session stream and SIP call. It then derives
 * resolution, H.264 profile, level and packetization mode from the client format, the media config
 * and the settings. These values are applied in layers (client values, then the global forced
 * profile-level setting, then per-instance forced profile and level), so the later layers win.
 * selectCodecByPt switches codecs by RTP payload type, clone rebuilds an equivalent config, and
 * applyOverrides takes optional caller tuning.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.session.MediaContext;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.h264.H264Profile;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.video.FmtpParameter;
import com.norvanix.media.video.VideoResolution;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sip.call.SipCallImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpVideoConfig extends VideoConfig {
    private static Logger LOG = LoggerFactory.getLogger("RtpVideoConfig");
    static String forceProfileLevel = null;
    static {
        forceProfileLevel = Settings.FORCE_PROFILE_LEVEL.getValue();
        LOG.info("force_profile_level: " + forceProfileLevel);
    }


    /**
     * Supported codecs
     */
    private List<AudioCodec> codecs;
    /**
     * Media Context
     */
    private MediaContext context;
    /**
     * Forced profile
     */
    private int forcedProfile = -1;
    /**
     * Forced level
     */
    private int forcedLevel = -1;
    /**
     * Sequence header
     */
    private byte[] sequenceHeader = new byte[0];

    /**
     * codecs must hold at least one entry, because the first one becomes the current codec
     * immediately. setCodec also needs the context's media session, so construction already
     * updates the session stream and SIP call.
     */
    public RtpVideoConfig(List<AudioCodec> codecs, MediaContext context) {
        this.codecs = codecs;
        this.context = context;
        setCodec(this.codecs.get(0));
    }

    /**
     * bitrate and quality are assigned after the first setCodec, so that call still sees their
     * inherited values.
     */
    public RtpVideoConfig(List<AudioCodec> codecs, MediaContext context, long bitrate) {
        this(codecs, context);
        this.bitrate = bitrate;
    }

    public RtpVideoConfig(List<AudioCodec> codecs, MediaContext context, long bitrate, int quality) {
        this(codecs, context, bitrate);
        this.quality = quality;
    }

    /**
     * @return the context
     */
    public MediaContext getContext() {
        return context;
    }

    public boolean hasSequenceHeader() {
        return sequenceHeader.length > 0;
    }

    public byte[] getSequenceHeader() {
        return sequenceHeader;
    }

    public void setSequenceHeader(byte[] sequenceHeader) {
        this.sequenceHeader = sequenceHeader;
    }

    /**
     * Returns true only when the codec actually changes; no current codec, or a pt equal to the
     * current one, gives false. If several list entries share pt, the last one wins, because the
     * loop does not stop at a match.
     */
    public boolean selectCodecByPt(int pt) {
        if (codecObj == null) {
            return false;
        }

        if (pt == codecObj.getPt()) {
            return false;
        }

        AudioCodec newCodec = null;
        for (AudioCodec codec : codecs) {
            if (pt == codec.getPt()) {
                newCodec = codec;
            }
        }
        if (newCodec != null) {
            setCodec(newCodec);
            return true;
        }
        LOG.info("Codec not found; pt - " + pt + "; current pt - " + codecObj.getPt());
        return false;
    }

    /**
     * True when pt matches the current codec or any listed codec, so a current codec that is
     * missing from the list is still accepted.
     */
    public boolean supportsPt(int pt) {
        if (codecObj != null && codecObj.getPt() == pt) {
            return true;
        }
        for (Iterator<AudioCodec> it = codecs.iterator(); it.hasNext();) {
            AudioCodec codec = it.next();
            if (codec.getPt() == pt) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param codec the codec to find
     * @return the equal codec from the supported list, or null
     */
    public AudioCodec findCodec(AudioCodec codec) {
        // Matching uses AudioCodec.equals, and the list's own instance is returned rather than the
        // argument.
        for (Iterator<AudioCodec> it = codecs.iterator(); it.hasNext();) {
            AudioCodec c = it.next();
            if (c.equals(codec)) {
                return c;
            }
        }

        return null;
    }

    @Override
    public void setCodec(AudioCodec codec) {
        super.setCodec(codec);

        MediaSession session = context.getMediaSession();

        // The stream is optional. Without one, only the SIP call and the resolution are updated.
        if (session.getStream() != null) {
            session.getStream().setVideoCodec(codec.getName());
        }
        
        SipCallImpl sipCall = session.getSipCall();
        
        if (sipCall != null) {
            // If this session is the call's SIP media session, the name goes to the remote codec
            // field; otherwise it goes to the local one.
            if (session.equals(sipCall.getSipMediaSession())) {
                sipCall.setRemoteVideoCodec(codec.getName());
            } else {
                sipCall.setLocalVideoCodec(codec.getName());
            }
        }

        VideoFormat vf = getContext().getVideoFormat();
        MediaConfig mediaConfig = this.context.getMediaClient().getMediaConfig();
        // Codecs other than H264, FLV, VP8 and MPV leave the resolution unchanged at this point.
        if ("H264".equals(codec.getName())) {
            configureH264(codec, vf, mediaConfig);
        } else if ("FLV".equals(codec.getName())
                || "VP8".equals(codec.getName())
                || "MPV".equals(codec.getName())) {
            VideoResolution videoResolution = new VideoResolution(mediaConfig.getWidth(), mediaConfig.getHeight());
            setVideoResolution(videoResolution);
        }
        
        // Force client requested video resolution if this option enabled
        if (Settings.FORCE_CLIENT_REQUESTED_VIDEO_RESOLUTION.getValue()) {
            VideoResolution forcedResolution;
            // The client's video format takes priority over the media config. If neither gives a
            // usable height, nothing is forced and resample keeps its earlier value.
            if (vf.getHeight() != null && vf.getHeight() > 0) {
                resample = true;
                forcedResolution = new VideoResolution(vf.getWidth(), vf.getHeight());
                LOG.info("Force client requested resolution:" + forcedResolution);
                setVideoResolution(forcedResolution);
            } else if (mediaConfig.getHeight() != 0) {
                resample = true;
                forcedResolution = new VideoResolution(mediaConfig.getWidth(), mediaConfig.getHeight());
                LOG.info("Force client requested resolution:" + forcedResolution);
                setVideoResolution(forcedResolution);
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.info("video config:\n" + this);
        }
    }

    private void configureH264(AudioCodec codec, VideoFormat vf, MediaConfig mediaConfig) {
        List formats = codec.getFormats();
        VideoResolution defaultVideoResolution = new VideoResolution(mediaConfig.getWidth(), mediaConfig.getHeight());
        String profileLevelId = FmtpParameter.getProfileLevelId(formats);
        H264Profile clientProfile = new H264Profile(profileLevelId);
        if (LOG.isDebugEnabled()) {
            LOG.info("profile: " + clientProfile);
        }
        // A client level value of 10 pins the resolution to 176x144, whatever the format or media
        // config says.
        if (clientProfile.getLevel() == 10) {
            VideoResolution videoResolution = new VideoResolution(176, 144);
            setVideoResolution(videoResolution);
        } else {
            // The media config size is used only when the client format gives neither width nor
            // height.
            if (vf.getWidth() == null && vf.getHeight() == null) {
                setVideoResolution(defaultVideoResolution);
            } else {
                setVideoResolution(new VideoResolution(vf.getWidth(), vf.getHeight()));
            }
            LOG.info("VideoResolution {}", new VideoResolution(width, height));
        }

        List<VideoResolution> videoResolutions = new ArrayList<>();
        // A parse failure is logged and leaves the list empty, which skips the fallback below.
        try {
            videoResolutions = VideoResolution.parseList(mediaConfig.getSupportedResolutions());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        // Fall back to the first supported resolution that fits into the current one
        if (!videoResolutions.contains(new VideoResolution(width, height))) {
            for (VideoResolution videoResolution : videoResolutions) {
                if (videoResolution.getWidth() <= this.width && videoResolution.getHeight() <= this.height) {
                    setVideoResolution(videoResolution);
                    break;
                }
            }
        }

        setProfile(clientProfile.getProfile());
        setLevel(clientProfile.getLevel());

        // The global setting replaces the client profile and level. It also resets the resolution
        // to the media config size, which undoes any fallback chosen above.
        if (forceProfileLevel != null) {
            H264Profile forceProfile = new H264Profile(forceProfileLevel);
            setProfile(forceProfile.getProfile());
            setLevel(forceProfile.getLevel());
            setVideoResolution(new VideoResolution(mediaConfig.getWidth(), mediaConfig.getHeight()));
        }
        
        // Per-instance forced values are applied last, so they win over both the client profile
        // and the global setting.
        if (forcedLevel > -1) {
            setLevel(forcedLevel);
        }
        if (forcedProfile > -1) {
            setProfile(forcedProfile);
        }
        setPacketizationMode(FmtpParameter.getPacketizationMode(formats));
    }

    @Override
    public RtpVideoConfig clone() {
        // The constructor applies the first listed codec, and setCodec then applies the current
        // one. Cloning therefore repeats the session and SIP call updates.
        RtpVideoConfig config = new RtpVideoConfig(codecs, context, bitrate, quality);
        config.setCodec(codecObj);
        config.setPreset(preset);
        config.setVideoResolution(new VideoResolution(width, height));
        config.setExtradata(extradata);
        config.setPacketizationMode(packetizationMode);
        // setForcedProfile and setForcedLevel also overwrite profile and level, even with the -1
        // unset value. That is why the real profile and level are copied after them.
        config.setForcedProfile(forcedProfile);
        config.setForcedLevel(forcedLevel);

        config.setProfile(profile);
        config.setLevel(level);
        config.setGopSize(gopSize);
        config.setFps(fps);
        config.setEncoderPriority(encoderPriority);
        config.setWatermark(watermark);
        return config;
    }

    @Override
    public String toString() {
        // Multi-line dump used by the debug log at the end of setCodec.
        StringBuilder sb = new StringBuilder("RtpVideoConfig{");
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
        sb.append( "\n}");
        return sb.toString();
    }

    /**
     * -1 is the unset marker and is reported as null.
     */
    public Integer getForcedProfile() {
        return forcedProfile > -1 ? forcedProfile : null;
    }

    public void setForcedProfile(int forcedProfile) {
        this.forcedProfile = forcedProfile;
        // We also need to overwrite the profile value for the encoder
        setProfile(forcedProfile);
    }
    
    public Integer getForcedLevel() {
        return forcedLevel > -1 ? forcedLevel : null;
    }

    public void setForcedLevel(int forcedLevel) {
        this.forcedLevel = forcedLevel;
        // We also need to overwrite the level value for the encoder
        setLevel(forcedLevel);
    }

    public void applyOverrides(Long bitrate, Integer quality, String encoderPriority, Integer fps, Integer gopSize, Integer forcedProfile, Integer forcedLevel, String preset) {
        // A null or non-positive number leaves the current value untouched.
        if (bitrate != null && bitrate > 0) {
            setBitrate(bitrate);
        }
        if (quality != null && quality > 0) {
            setQuality(quality);
        }
        // Only these three encoder names are accepted. They are compared case-insensitively and
        // stored as given; anything else is ignored.
        if ("FF".equalsIgnoreCase(encoderPriority) || "OPENH264".equalsIgnoreCase(encoderPriority) || "CUDA".equalsIgnoreCase(encoderPriority)) {
            setEncoderPriority(encoderPriority);
        }
        if (fps != null && fps > 0) {
            setFps(fps);
        }
        if (gopSize != null && gopSize > 0) {
            setGopSize(gopSize);
        }
        // Any non-null forced profile or level is applied, including a negative one. A negative
        // value marks the forced value unset but is still passed to setProfile or setLevel.
        if (forcedProfile != null) {
            setForcedProfile(forcedProfile);
        }
        if (forcedLevel != null) {
            setForcedLevel(forcedLevel);
        }
        if (preset != null) {
            setPreset(preset);
        }
    }
}
