/*
 * Callback handed to the routing table and notified with routes for newly available streams.
 */
package com.norvanix.cdn;

import com.norvanix.cdn.routing.IRoute;

public interface ICDNStreamsListener {
    void onNewStreamAvailable(IRoute route);
}
