package com.norvanix.tools.pcap.config;

/**
 * What the pcap RTMP tool replays: the capture file (under the media dir), the server port of the
 * RTMP flow in it, the chunk streams of audio and video with their codec configs (hex) for a
 * capture that starts mid-stream, and where it publishes.
 */
public class PcapConfig {

    /**
     * uri and fileName have no default and stay null unless set.
     */
    private String uri;
    private String fileName;
    /**
     * This is the default server port of the RTMP flow, 1935, the standard RTMP port.
     */
    private int port = 1935;
    private int audioChannelId;
    private int videoChannelId;
    /**
     * The codec configs default to empty strings, not null. The loader falls back to these values,
     * so they never come out null from it either.
     */
    private String audioConfig = "";
    private String videoConfig = "";
    /**
     * controlCode and both channel ids default to 0, and the loader uses 0 as well.
     */
    private int controlCode;
    /**
     * withBegin defaults to true and verbose to 1. The loader keeps both when their keys are
     * absent.
     */
    private boolean withBegin = true;
    private int verbose = 1;
    private boolean debug;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getAudioChannelId() {
        return audioChannelId;
    }

    public void setAudioChannelId(int audioChannelId) {
        this.audioChannelId = audioChannelId;
    }

    public int getVideoChannelId() {
        return videoChannelId;
    }

    public void setVideoChannelId(int videoChannelId) {
        this.videoChannelId = videoChannelId;
    }

    public String getAudioConfig() {
        return audioConfig;
    }

    public void setAudioConfig(String audioConfig) {
        this.audioConfig = audioConfig;
    }

    public String getVideoConfig() {
        return videoConfig;
    }

    public void setVideoConfig(String videoConfig) {
        this.videoConfig = videoConfig;
    }

    public int getControlCode() {
        return controlCode;
    }

    public void setControlCode(int controlCode) {
        this.controlCode = controlCode;
    }

    public boolean isWithBegin() {
        return withBegin;
    }

    public void setWithBegin(boolean withBegin) {
        this.withBegin = withBegin;
    }

    public int getVerbose() {
        return verbose;
    }

    public void setVerbose(int verbose) {
        this.verbose = verbose;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
