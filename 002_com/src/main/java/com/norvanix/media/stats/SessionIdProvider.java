package com.norvanix.media.stats;

/**
 * Source of the id of the media session a statistic belongs to.
 */
public interface SessionIdProvider {

    /**
     * The interface sets no format for the id and does not say whether it may be null.
     */
    String getSessionId();
}
