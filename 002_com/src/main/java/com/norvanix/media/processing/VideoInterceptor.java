/*
 * Hands decoded video frames to an optional plug-in named by the DECODED_FRAME_INTERCEPTOR
 * setting. The constructor loads the class by reflection and keeps the instance only if it
 * implements IDecodedFrameInterceptor. interceptFrame then forwards non-null frames and logs any
 * exception the plug-in throws.
 */
package com.norvanix.media.processing;

import com.norvanix.sdk.media.IDecodedFrameInterceptor;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video Decoded frame interceptor
 *
 * @see IDecodedFrameInterceptor
 */
public class VideoInterceptor {
    private static final Logger logger = LoggerFactory.getLogger("VideoInterceptor");
    /**
     * Interceptor instance
     */
    private IDecodedFrameInterceptor interceptor;

    /**
     * Create instance
     */
    public VideoInterceptor() {
        String path = Settings.DECODED_FRAME_INTERCEPTOR.getValue();
        // A null or empty setting, a missing class, a wrong type or an instantiation failure all
        // leave interceptor null, which turns interceptFrame into a no-op.
        if (path != null && !path.equals("")) {
            if (logger.isDebugEnabled()) {
                logger.debug("Create decoded frame interceptor " + path);
            }
            Object instance = null;
            try {
                instance = Class.forName(path).newInstance();
                if (!(instance instanceof IDecodedFrameInterceptor)) {
                    logger.error("Decoded frame interceptor must be an instance of IDecodedFrameInterceptor");
                } else {
                    interceptor = (IDecodedFrameInterceptor) instance;
                }
            } catch (ClassNotFoundException e) {
                logger.error("Failed to create decoded frame interceptor, class not found");
            } catch (InstantiationException | IllegalAccessException e) {
                logger.error("Failed to create decoded frame interceptor, " + e.getMessage());
            }
        }
    }

    /**
     * Notify interceptor with decoded frame
     *
     * @param frame decoded data
     */
    public void interceptFrame(YUVFrame frame) {
        if (interceptor != null && frame != null) {
            try {
                // Every frame is reported under the same fixed stream name. Unlike
                // AudioInterceptor, plug-in exceptions are caught here and only logged as
                // warnings.
                interceptor.frameDecoded("Stream_NAME", frame);
            } catch (Exception e) {
                logger.warn("Decoded frame interceptor error " + e.getMessage());
            }
        }
    }
}
