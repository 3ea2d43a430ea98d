/*
 * Callback through which an implementer receives StreamStatus updates.
 */
package com.norvanix.media.test.mock;

import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

public interface IMockSubscriberListener {
    public void onStreamStatus(StreamStatus streamStatus);
}
