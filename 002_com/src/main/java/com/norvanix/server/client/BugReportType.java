package com.norvanix.server.client;

/**
 * Holds string constants naming bug report kinds; it has no instances or behaviour.
 */
public class BugReportType
{
    /**
     * Report has no any media received
     */
    public static final String NO_MEDIA = "no_media";
}
