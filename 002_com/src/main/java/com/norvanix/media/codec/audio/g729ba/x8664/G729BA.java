/*
 * Wraps the same native G729 B/A codec as the int-handle variant, but through a 64-bit long handle
 * for the x86-64 build. encode, decode and terminate are synchronized and init locks on the
 * instance, so native calls on one handle never overlap with opening or closing it. encode packs
 * two native coding results into one 20-byte packet.
 */
package com.norvanix.media.codec.audio.g729ba.x8664;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g729ba.AbstractG729;

import org.slf4j.Logger;

public class G729BA extends AbstractG729 implements Codec {
    private static Logger log = org.slf4j.LoggerFactory.getLogger("_"+G729BA.class.getName());

    /**
     * 64-bit native handle set by init; -1 from open means the open failed.
     */
    private long pointer;


    static {
        //load native library
        String libName = "fpgj";
        try {
            // Failure is only logged, so the native methods throw UnsatisfiedLinkError when they
            // are used.
            System.loadLibrary(libName);
        } catch (Throwable e) {
            log.error("Can not load lib: " + libName, e);
        }
    }

    public native long open();

    public native void close(long pointer);

    public native byte[] code(byte[] in, long pointer);

    public native byte[] decode(byte[] in, long pointer);

    @Override
    public synchronized byte[] decode(byte[] data) throws CodecException {
        if (log.isDebugEnabled()) log.debug("decode");

        if (!opened) throw new CodecException();
        setGotNewPacketFlag();
        byte[] out = decode(data, pointer);

        decodedDataSize(out);
        return out;
    }

    @Override
    public synchronized byte[] encode(byte[] data) throws CodecException {
        if (log.isDebugEnabled()) log.debug("encode");

        if(!opened) throw new CodecException();
        setGotNewPacketFlag();

        //G729 B/A 20 byte
        byte[] out = new byte[20];

        //separate byte[] to two byte[] for two frame G729
        int len = data.length/2;

        byte[] in = new byte[len];
        System.arraycopy(data, 0, in, 0, len);
        byte[] out1 = new byte[len];
        System.arraycopy(data, len, out1, 0, len);

        byte[] out2 = code(in, pointer);
        byte[] out3 = code(out1, pointer);

        // Only the first 10 bytes of each frame's result are kept, and a shorter result makes
        // arraycopy throw.
        System.arraycopy(out2, 0, out, 0, 10);
        System.arraycopy(out3, 0, out, 10, 10);

        encodedDataSize(out);
        return out;
    }

    @Override
    public void init() {
        synchronized (this)
        {
            // A repeated init is logged and ignored, keeping the handle that is already open.
            if(!opened){
                pointer = open();
                if(pointer != -1){
                    opened = true;
                    setId(pointer);
                    notifyResourceOpened();
                }else {
                    log.error("Error opening codec  ");
                }
            }else{
                log.error("Codec "+G729BA.class.getSimpleName()+" already opened!");
            }
        }
    }

    @Override
    public Codec clone() {
        // The copy carries only the priority and stays unopened until its own init runs.
        G729BA codec = new G729BA();
        codec.setPriority(this.getPriority());
        return codec;
    }

    @Override
    public synchronized void terminate() {
        if(log.isDebugEnabled()) log.info("Terminate codec: "+getName());
        close(pointer);
        notifyResourceClosed();
    }

}
