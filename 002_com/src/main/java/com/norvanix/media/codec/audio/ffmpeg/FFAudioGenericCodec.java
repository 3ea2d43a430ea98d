/*
 * Wraps a native transcoding library through JNI and holds up to two native handles, one opened
 * from the decoder settings and one from the encoder settings. init opens each side whose settings
 * are non-null. encode, decode and getEncoderExtradata pass bytes to the matching handle, and they
 * throw CodecException until that side is opened. Channel counts can be changed only before init
 * opens the side. Each of those calls raises a flag that callers poll and clear, and close drops
 * both opened flags and then releases the handles through terminate.
 */
package com.norvanix.media.codec.audio.ffmpeg;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFAudioGenericCodec extends BaseCodec implements Codec {

    /**
     * The logger is static, so the load failure below can still be logged while the class
     * initializes.
     */
    private static Logger log = LoggerFactory.getLogger("FFAudioGenericCodec");

    private FFAudioGenericSettings decoderSettings;
    private FFAudioGenericSettings encoderSettings;

    private boolean openedEncoder = false;
    private boolean openedDecoder = false;

    /**
     * The decoder handle stays 0 until init opens it; terminate passes it to the native close only
     * when it is positive.
     */
    private long decoder;
    private long encoder;

    /**
     * Set true by every encode, decode and extradata call, and cleared only by
     * resetGotNewPacketFlag.
     */
    private boolean newPacketFlag = false;


    static {
        // The library loads once per class load. A failure is only logged, so the first native
        // call later throws UnsatisfiedLinkError.
        String libName = "fpaj";
        try {
            System.loadLibrary(libName);
        } catch (Throwable t) {
            log.error("Can not load lib: " + libName, t);
        }
    }

    public FFAudioGenericCodec(FFAudioGenericSettings decoderSettings, FFAudioGenericSettings encoderSettings) {
        this.decoderSettings = decoderSettings;
        this.encoderSettings = encoderSettings;
    }

    /**
     * Writes into the encoderSettings object that open reads, so the change reaches the native
     * encoder only if it is made before init.
     */
    protected void setEncoderChannels(int aChannels) {
        if (!openedEncoder) {
            if (encoderSettings != null)
                encoderSettings.setToChannels(aChannels);
        } else {
            log.warn("Failed to set channels, encoder already opened");
        }
    }

    protected void setDecoderChannels(int aChannels) {
        if (!openedDecoder) {
            if (decoderSettings != null)
                decoderSettings.setFromChannels(aChannels);
        } else {
            log.warn("Failed to set channels, decoder already opened");
        }
    }

    @Override
    synchronized public byte[] getEncoderExtradata() throws CodecException {
        if (log.isDebugEnabled())
            log.debug("getEncoderExtradata" + openedEncoder);
        // Calling before init, or after close, throws instead of passing a stale handle.
        if (!openedEncoder) throw new CodecException();
        newPacketFlag = true;
        return getExtradata(encoder);
    }

    @Override
    synchronized public byte[] encode(byte[] input) throws CodecException {
        if (log.isDebugEnabled())
            log.debug("encode");
        if (!openedEncoder) throw new CodecException();
        newPacketFlag = true;
        byte[] outData = transcode(input, encoder);
        encodedDataSize(outData);
        return outData;
    }

    @Override
    synchronized public byte[] decode(byte[] input) throws CodecException {
        if (log.isDebugEnabled())
            log.debug("decode");
        if (!openedDecoder) throw new CodecException();
        newPacketFlag = true;
        byte[] outData = transcode(input, decoder);
        decodedDataSize(outData);
        return outData;
    }

    synchronized public void init() {

        // With both settings null there is nothing to open, and no resource-opened notification is
        // sent.
        if (decoderSettings == null && encoderSettings == null) {
            log.error("Failed to open codec with decoderSettings:" + decoderSettings + " encoderSettings:" + encoderSettings);
            return;
        }

        try {
            log.debug("init codec, decoderSettings:" + decoderSettings + " encoderSettings:" + encoderSettings);
            // The opened flags let a repeated init skip a side that is already open. setId runs
            // once for each handle opened, so when both sides open, the encoder handle is the last
            // id set.
            if (decoderSettings != null && !openedDecoder) {
                decoder = open(decoderSettings);
                openedDecoder = true;
                setId(decoder);
            }
            if (encoderSettings != null && !openedEncoder) {
                encoder = open(encoderSettings);
                openedEncoder = true;
                setId(encoder);
            }

            if (openedEncoder || openedDecoder) {
                log.debug("TRANSCODER open encoder " + encoder + " decoder " + decoder);
                notifyResourceOpened();
            } else {
                log.debug("TRANSCODER already opened encoder " + encoder + " decoder " + decoder);
            }
        } catch (Throwable t) {
            // Any failure, including a native one, is only logged. A side whose open threw keeps
            // its flag false, so later calls on that side throw CodecException.
            log.error(t.getMessage(), t);
        }
    }

    synchronized public void close() {
        // A second close finds both flags false and does nothing.
        if (openedDecoder || openedEncoder) {
            openedDecoder = false;
            openedEncoder = false;
            terminate();
        }
    }

    /*
     * Clone codec
     */
    public Codec clone() {
        // The clone shares the same settings objects, so a channel change made through either
        // codec shows in both. It starts unopened.
        return new FFAudioGenericCodec(decoderSettings, encoderSettings);
    }

    synchronized public void terminate() {
        log.debug("TRANSCODER close encoder " + encoder + " decoder " + decoder);
        // A handle of 0 or less is treated as never opened.
        if (decoder > 0) {
            close(decoder);
        }
        if (encoder > 0) {
            close(encoder);
        }
        notifyResourceClosed();
    }

    public boolean gotNewPacketFlag() {
        return newPacketFlag;
    }

    public void resetGotNewPacketFlag() {
        newPacketFlag = false;
    }

    /******************************* JNI *************************************/

    public native long open(FFAudioGenericSettings mSettings);

    public native void close(long handle);

    public native byte[] transcode(byte[] bytes, long handle);
    
    public native byte[] getExtradata(long handle);
}
