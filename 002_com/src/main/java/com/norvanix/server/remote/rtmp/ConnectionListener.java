package com.norvanix.server.remote.rtmp;

/**
 * Connection state listener
 */
public interface ConnectionListener {

  /**
   * Receiving notification when connection state changed
   * @param connection     - current connection
   */
  void onStateChanged(RtmpConnection connection);
}
