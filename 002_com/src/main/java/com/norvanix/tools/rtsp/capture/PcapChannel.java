package com.norvanix.tools.rtsp.capture;

import com.norvanix.server.rtmp.channel.BaseChannel;

/**
 * Channel of a connection replayed from a capture: it has no socket, and replies written to it
 * go nowhere.
 */
public class PcapChannel extends BaseChannel {
}
