/*
 * Wraps a native Opus codec for x86-64 through a long handle. init builds settings from the
 * defaults plus this codec's channels and bitrate, then opens the native state. encode, for byte
 * or float input, and decode forward buffers to native calls under the instance lock, and
 * terminate closes the handle once and zeroes it. A handle of 0 means not open, and -1 means the
 * open failed.
 */
package com.norvanix.media.codec.audio.opus.x8664;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.opus.AbstractOpus;
import com.norvanix.media.codec.audio.opus.OpusSettings;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Opus extends AbstractOpus {
    /**
     * Per-instance count of native opens minus closes, used only in debug logs.
     */
    private AtomicInteger count = new AtomicInteger(0);
    private static Logger log = LoggerFactory.getLogger("Opus");
    private long pointer;

    static {
        //load native library
        String libName = "fpoj";
        try {
            System.loadLibrary(libName);
        } catch (Throwable e) {
            log.error("Can not load lib: " + libName, e);
        }
    }

    @Override
    public Codec clone() {
        // Unlike the G729 copies, this carries payload type, channels and bitrate as well as
        // priority; the copy has no handle until its own init.
        Opus codec = new Opus();
        codec.setPriority(this.getPriority());
        codec.setPt(this.getPt());
        codec.setChannels(this.getChannels());
        codec.setBitrate(this.getBitrate());
        return codec;
    }

    public native long open(OpusSettings settings);

    public native void close(long pointer);

    public native byte[] code(byte[] in, long pointer);

    public native byte[] codeFloat(float[] in, long pointer);

    public native byte[] decode(byte[] in, long pointer);

    @Override
    public synchronized byte[] encode(byte[] data) throws CodecException {
        if (log.isDebugEnabled()) log.debug("encode");

        if (!opened) throw new CodecException();
        setGotNewPacketFlag();

        // The whole input goes to native code in one call, and the native packet is returned
        // unchanged.
        byte[] out = code(data, pointer);

        encodedDataSize(out);
        return out;
    }

    @Override
    public synchronized byte[] encode(float[] data) throws CodecException {
        if (log.isDebugEnabled()) log.debug("encode");

        if (!opened) throw new CodecException();
        setGotNewPacketFlag();
        byte[] out = codeFloat(data, pointer);
        encodedDataSize(out);
        return out;
    }

    @Override
    public synchronized byte[] decode(byte[] data) throws CodecException {
        if (log.isDebugEnabled()) log.debug("decode " + pointer + " id " + getId());
        // pointer is 0 before init and after terminate, so this check also stops decoding on a
        // closed handle.
        if (!opened || pointer == 0) throw new CodecException();
        setGotNewPacketFlag();
        byte[] out = decode(data, pointer);

        decodedDataSize(out);
        return out;
    }

    @Override
    public void init() {
        synchronized (this) {
            if (!opened) {

                OpusSettings settings = OpusSettings.createDefault();
                settings.setChannels(getChannels());
                // OpusSettings ignores a bitrate of zero or less, so a codec bitrate of 0 keeps
                // the default, for example 20000 when Settings leaves it at -1.
                settings.setBitrate(getBitrate());
                pointer = open(settings);
                int cnt = count.incrementAndGet();
                if (log.isDebugEnabled()) log.debug("native initialized: " + pointer + " / " + cnt);
                if (pointer != -1) {
                    opened = true;
                    setId(pointer);
                    notifyResourceOpened();
                } else {
                    log.error("Error opening codec  ");
                }
            }
        }
    }


    @Override
    public synchronized void terminate() {

        if (log.isDebugEnabled()) log.info("Terminate codec: " + getName() + " pointer " + pointer);
        if (pointer != 0) {
            close(pointer);
            // Zeroing the handle makes a later terminate skip close and makes decode throw.
            pointer = 0;
            notifyResourceClosed();
            int cnt = count.decrementAndGet();
            if (log.isDebugEnabled()) log.debug("native terminated: " + pointer + " / " + cnt);
        } else {
            if (log.isDebugEnabled()) log.debug("Trying to close codec second time!");
        }
    }

    /**
     * Returns 0 when no native state is open.
     */
    public long getPointer() {
        return pointer;
    }
}
