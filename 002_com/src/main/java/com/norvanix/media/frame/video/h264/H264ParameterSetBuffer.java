/*
 * Holds sequence parameter set values as public int fields and fixed-size arrays, with no
 * behaviour of its own. Yes/no values such as frameMbsOnly and frameCropping are plain ints. The
 * array sizes set the capacity: 256 picture order offsets, six 4x4 matrices of 16 coefficients and
 * two 8x8 matrices of 64. bitDepthLuma starts at 8, and every other scalar starts at 0 until it is
 * assigned.
 */
package com.norvanix.media.frame.video.h264;

/**
 * SPS parameters
 */

public class H264ParameterSetBuffer
{

    public int log2MaxFrameNum;
    public int bitDepthLuma = 8; // by default is 8
    public int bitDepthChroma;
    public int pocType;
    public int log2MaxPocLsb;
    public int deltaPicOrderAlwaysZero;
    public int maxNumRefFrames;
    public int picWidthInMbs;
    public int[] scalingList4x4Defaults = new int[8];
    public int[] chromaScalingLists = new int[8];
    public int picHeightInMapUnits;
    public int frameMbsOnly;
    public int offsetForTopToBottomField;
    public int[] offsetForRefFrame = new int[256];
    public int gapsInFrameNumAllowed;
    public int direct8x8Inference;
    public int offsetForNonRefPic;
    public int frameCropping;
    public int vuiParametersPresent;
    public int numRefFramesInPocCycle;
    public int picOrderCntCycleLength;
    public int pictureOrderPresent;
    public int croppingLeft;
    public int croppingRight;
    public int croppingTop;
    public int croppingBottom;
    public int seqScalingMatrixPresent;
    public int[] scalingListDefaults = new int[8];
    public int[] scalingListFlags = new int[8];
    public int[][] scalingMatrix4x4 = new int[6][16];
    public int[] scalingMatrix4x4Present = new int[6];
    public int[][] scalingMatrix8x8 = new int[2][64];
    public int[] scalingMatrix8x8Present = new int[2];
    public int seqParameterSetId;
}
