/*
 * Hands decoded PCM audio to an optional plug-in whose class name comes from the
 * DECODED_PCM_INTERCEPTOR setting. The constructor loads and instantiates that class by
 * reflection. interceptPcm then forwards each non-empty buffer together with the stream name,
 * sample rate and channel count fixed at construction.
 */
package com.norvanix.media.processing;

import com.norvanix.sdk.media.IDecodedPcmInterceptor;
import com.norvanix.sdk.setting.Settings;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio Decoded PCM frame interceptor
 *
 * @see IDecodedPcmInterceptor
 */
public class AudioInterceptor {
    private static final Logger logger = LoggerFactory.getLogger("AudioInterceptor");
    /**
     * Interceptor instance
     */
    private IDecodedPcmInterceptor interceptor;
    private String streamName;
    private int sampleRate;
    private int channels;

    /**
     * Create instance
     */
    public AudioInterceptor(String streamName, int sampleRate, int channels) {
        this.streamName = streamName;
        String path = Settings.DECODED_PCM_INTERCEPTOR.getValue();
        // With no class configured, or when loading fails or the class has the wrong type,
        // interceptor stays null and interceptPcm does nothing.
        if (!Strings.isNullOrEmpty(path)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Create decoded pcm interceptor " + path);
            }
            Object instance = null;
            try {
                // The class needs an accessible no-argument constructor. Only the exceptions
                // listed below are caught here.
                instance = Class.forName(path).newInstance();
                if (!(instance instanceof IDecodedPcmInterceptor)) {
                    logger.error("Decoded pcm interceptor must be an instance of IDecodedPcmInterceptor");
                } else {
                    interceptor = (IDecodedPcmInterceptor) instance;
                }
            } catch (ClassNotFoundException e) {
                logger.error("Failed to create decoded pcm interceptor, class not found");
            } catch (IllegalAccessException | InstantiationException e) {
                logger.error("Failed to create decoded pcm interceptor, " + e.getMessage());
            }
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * Notify interceptor with decoded pcm
     *
     * @param pcm decoded audio data
     */
    public void interceptPcm(byte[] pcm, long timecode) {
        if (interceptor != null) {
            // Null or zero-length buffers are skipped, and exceptions thrown by the plug-in reach
            // the caller.
            if (pcm != null && pcm.length > 0) {
                interceptor.pcmDecoded(streamName, pcm, sampleRate, channels, timecode);
            }
        }
    }
}
