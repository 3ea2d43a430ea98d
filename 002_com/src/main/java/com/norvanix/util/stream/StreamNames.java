package com.norvanix.util.stream;

import com.norvanix.util.url.UrlCodec;

/**
 * Stream names as they arrive in URLs.
 */
public final class StreamNames {

    private StreamNames() {
    }

    /**
     * @return the stream name with its URL encoding removed
     */
    public static String parse(String streamName) {
        // Decode only once: "a%2541" gives "a%41", and a second pass would give "aA".
        return UrlCodec.decode(streamName);
    }
}
