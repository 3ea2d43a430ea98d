/*
 * Holds the settings for replaying media from a PCAP capture. These are the audio and video ports
 * with their RTCP ports, an SDP text, a decrypt key for each track and the capture file name. It
 * is a plain bean that PcapStreamConfigReader fills through Jackson property mapping, so each
 * setter name matches a key accepted in the YAML file.
 */
package com.norvanix.server.remote.pcap.config;

public class PcapStreamConfig {
    /**
     * -1 marks an audio port that was never set. The reader rejects a config only when both this
     * and videoPort are still -1, so one track alone is enough.
     */
    private int audioPort = -1;
    /**
     * The RTCP ports default to 0 rather than -1, and the reader does not check them.
     */
    private int audioRtcpPort;
    /**
     * Uses the same -1 marker as audioPort, which validate() tests.
     */
    private int videoPort = -1;
    private int videoRtcpPort;
    private String sdp;
    private String audioDecryptKey;
    private String videoDecryptKey;
    private String pcapFileName;

    public int getAudioPort() {
        return audioPort;
    }

    public void setAudioPort(int audioPort) {
        this.audioPort = audioPort;
    }

    public int getAudioRtcpPort() {
        return audioRtcpPort;
    }

    public void setAudioRtcpPort(int audioRtcpPort) {
        this.audioRtcpPort = audioRtcpPort;
    }

    public int getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }

    public int getVideoRtcpPort() {
        return videoRtcpPort;
    }

    public void setVideoRtcpPort(int videoRtcpPort) {
        this.videoRtcpPort = videoRtcpPort;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public String getAudioDecryptKey() {
        return audioDecryptKey;
    }

    public void setAudioDecryptKey(String audioDecryptKey) {
        this.audioDecryptKey = audioDecryptKey;
    }

    public String getVideoDecryptKey() {
        return videoDecryptKey;
    }

    public void setVideoDecryptKey(String videoDecryptKey) {
        this.videoDecryptKey = videoDecryptKey;
    }

    public String getPcapFileName() {
        return pcapFileName;
    }

    public void setPcapFileName(String pcapFileName) {
        this.pcapFileName = pcapFileName;
    }
}
