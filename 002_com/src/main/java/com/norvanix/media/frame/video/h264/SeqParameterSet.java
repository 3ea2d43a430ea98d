/*
 * Holds the fields of one H.264 sequence parameter set as public mutable values and derives the
 * picture size from them. getWidth and getHeight take the size in macroblocks, scale it to luma
 * samples, and subtract the cropping offsets times a crop unit that depends on chroma format and
 * field coding. getSampleRate ignores every field and returns the fixed RTP clock rate.
 */
package com.norvanix.media.frame.video.h264;

/**
 * Fields of an H.264 sequence parameter set NAL unit (ITU-T H.264 7.3.2.1.1), as H264SpsUtils
 * parses and writes them. Flags are 0 or 1.
 */
public class SeqParameterSet {

    public int nalRefIdc;
    public int nalUnitType;

    public int profileIdc;
    public int constraintSet0Flag;
    public int constraintSet1Flag;
    public int constraintSet2Flag;
    public int constraintSet3Flag;
    public int constraintSet4Flag;
    public int constraintSet5Flag;
    public int levelIdc;
    public int seqParameterSetId;

    public int chromaFormatIdc;
    public int separateColourPlaneFlag;
    public int bitDepthLumaMinus8;
    public int bitDepthChromaMinus8;
    public int qpprimeYZeroTransformBypassFlag;
    public int seqScalingMatrixPresentFlag;
    public int[] seqScalingListPresent;
    public int[] useDefaultScalingMatrix4x4;
    public int[] useDefaultScalingMatrix8x8;
    public int[][] scalingList4x4;
    public int[][] scalingList8x8;

    public int log2MaxFrameNumMinus4;
    public int picOrderCntType;
    public int log2MaxPocLsbMinus4;
    public int deltaPicOrderAlwaysZeroFlag;
    public int offsetForNonRefPic;
    public int offsetForTopToBottomField;
    public int numRefFramesInPicOrderCntCycle;
    public int[] offsetForRefFrame;

    public int maxNumRefFrames;
    public int gapsInFrameNumAllowedFlag;
    public int picWidthInMbsMinus1;
    public int picHeightInMapUnitsMinus1;
    public int frameMbsOnlyFlag;
    public int mbAdaptiveFrameFieldFlag;
    public int direct8x8InferenceFlag;

    public int frameCroppingFlag;
    public int frameCropLeftOffset;
    public int frameCropRightOffset;
    public int frameCropTopOffset;
    public int frameCropBottomOffset;

    public int vuiParametersPresentFlag;
    public H264VuiParameters vuiParameters;
    public H264HrdParameters nalHrdParameters;
    public H264HrdParameters vclHrdParameters;

    /**
     * RTP clock rate of H.264 video (RFC 6184), in which the stream's timestamps count.
     */
    public int getSampleRate() {
        return 90000;
    }

    /**
     * Picture width in luma samples, frame cropping applied (7.4.2.1.1).
     */
    public int getWidth() {
        // Width starts from whole macroblocks of 16 luma samples: picWidthInMbsMinus1 = 119 gives
        // 120 * 16 = 1920.
        int width = (picWidthInMbsMinus1 + 1) * 16;
        if (frameCroppingFlag > 0) {
            // The crop unit is 1 for monochrome, separately coded planes or 4:4:4, and 2
            // otherwise, since 4:2:0 and 4:2:2 halve chroma width: 4:2:0 with a right offset of 4
            // gives 1920 - 2 * 4 = 1912.
            int cropUnitX = (chromaFormatIdc == 0 || separateColourPlaneFlag == 1) ? 1 : (chromaFormatIdc == 3 ? 1 : 2);
            width -= cropUnitX * (frameCropLeftOffset + frameCropRightOffset);
        }
        return width;
    }

    /**
     * Picture height in luma samples, frame cropping applied (7.4.2.1.1).
     */
    public int getHeight() {
        // When frameMbsOnlyFlag is 0 a map unit spans two macroblock rows, so the height doubles:
        // picHeightInMapUnitsMinus1 = 67 gives 68 * 16 = 1088 for frames, 2176 for fields.
        int height = (2 - frameMbsOnlyFlag) * (picHeightInMapUnitsMinus1 + 1) * 16;
        if (frameCroppingFlag > 0) {
            // Only 4:2:0 halves chroma height, so only it gets a vertical chroma subsampling of 2.
            int subHeightC = (chromaFormatIdc == 1 && separateColourPlaneFlag == 0) ? 2 : 1;
            int cropUnitY = (chromaFormatIdc == 0 || separateColourPlaneFlag == 1) ? 1 : subHeightC;
            // Field coding doubles the vertical crop unit. With 4:2:0 frames and a bottom offset
            // of 4: 1088 - 2 * 4 = 1080.
            cropUnitY *= 2 - frameMbsOnlyFlag;
            height -= cropUnitY * (frameCropTopOffset + frameCropBottomOffset);
        }
        return height;
    }
}
