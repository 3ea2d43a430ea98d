/*
 * Plain holder for HRD fields that H264SpsUtils fills and writes; the three 32-slot arrays allow
 * cpbCnt values up to 31, which parseHrdParameters enforces.
 */
package com.norvanix.media.frame.video.h264;

/**
 * HRD parameters
 */

public class H264HrdParameters
{

    public int cpbCnt;
    public int bitRateScale;
    public int cpbSizeScale;
    public int[] bitRateValue = new int[32];
    public int[] cpbSizeValue = new int[32];
    public int[] cbrFlag = new int[32];
    public int initialCpbRemovalDelayLength;
    public int cpbRemovalDelayLength;
    public int dpbOutputDelayLength;
    public int timeOffsetLength;
}
