package com.norvanix.sdk.client;

import com.norvanix.media.codec.Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Gives silent audio frames in place of real ones: the frame is decoded to learn how many samples
 * it carries, and the same number of zero samples is encoded with a private copy of the codec.
 * Silence frames are kept per codec name and frame length.
 */
public class SilenceProvider {

    /**
     * One shared instance, so codec copies and cached frames are shared by all callers.
     */
    private static final SilenceProvider instance = new SilenceProvider();

    private final Map<String, Codec> codecs = new ConcurrentHashMap<String, Codec>();
    private final Map<String, byte[]> frames = new ConcurrentHashMap<String, byte[]>();

    public static SilenceProvider getInstance() {
        return instance;
    }

    /**
     * A silent frame as long as the given frame; an empty frame when the codec can not make one.
     */
    public byte[] get(Codec codec, byte[] data, Logger log) {
        try {
            Codec own = codecs.get(codec.getName());
            if (own == null) {
                // A private copy, so decoding here does not disturb the state of the caller's
                // codec.
                own = codec.clone();
                own.init();
                codecs.put(codec.getName(), own);
            }
            // Locks the copy because decode and encode share its state across threads.
            synchronized (own) {
                int pcmLength = own.decode(data).length;
                // Key is codec name and decoded byte count; a frame that decodes to 320 bytes is
                // keyed "<name>/320".
                String key = codec.getName() + "/" + pcmLength;
                byte[] silence = frames.get(key);
                if (silence == null) {
                    // A new byte array is all zero, which is silent PCM.
                    silence = own.encode(new byte[pcmLength]);
                    frames.put(key, silence);
                }
                return silence;
            }
        } catch (Exception e) {
            log.error("Can not make silence for codec " + codec.getName(), e);
            // Any failure in clone, init, decode or encode gives an empty frame, and nothing is
            // cached for it.
            return new byte[0];
        }
    }
}
