package com.norvanix.media.rtp.frame;

/**
 * A frame with no media that a router sends to a sink before its first routed frame, so that the
 * sink drops what it holds from an earlier source and starts afresh.
 */
public class FlushFrame extends MediaFrame {
}
