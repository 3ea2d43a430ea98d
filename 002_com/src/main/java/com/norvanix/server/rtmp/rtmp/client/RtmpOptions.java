/*
 * Holds the client's target and identity settings and turns them into the values the connect
 * command carries. Host, port, stream name, role and the secure flag are fixed at construction,
 * while url, flash version and swf url can change later. getTcUrl, getDisplayName and
 * getConnectParams read the current values on each call, so any change must come before the
 * connect command is built. The metadata slot is only stored and handed back.
 */
package com.norvanix.server.rtmp.rtmp.client;

import com.norvanix.server.remote.rtmp.PublisherRole;
import com.norvanix.server.rtmp.rtmp.RtmpMetaData;
import com.norvanix.server.rtmp.rtmp.amf.Amf0;

import java.util.Map;

/**
 * Connection options of the RTMP client: where it connects, the application url (with any
 * query), the stream, and the role; they form the connect command object.
 */
public class RtmpOptions {

    private static final String DEFAULT_FLASH_VER = "LNX 11,2,202,235";

    private final String host;
    private final int port;
    private String url;
    private final String streamName;
    private final PublisherRole role;
    private String flashVer;
    private String swfUrl;
    private final boolean secure;
    private RtmpMetaData metaData;

    public RtmpOptions(String host, int port, String url, String streamName, PublisherRole role, String flashVer, boolean secure) {
        this.host = host;
        this.port = port;
        this.url = url;
        this.streamName = streamName;
        this.role = role;
        this.flashVer = flashVer;
        this.secure = secure;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStreamName() {
        return streamName;
    }

    public PublisherRole getRole() {
        return role;
    }

    public void setSwfUrl(String swfUrl) {
        this.swfUrl = swfUrl;
    }

    public String getSwfUrl() {
        return swfUrl;
    }

    public void setFlashVer(String flashVer) {
        this.flashVer = flashVer;
    }

    public String getFlashVer() {
        // A null or empty flash version, including one passed to the constructor, falls back to
        // DEFAULT_FLASH_VER.
        return flashVer == null || flashVer.isEmpty() ? DEFAULT_FLASH_VER : flashVer;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getTcUrl() {
        // Joins the scheme chosen by secure with host, port and url, so a url that holds a query
        // carries it into the tcUrl too.
        return (secure ? "rtmps://" : "rtmp://") + host + ":" + port + "/" + url;
    }

    public String getDisplayName() {
        return getTcUrl() + "/" + streamName;
    }

    /**
     * Keeps what the remote server said about itself in its connect result.
     */
    public void applyMetaData(RtmpMetaData metaData) {
        this.metaData = metaData;
    }

    public RtmpMetaData getMetaData() {
        return metaData;
    }

    /**
     * @return the command object of the connect command
     */
    public Map<String, Object> getConnectParams() {
        // The app entry is the url as set, query included; the numeric entries are doubles because
        // AMF0 writes every number as a double.
        Map<String, Object> params = Amf0.object(
                "app", url,
                "flashVer", getFlashVer(),
                "tcUrl", getTcUrl(),
                "fpad", false,
                "capabilities", 15.0,
                "audioCodecs", 3575.0,
                "videoCodecs", 252.0,
                "videoFunction", 1.0);
        // swfUrl appears only once it is set, and type nonprivate is added only for the publisher
        // role; calling equals on the constant lets a null role pass without error.
        if (swfUrl != null) {
            params.put("swfUrl", swfUrl);
        }
        if (PublisherRole.PUBLISHER.equals(role)) {
            params.put("type", "nonprivate");
        }
        return params;
    }
}
