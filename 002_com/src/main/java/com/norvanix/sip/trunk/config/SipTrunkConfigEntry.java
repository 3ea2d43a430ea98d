/*
 * Holds one trunk's settings as a plain bean that Jackson fills through its setters from YAML keys
 * of the same names, with annotations switched off. Ports are Integer, so a key left out of the
 * file stays null rather than zero. Once SipTrunkConfig has loaded an entry, sdp holds text,
 * because validate replaces a null or empty value with the default.
 */
package com.norvanix.sip.trunk.config;

public class SipTrunkConfigEntry {
    private String url;
    private String proxyIp;
    private Integer localPort;
    private Integer remotePort;
    private String sdp;
    private String[] sdpParams;
    private String visibleName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getProxyIp() {
        return proxyIp;
    }

    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }

    public Integer getLocalPort() {
        return localPort;
    }

    public void setLocalPort(Integer localPort) {
        this.localPort = localPort;
    }

    public Integer getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(Integer remotePort) {
        this.remotePort = remotePort;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public String[] getSdpParams() {
        return sdpParams;
    }

    public void setSdpParams(String[] sdpParams) {
        this.sdpParams = sdpParams;
    }

    public String getVisibleName() {
        return visibleName;
    }

    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }
}
