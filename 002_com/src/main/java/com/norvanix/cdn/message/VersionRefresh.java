/*
 * Carries a version string between CDN nodes. The constructor sets the VERSION_REFRESH type, and
 * version is null until setVersion is called; toString then shows version='null'.
 */
package com.norvanix.cdn.message;

/**
 * Is used to notify CDN nodes about version.
 *
 * @since 2.1
 */
public class VersionRefresh extends CDNMessage {
    private String version;

    public VersionRefresh() {
        this.type = MessageType.VERSION_REFRESH;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "VersionRefresh{" +
                "version='" + version + '\'' +
                '}';
    }
}
