/*
 * Holds mutable media settings: frame size defaulting to 176 by 144, a supported-resolutions
 * string, a DTLS switch that starts on, and a linked ClientConfig.
 */
package com.norvanix.sdk.client;

public class MediaConfig {
    /**
     * These defaults apply until setWidth and setHeight are called. The fields are protected, so
     * subclasses can change them directly.
     */
    protected int width = 176;
    protected int height = 144;
    /**
     * Null until it is set. The string is stored as given and is not parsed here.
     */
    private String supportedResolutions;
    private boolean useDTLS = true;
    private ClientConfig clientConfig;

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

    public String getSupportedResolutions() {
        return supportedResolutions;
    }

    public void setSupportedResolutions(String supportedResolutions) {
        this.supportedResolutions = supportedResolutions;
    }

    public boolean isUseDTLS() {
        return useDTLS;
    }

    public void setUseDTLS(boolean useDTLS) {
        this.useDTLS = useDTLS;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }
}
