/*
 * Wraps a native G729 B/A codec for the x86 build, driven through an int handle. init opens the
 * native state and stores the handle. encode and decode pass that handle to native calls only
 * while the codec is marked opened, and terminate closes it. encode turns one input buffer into a
 * 20-byte packet made from two native coding calls.
 */
package com.norvanix.media.codec.audio.g729ba.x86;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g729ba.AbstractG729;

import org.slf4j.Logger;

public class G729BA extends AbstractG729 {
    private static Logger log = org.slf4j.LoggerFactory.getLogger("_"+G729BA.class.getName());


    /**
     * Native handle returned by open(); -1 there means the open failed and the codec stays
     * unopened.
     */
    private int pointer;


    static {
        //load native library
        String libName = "fpgj";
        try {
            // A load failure is only logged, so the class still loads, but each native method then
            // throws UnsatisfiedLinkError when called.
            System.loadLibrary(libName);
        } catch (Throwable e) {
            log.error("Can not load lib: "+libName, e);
        }
    }

    public native int open();

    public native void close(int pointer);

    public native byte[] code(byte[] in, int pointer);

    public native byte[] decode(byte[] in, int pointer);

    @Override
    public byte[] decode(byte[] data) throws CodecException {
        if(log.isDebugEnabled()) log.debug("decode");

        // Before a successful init, opened is false and every call ends in CodecException instead
        // of reaching native code without a handle.
        if(!opened) throw new CodecException();
        setGotNewPacketFlag();
        byte[] out = decode(data, pointer);

        decodedDataSize(out);
        return out;
    }


    @Override
    public byte[] encode(byte[] data) throws CodecException {
        if(log.isDebugEnabled()) log.debug("encode");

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

        // Only the first 10 bytes of each native result are kept; a result shorter than 10 bytes
        // makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(out2, 0, out, 0, 10);
        System.arraycopy(out3, 0, out, 10, 10);


        encodedDataSize(out);
        return out;
    }

    @Override
    public void init() {
        synchronized (this)
        {
            // A second init on an opened codec is refused and logged, and the current call stack
            // is printed, so the existing handle is not replaced.
            if(!opened){
                pointer = open();
                if(pointer != -1){
                    opened = true;
                    setId(pointer);
                    notifyResourceOpened();
                }else {
                    log.error("Error opening codec");
                }
            }else{
                log.error("Codec "+G729BA.class.getSimpleName()+" already opened!");
                new Exception().printStackTrace();
            }
        }
    }

    @Override
    public Codec clone() {
        // The copy keeps only the priority and has no handle, so it must be initialised on its
        // own.
        G729BA codec = new G729BA();
        codec.setPriority(this.getPriority());
        return codec;
    }

    @Override
    public void terminate() {
        close(pointer);
        notifyResourceClosed();
    }
}
