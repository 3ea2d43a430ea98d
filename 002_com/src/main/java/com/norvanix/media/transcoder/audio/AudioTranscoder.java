/*
 * Converts audio between a near-end and a far-end codec. Outgoing data is decoded by the near-end
 * codec, resampled to the far-end rate and encoded by the far-end codec; incoming data goes the
 * other way through decodeIn, resampleToNearRate and encodeIn. setCodec opens only the codecs that
 * changed, closes the ones they replace, and then rebuilds both resamplers. All methods share the
 * codec and resampler fields, but only setCodec is synchronized.
 */
package com.norvanix.media.transcoder.audio;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class AudioTranscoder {
    private static Logger log = LoggerFactory.getLogger("_" + AudioTranscoder.class.getName());
    private Codec nearEndCodec;
    private Codec farEndCodec;
    private Resampler nearEndResampler;
    private Resampler farEndResampler;
    /**
     * This stays true until initResamplers runs. After that it is true only when both codecs have
     * the same name, ignoring case, and the same sample rate.
     */
    private boolean passThrough = true;

    public boolean isPassThrough() {
        return passThrough;
    }

    /**
     * Failures in setCodec are logged and swallowed, so the object can exist with codecs or
     * resamplers left null.
     */
    public AudioTranscoder(Codec nearEnd, Codec farEnd) {
        try {
            setCodec(nearEnd, farEnd);
        } catch (Exception e) {
            log.info("Transcoder nearEndCodec=" + nearEnd + " farEndCodec=" + farEnd + " nearEndResampler=" + nearEndResampler + " farEndResampler=" + farEndResampler);
            log.error(e.toString());
        }
    }


    /**
     * nearEndResampler converts from the far-end rate to the near-end rate, and farEndResampler
     * converts the other way. Each old resampler is closed before its replacement is created. An
     * exception is logged, and any field not yet replaced keeps its old value.
     */
    private void initResamplers() {
        try {
            passThrough = nearEndCodec.getName().equalsIgnoreCase(farEndCodec.getName()) && nearEndCodec.getSampleRate() == farEndCodec.getSampleRate();
            if (nearEndResampler != null) {
                nearEndResampler.close();
            }
            nearEndResampler = ResamplerFactory.createResampler(farEndCodec.getSampleRate(), nearEndCodec.getSampleRate());
            if (farEndResampler != null) {
                farEndResampler.close();
            }
            farEndResampler = ResamplerFactory.createResampler(nearEndCodec.getSampleRate(), farEndCodec.getSampleRate());
        } catch (Exception e) {
            log.error("init error", e);
        }

        if (log.isDebugEnabled()) {
            log.info("init: " + passThrough + " nearEndCodec: " + nearEndCodec + " farEndCodec: " + farEndCodec);
        }
    }


    public synchronized void setCodec(Codec nearEnd, Codec farEnd) {
        if (log.isDebugEnabled()) {
            log.debug("setCodec nearEndCodec " + nearEnd + " farEndCodec: " + farEnd);
            log.debug("setCodec this.nearEndCodec " + nearEndCodec + " this.farEndCodec: " + farEndCodec);
        }

        boolean needInit = false;
        // nearEnd must not be null. A codec is replaced and initialised only when it is not equal
        // to the current one, so passing the same codec again keeps it open without a second init.
        if (!nearEnd.equals(nearEndCodec)) {
            if (nearEndCodec != null) {
                nearEndCodec.close();
            }

            nearEndCodec = nearEnd;
            nearEndCodec.init();
            needInit = true;
        }

        if (!farEnd.equals(farEndCodec)) {
            if (farEndCodec != null) {
                farEndCodec.close();
            }
            farEndCodec = farEnd;
            farEndCodec.init();
            needInit = true;
        }

        if (log.isDebugEnabled()) {
            log.debug("setCodec nearEndCodec " + nearEnd.getName() + " farEndCodec: " + farEnd.getName() + " needInit: " + needInit);
        }
        // Both resamplers are rebuilt when either codec changed, because each resampler depends on
        // both sample rates.
        if (needInit) {
            initResamplers();
        }
    }

    @Deprecated
    public byte[] transcode(byte[] data) throws CodecException {
        // When the payload types match, the input array is returned as it is. Otherwise it goes
        // through decode, resample and encode, in that order.
        if (nearEndCodec.getPt() == farEndCodec.getPt()) {
            return data;
        } else {
            byte[] decodedData = decodeOut(data);
            byte[] resampledData = resampleToFarRate(decodedData);
            return encodeOut(resampledData);
        }
    }

    public byte[] decodeOut(byte[] data) throws CodecException {
        if (log.isDebugEnabled()) {
            log.debug("decodeOut nearEndCodec: " + nearEndCodec + " farEndCodec: " + farEndCodec.getName() + " length: " + data.length);
        }
        return nearEndCodec.decode(data);
    }

    public byte[] encodeOut(byte[] data) throws CodecException {
        if (log.isDebugEnabled()) {
            log.debug("encodeOut nearEndCodec: " + nearEndCodec + " farEndCodec: " + farEndCodec.getName() + " length: " + data.length);
        }
        return farEndCodec.encode(data);
    }

    public byte[] resampleToFarRate(byte[] data) {
        return farEndResampler.resample(data);
    }

    /**
     * Unlike the other steps, this one catches encoder errors, logs them and returns an empty
     * array instead of throwing.
     */
    public byte[] encodeIn(byte[] data) {
        try {
            log.debug("encodeIn pt: " + nearEndCodec.getPt() + " length: " + data.length);
            return nearEndCodec.encode(data);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.info("Encode first incoming frame");
            }
            log.error(e.toString());
        }
        return new byte[0];
    }

    /**
     * Incoming data is decoded with the far-end codec, the mirror of decodeOut.
     */
    public byte[] decodeIn(byte[] data) throws CodecException {
        if (log.isDebugEnabled()) {
            log.debug("decodeIn nearEndCodec: " + nearEndCodec.getName() + " farEndCodec: " + farEndCodec.getPt() + " length: " + data.length);
        }
        return farEndCodec.decode(data);
    }

    public byte[] resampleToNearRate(byte[] data) {
        return nearEndResampler.resample(data);
    }


    /**
     * This relies on Codec.equals, while passThrough compares name and sample rate instead.
     */
    public boolean isSameCodec() {
        return nearEndCodec.equals(farEndCodec);
    }

    /**
     * Resamplers are closed before codecs. The fields keep their references afterwards, which is
     * why the debug line can still print them.
     */
    public void close() {
        if (farEndResampler != null)
            farEndResampler.close();
        if (nearEndResampler != null)
            nearEndResampler.close();
        if (nearEndCodec != null)
            nearEndCodec.close();
        if (farEndCodec != null)
            farEndCodec.close();
        if (log.isDebugEnabled()) {
            log.debug("Close AUDIO transcoder nearEndCodec=" + nearEndCodec + " farEndCodec=" + farEndCodec + " nearEndResampler=" + nearEndResampler + " farEndResampler=" + farEndResampler);
        }
    }

    public Codec getFarEndCodec() {
        return farEndCodec;
    }

    public Codec getNearEndCodec() {
        return nearEndCodec;
    }
}
