/*
 * Picks a Speex codec implementation. The USE_SPEEX_JAVA_IMPL setting, read once at class load,
 * selects the Java Speex16000. Otherwise the factory builds the native Speex16 that matches the
 * reported OS architecture, under a lock.
 */
package com.norvanix.media.codec.audio.speex2;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.speex.Speex16000;
import com.norvanix.media.codec.audio.speex2.x8664.Speex16;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeexFactory {
    private static Logger log = LoggerFactory.getLogger("_"+SpeexFactory.class.getName());
    private static boolean USE_SPEEX_JAVA_IMPL = false;
    private static final Object lock = new Object();

    static {
        // Any exception while reading the setting leaves the flag false, which selects the
        // architecture-specific path.
        try {
            USE_SPEEX_JAVA_IMPL = Settings.USE_SPEEX_JAVA_IMPL.getValue();
        }catch (Exception e) {

        }
        log.info("use_speex_java_impl: "+USE_SPEEX_JAVA_IMPL);
    }


    public static Codec newSpeexCodec() {
        if(USE_SPEEX_JAVA_IMPL) {
            return new Speex16000();
        }else {
            // The lock serializes creation of the architecture-specific instances across threads.
            synchronized (lock) {
                AbstractSpeex speex = null;
                String arch = Config.getOsArch();
                // The match is exact and case-sensitive, for example "x8664" or "X86". Any other
                // value returns null.
                if (arch.equals("x8664")) {
                    speex = new Speex16();
                }else if(arch.equals("X86")) {
                    speex = new com.norvanix.media.codec.audio.speex2.x86.Speex16();
                }
                return speex;
            }
        }
    }
}
