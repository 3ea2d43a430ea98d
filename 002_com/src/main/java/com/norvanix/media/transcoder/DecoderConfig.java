/*
 * Holds the parameters for a video decoder: codec name, default rational, debug flag, priority, an
 * optional destination size, and thread limits read from Settings. Values are fixed at
 * construction except the destination size, which starts at zero and can be set later. toString
 * renders every field for logging.
 */
package com.norvanix.media.transcoder;

import com.norvanix.media.utils.AVRational;
import com.norvanix.sdk.setting.Settings;

public class DecoderConfig {
    private String codec;
    private AVRational rational;

    private int dstWidth;
    private int dstHeight;

    private boolean debug;
    private String priority;
    /**
     * These three Settings values are read once, when each instance is constructed, so later
     * setting changes affect only configs created afterwards.
     */
    private boolean cacheKlazz = Settings.JNI_CACHE_CLASS.getValue();
    private int secondThreadThreshold = Settings.VIDEO_DECODER_SECOND_THREAD_THRESHOLD.getValue();
    private int maxThreads = Settings.VIDEO_DECODER_MAX_THREADS.getValue();

    public DecoderConfig(String codec,
                         AVRational defaultRational,
                         boolean debug){
        this.codec = codec;
        this.rational = defaultRational;
        this.debug = debug;
        // The destination size stays zero until setDstWidth and setDstHeight are called.
        this.dstWidth = 0;
        this.dstHeight = 0;
        this.priority = Settings.DECODER_PRIOTIRY.getValue();

    }
    public DecoderConfig(String codec,
                         AVRational defaultRational,
                         boolean debug,
                         String priority){
        // Runs the three-argument constructor first, which reads the priority from Settings, then
        // replaces that priority with the given value.
        this(codec, defaultRational, debug);
        this.priority = priority;
    }

    public String getCodec() {
        return codec;
    }

    public AVRational getRational() {
        return rational;
    }

    public boolean isDebug() {
        return debug;
    }

    public int getDstWidth() {
        return dstWidth;
    }

    public void setDstWidth(int dstWidth) {
        this.dstWidth = dstWidth;
    }

    public int getDstHeight() {

        return dstHeight;
    }

    public void setDstHeight(int dstHeight) {
        this.dstHeight = dstHeight;
    }

    public String getPriority() {
        return priority;
    }

    public int getSecondThreadThreshold() {
        return secondThreadThreshold;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("DecoderConfig{");
        builder.append("codec='").append(codec).append('\'');
        builder.append(", rational=").append(rational);
        builder.append(", dstWidth=").append(dstWidth);
        builder.append(", dstHeight=").append(dstHeight);
        builder.append(", debug=").append(debug);
        builder.append(", priority='").append(priority).append('\'');
        builder.append(", cacheKlazz=").append(cacheKlazz);
        builder.append(", secondThreadThreshold=").append(secondThreadThreshold);
        builder.append(", maxThreads=").append(maxThreads);
        builder.append('}');
        return builder.toString();
    }
}
