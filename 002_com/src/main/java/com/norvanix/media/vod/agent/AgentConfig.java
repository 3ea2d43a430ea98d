/*
 * Immutable description of a source: its storage path or URL, the stream name to publish under,
 * and whether it is VOD or LIVE. Equality and hashing use all three fields.
 */
package com.norvanix.media.vod.agent;

@Deprecated
public class AgentConfig {
    public final String url;
    public final String streamName;
    public final SourceType type;

    public AgentConfig(String url, String streamName, SourceType type) {
        this.url = url;
        this.streamName = streamName;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AgentConfig that = (AgentConfig) o;

        // All three fields must be non-null here and in hashCode, since each one is dereferenced
        // directly.
        if (!url.equals(that.url)) return false;
        if (!streamName.equals(that.streamName)) return false;
        return type == that.type;

    }

    @Override
    public int hashCode() {
        int result = url.hashCode();
        result = 31 * result + streamName.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AgentConfig{" +
            "url='" + url + '\'' +
            ", streamName='" + streamName + '\'' +
            ", type=" + type +
            '}';
    }


}
