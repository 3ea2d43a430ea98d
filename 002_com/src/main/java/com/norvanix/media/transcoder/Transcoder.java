/*
 * Declares what a transcoder offers: combined transcode, separate decode and encode, input size
 * and extra data setup, key frame requests, release through close, and an identifier. The codec
 * methods report failures as TranscoderException.
 */
package com.norvanix.media.transcoder;

public interface Transcoder {
    public TranscoderConfig getTranscoderConfig();

    public TranscoderResult transcode(byte[] data, long timecode) throws TranscoderException;

    public void setVideoResolutions(int inWidth, int inHeight) throws TranscoderException;

    public void requestIFrame() throws TranscoderException;

    public void setExtraData(byte[] extradata) throws TranscoderException;

    public TranscoderResult encode(byte[] rgbData, long timecode, boolean forceKeyFrame, int maxPayload) throws TranscoderException;

    public TranscoderResult decode(byte[] data, long timecode, boolean skipFrame) throws TranscoderException;

    public void close();

    long getId();
}
