/*
 * Provides one shared validator with two checks that throw on failure and return quietly
 * otherwise: stream names that are vod URLs are rejected, and a uri must start with the given VOD
 * agent prefix.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.exception.UnsupportedStreamNameException;
import com.norvanix.rest.server.exception.UnsupportedUriException;
import com.norvanix.server.remote.vod.VodUrls;

public class RestValidator {

    private static RestValidator instance;

    /**
     * Synchronized so two threads calling this for the first time cannot each create an instance.
     */
    public static synchronized RestValidator getInstance() {
        if (instance == null) {
            instance = new RestValidator();
        }
        return instance;
    }

    public void validateStreamName(String streamName) throws UnsupportedStreamNameException {
        if(VodUrls.isVodUrl(streamName)) {
            throw new UnsupportedStreamNameException("vod:// is not supported over this context. " +
                    "Please use vod-live:// for stream " + streamName);
        }
    }

    public void validateUri(String uri, String vodAgentPrefix) throws UnsupportedUriException {
        // A null uri throws NullPointerException here rather than UnsupportedUriException.
        if (!uri.startsWith(vodAgentPrefix)) {
            throw new UnsupportedUriException("Requested uri " + uri + " is not supported");
        }
    }
}
