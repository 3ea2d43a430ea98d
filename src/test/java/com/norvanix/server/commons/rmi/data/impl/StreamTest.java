/*
 * Checks that a stream filter constrains only the fields set on it, and that mute and unmute
 * events flip the stream's video muted flag.
 */
package com.norvanix.server.commons.rmi.data.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stream filters match on their set fields only; mute events change the media state.
 */
public class StreamTest {

    @Test
    public void filterMatchesSetFieldsOnly() {
        Stream stream = new Stream();
        stream.setName("cam1");
        stream.setStatus(StreamStatus.PUBLISHING);
        StreamFilter filter = new StreamFilter();
        // A filter with nothing set matches any stream.
        assertTrue(stream.matchesFilter(filter));
        filter.setName("cam1");
        filter.setPublished(false);
        assertTrue(stream.matchesFilter(filter));
        filter.setStatus(StreamStatus.PLAYING);
        // The filter's status is now PLAYING while the stream is PUBLISHING, so the match fails.
        assertFalse(stream.matchesFilter(filter));
    }

    @Test
    public void muteEventsChangeMediaState() {
        Stream stream = new Stream();
        StreamEvent event = new StreamEvent();
        event.setType(StreamEventType.videoMuted);
        stream.processStreamEvent(event);
        assertTrue(stream.getVideoState().getMuted());
        // The same event object is reused with only its type changed.
        event.setType(StreamEventType.videoUnmuted);
        stream.processStreamEvent(event);
        assertFalse(stream.getVideoState().getMuted());
    }
}
