/*
 * Strips a variant suffix from a stream name to get its base name, checking the configured HLS ABR
 * suffix first and then the suffix matched through ProfilesConfig.
 */
package com.norvanix.cdn.stream;

import com.norvanix.cdn.config.ProfilesConfig;

import java.util.Map;

public class StreamNameTranslator {

    private final String hlsAbrSuffix;

    public StreamNameTranslator(String hlsAbrSuffix) {

        this.hlsAbrSuffix = hlsAbrSuffix;
    }

    public String translate(String streamName) {
        if (match(streamName)) {
            // Cuts at the first occurrence of the suffix, e.g. suffix "_abr" turns "cam_abr" into
            // "cam".
            return streamName.substring(0, streamName.indexOf(hlsAbrSuffix));
        }

        Map.Entry match = ProfilesConfig.getInstance().match(streamName);
        return match != null ? streamName.substring(0, streamName.indexOf((String) match.getKey())) : streamName;
    }

    private boolean match(String streamName) {
        if (streamName == null) {
            return false;
        }

        if (!streamName.endsWith(hlsAbrSuffix)) {

            return false;
        }
        return true;
    }
}
