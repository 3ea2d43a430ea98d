package com.norvanix.rtp.packet;

import java.util.ArrayList;

/**
 * The chunks of an SDES packet.
 */
public class SdesChunkList extends ArrayList<SdesChunk> {
}
