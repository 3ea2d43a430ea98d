/*
 * Single callback that is handed a MediaEndpoint, mirroring onChannel in ConnectionListener.
 */
package com.norvanix.sfu.transport.session;

import com.norvanix.sfu.session.MediaEndpoint;

public interface ChannelListener {
    void onChannel(MediaEndpoint endpoint);
}
