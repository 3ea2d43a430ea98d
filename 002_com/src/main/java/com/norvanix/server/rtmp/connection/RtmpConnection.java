package com.norvanix.server.rtmp.connection;

import com.norvanix.server.rtmp.channel.BaseChannel;

/**
 * Server side connection of a stream source that is not an RTMP client: a call or a published
 * session whose media the server itself pushes to the stream's players.
 */
public class RtmpConnection extends BaseChannel {
}
