/*
 * Represents one #EXT-X-STREAM-INF entry of a master playlist, holding width, height, bitrate and
 * the codec profile string. Rendering produces two lines: the attribute line with bandwidth,
 * resolution and codecs, then the relative URL. If a token is given, it is added to the URL as a
 * query parameter named by CLIENT_ACL_PROPERTY_NAME.
 */
package com.norvanix.media.output.hls.playlist;

import com.norvanix.sdk.setting.Settings;

public class Variant {
    private static final String RETURN = "\n";
    private static final String COMMA = ",";
    private static final String M3U8_EXTENSION = ".m3u8";
    private static final String VARIANT = "#EXT-X-STREAM-INF:";
    private static final String BANDWIDTH = "BANDWIDTH=";
    private static final String CODECS = "CODECS=";
    private static final String RESOLUTION = "RESOLUTION=";
    private static final String AVERAGE_BANDWIDTH = "AVERAGE-BANDWIDTH=";

    private int width;
    private int height;
    private int bitrate;
    private String profile;
    private String name;
    private final String url;
    /**
     * The query parameter name is read from settings once for each Variant, when it is created.
     */
    private final String ACL_PROPERTY = Settings.CLIENT_ACL_PROPERTY_NAME.getValue();


    public Variant(String name) {
        this.name = name;
        // The URL is fixed from the name at construction, so "cam_720" gives
        // "cam_720/cam_720.m3u8".
        this.url = name + "/" + name + M3U8_EXTENSION;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getWithToken(String token) {
        return getStringBuilder(token).toString();
    }

    @Override
    public String toString() {
        return getStringBuilder(null).toString();
    }

    private StringBuilder getStringBuilder(String token) {
        StringBuilder sb = new StringBuilder();
        String resolution = this.getWidth() + "x" + this.getHeight();
        // The video codec is avc1 followed by the configured profile string, paired with AAC-LC
        // audio (mp4a.40.2).
        String codecs = "\"avc1." + getProfile() + ",mp4a.40.2\"";
        sb.append(VARIANT).append(BANDWIDTH).append(getBitrate()).append(COMMA)
                .append(RESOLUTION).append(resolution).append(COMMA)
                .append(CODECS).append(codecs).append(RETURN);
        sb.append(url);
        // The token is appended as is, with no URL encoding, after a "?" in the form
        // property=token.
        if (token != null && !token.isEmpty())
            sb.append("?").append(ACL_PROPERTY).append("=").append(token);
        sb.append(RETURN);
        return sb;
    }
}
