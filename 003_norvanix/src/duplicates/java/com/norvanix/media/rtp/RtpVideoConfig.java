/*
 * Mutable holder for the video RTP settings of one media session. It keeps the codec, RTP session
 * and media session given at construction, plus two resolutions, mpi, a picture source format, an
 * H.264 profile and a packetization mode, each with a getter and a setter. It makes no checks:
 * every setter stores its argument as given, null included.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.MediaSession;
import com.norvanix.media.codec.ICodec;
import com.norvanix.media.format.VideoResolution;
import com.norvanix.media.profile.H264Profile;

import gov.nist.jrtp.RtpSession;

public class RtpVideoConfig {

    private ICodec codec;
    private RtpSession rtpSession;
    private MediaSession mediaSession;
    /**
     * Both resolutions start null and are set independently of each other.
     */
    private VideoResolution playerVideoResolution;
    private VideoResolution streamerVideoResolution;
    /**
     * Defaults to 1 until setMpi is called.
     */
    private int mpi = 1;
    /**
     * Stays null until setPictureSrcFormat is called; toString prints it in quotes.
     */
    private String pictureSrcFormat = null;
    /**
     * Not set by the constructor, so it is null until setProfile is called.
     */
    private H264Profile profile;

    /**
     * Defaults to 0.
     */
    private int packetizationMode = 0;

    public RtpVideoConfig(ICodec codec, RtpSession rtpSession, MediaSession mediaSession) {
        this.codec = codec;
        this.rtpSession = rtpSession;
        this.mediaSession = mediaSession;
    }

    public ICodec getCodec() {
        return codec;
    }

    public void setCodec(ICodec codec) {
        this.codec = codec;
    }

    public RtpSession getRtpSession() {
        return rtpSession;
    }

    public void setRtpSession(RtpSession rtpSession) {
        this.rtpSession = rtpSession;
    }

    public MediaSession getMediaSession() {
        return mediaSession;
    }

    public void setMediaSession(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
    }

    public int getMpi() {
        return mpi;
    }

    public void setMpi(int mpi) {
        this.mpi = mpi;
    }

    public String getPictureSrcFormat() {
        return pictureSrcFormat;
    }

    public void setPictureSrcFormat(String pictureSrcFormat) {
        this.pictureSrcFormat = pictureSrcFormat;
    }

    public H264Profile getProfile() {
        return profile;
    }

    public void setProfile(H264Profile profile) {
        this.profile = profile;
    }

    public int getPacketizationMode() {
        return packetizationMode;
    }

    public void setPacketizationMode(int packetizationMode) {
        this.packetizationMode = packetizationMode;
    }

    public VideoResolution getPlayerVideoResolution() {
        return playerVideoResolution;
    }

    public void setPlayerVideoResolution(VideoResolution playerVideoResolution) {
        this.playerVideoResolution = playerVideoResolution;
    }

    public VideoResolution getStreamerVideoResolution() {
        return streamerVideoResolution;
    }

    public void setStreamerVideoResolution(VideoResolution streamerVideoResolution) {
        this.streamerVideoResolution = streamerVideoResolution;
    }

    @Override
    public String toString() {
        // Builds the text from each field's own toString, including the full media and RTP session
        // objects, so its output grows with theirs.
        return "RtpVideoConfig{" +
                "codec=" + codec +
                ", rtpSession=" + rtpSession +
                ", mediaSession=" + mediaSession +
                ", playerVideoResolution=" + playerVideoResolution +
                ", streamerVideoResolution=" + streamerVideoResolution +
                ", mpi=" + mpi +
                ", pictureSrcFormat='" + pictureSrcFormat + '\'' +
                ", profile=" + profile +
                ", packetizationMode=" + packetizationMode +
                '}';
    }


}
