/*
 * Plain holder for video usability fields that parseVuiParameters fills and writeVuiParameters
 * writes. Each field ending in Present is a flag that decides whether the fields after it in the
 * same group are read or written; when it is 0 those fields are skipped and keep their current
 * values. sarWidth and sarHeight are used only when aspectRatioIdc is 255.
 */
package com.norvanix.media.frame.video.h264;

/**
 * VUI parameters
 */

public class H264VuiParameters
{

    public int aspectRatioInfoPresent;
    public int aspectRatioIdc;
    public int sarWidth;
    public int sarHeight;
    public int overscanInfoPresent;
    public int overscanAppropriate;
    public int videoSignalTypePresent;
    public int videoFormat;
    public int videoFullRange;
    public int colourDescriptionPresent;
    public int colourPrimaries;
    public int transferCharacteristics;
    public int matrixCoefficients;
    public int chromaLocInfoPresent;
    public int chromaSampleLocTypeTop;
    public int chromaSampleLocTypeBottom;
    public int timingInfoPresent;
    public int numUnitsInTick;
    public int timeScale;
    public int fixedFrameRate;
    public int nalHrdParametersPresent;
    public int vclHrdParametersPresent;
    public int lowDelayHrdFlag;
    public int picStructPresent;
    public int bitstreamRestrictionPresent;
    public int motionVectorsOverPicBoundaries;
    public int maxBytesPerPicDenom;
    public int maxBitsPerMbDenom;
    public int log2MaxMvLengthHorizontal;
    public int log2MaxMvLengthVertical;
    public int maxNumReorderFrames;
    public int maxDecFrameBuffering;
}
