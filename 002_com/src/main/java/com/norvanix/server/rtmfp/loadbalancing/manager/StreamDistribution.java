/*
 * How published streams are copied to nodes; NONE turns republishing off.
 */
package com.norvanix.server.rtmfp.loadbalancing.manager;

public enum StreamDistribution {
  WEBRTC, RTMP, NONE
}
