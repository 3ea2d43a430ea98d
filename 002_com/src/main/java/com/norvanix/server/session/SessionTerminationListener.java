/*
 * Callback pair a SessionTerminator uses to report success or failure for one stream.
 */
package com.norvanix.server.session;

import com.norvanix.server.commons.rmi.data.impl.Stream;

public interface SessionTerminationListener {
    void sessionTerminated(Stream stream);
    void sessionTerminationFailed(Stream stream);
}
