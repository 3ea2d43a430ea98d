package com.norvanix.protocol.rtcp;

/**
 * Extended report block (block type 42) that names a contributing source: its contents start with
 * the CSRC.
 */
public class CsrcReportBlock extends RtcpReportBlock {

    public static final int BLOCK_TYPE = 42;

    CsrcReportBlock(int typeSpecific, byte[] contents) {
        super(BLOCK_TYPE, typeSpecific, contents);
    }

    public long getCsrc() {
        // Reads the first four content bytes as unsigned. decode builds this block only when at
        // least four are present.
        return getContents().getUnsignedInt(0);
    }
}
