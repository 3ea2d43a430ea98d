package com.norvanix.media.codec;

import com.norvanix.media.codec2.FmtpParams;

import java.util.List;

/**
 * A media codec as it is negotiated in SDP (name, payload type, clock rate, channels, fmtp
 * parameters) and, for audio, as it encodes and decodes: init() opens it, close() releases it.
 */
public interface Codec extends Terminatable, Cloneable {

    String getName();

    void setName(String name);

    int getPt();

    void setPt(int pt);

    int getSampleRate();

    void setSampleRate(int sampleRate);

    /**
     * May be null.
     */
    Integer getChannels();

    void setChannels(Integer channels);

    int getPriority();

    void setPriority(int priority);

    int getBitrate();

    void setBitrate(int bitrate);

    CodecType getType();

    List<FmtpParams> getFormats();

    /**
     * BaseCodec keeps the given list itself and getFormats returns it, so changes made to the list
     * show in the codec.
     */
    void setFormats(List<FmtpParams> formats);

    /**
     * @return the first fmtp parameter with this name, or null
     */
    FmtpParams getFormatByName(String name);

    /**
     * Payload types below 96 are assigned statically by RFC 3551.
     */
    boolean isStaticRtpPayloadType();

    /**
     * SoundFormat of the FLV/SWF audio tag for this codec.
     */
    int getSwfBitsAudioType();

    void init();

    byte[] encode(byte[] data) throws CodecException;

    /**
     * Encodes float samples (-1..1); codecs without a float input take them as 16-bit PCM.
     */
    byte[] encode(float[] data) throws CodecException;

    byte[] decode(byte[] data) throws CodecException;

    byte[] getEncoderExtradata() throws CodecException;

    Codec clone();
}
