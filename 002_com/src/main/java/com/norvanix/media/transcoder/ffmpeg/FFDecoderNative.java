/*
 * Wraps one native decoder, reached through a handle returned by the jni_decoder library, behind
 * the FFDecoder contract. Loading the class loads the library, initializes it and sets whether its
 * buffer pool is used. The constructor opens a decoder and registers it with
 * NativeResourceMonitor. The synchronized methods pass the handle to native calls while opened is
 * true. close only clears opened and starts a CodecTerminator thread, while terminate does the
 * native close and unregistering. The static methods free results and inspect or shrink the buffer
 * pools for the class as a whole.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.NativeResourceMonitor;
import com.norvanix.media.codec.CodecTerminator;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.buffer.BufferProviderStats;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.util.Utils;

import java.nio.ByteBuffer;

public class FFDecoderNative extends AbstractFFDecoder {

    static {
        String libName = "jni_decoder";

        // A load or initialization failure is only logged, so the class still loads.
        try {
            System.loadLibrary(libName);

            initialize();
            configure(Settings.DECODER_BUFFER_POOL.getValue());

        } catch (Throwable e) {
            log.error("Can not load lib: " + libName, e);
        }
    }

    @SuppressWarnings("unused")
    private FFDecoderNative() {
    }

    /**
     * If open throws, the error is logged and opened is never set to true here, so setExtraData
     * and decode on this instance throw TranscoderException.
     */
    FFDecoderNative(DecoderConfig config) {
        enableStatLog = Settings.DECODER_STAT_LOG.getValue();
        try {
            this.config = config;
            // Destination height is passed before width, matching the parameter order of the
            // native open.
            pointer = open(config.getCodec(), config.isDebug()?1:0, config.getRational().getDenominator(),
                    config.getRational().getNumerator(), config.getDstHeight(), config.getDstWidth(), config.getPriority(), config.getSecondThreadThreshold(), config.getMaxThreads());
            opened = true;
            NativeResourceMonitor.getInstance().registerResource(this);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    public native static DecoderResult cloneResult(DecoderResult result);

    public native static void transferResultFromDeviceToHost(DecoderResult result);

    private synchronized native long open(String codec, int debug, int denominator, int numerator, int height, int width, String priority, int secondThreadThreshold, int maxThreads);

    @Override
    public synchronized void setExtraData(byte[] extraData) throws TranscoderException {
        if (!opened) throw new TranscoderException();
        setExtraData(pointer, extraData);
    }

    private native void setExtraData(long pointer, byte[] extraData);

    @Override
    public synchronized DecoderResult decode(byte[] data, long timecode, long syncTime, int width, int height, FrameType pic_type) throws TranscoderException {
        // This is set before the opened check, so even a call that then throws counts as new
        // packet activity for gotNewPacketFlag.
        gotNewPacket = true;

        if (!opened) throw new TranscoderException();

        if (Settings.DECODER_BINARY_LOG_ENABLE.getValue()) {
            addLog(data, timecode, syncTime);
        }

        long start = System.currentTimeMillis();

        // The clock runs at 90 kHz, so a syncTime of 40 ms becomes 3600 ticks. The decoded frame's
        // timecode is converted back with the same rate.
        long ticks = ClockUtils.msToTicks(syncTime, 90000L);
        DecoderResult result = this.decode(pointer, data, ticks, width, height, frameTypeToFrameDecoderType(pic_type));

        // Only a non-null result sets the sync time and hasDecodingPoint.
        if (result != null) {
            result.setSyncTime(ClockUtils.toMillis(result.getTimecode(), 90000L));
            hasDecodingPoint = true;
        }

        // Input bytes and timing are counted on every call that gets this far, whether or not a
        // frame was returned.
        this.processedDataSize += data.length;

        averageProcessingTime.add(System.currentTimeMillis() - start);

        // Stat lines have the form name;handle;start ms;elapsed ms.
        if (enableStatLog) {
            statLog.info(getName()+";"+pointer+";"+start+";"+(System.currentTimeMillis()-start));
        }

        return result;
    }

    @Override
    public synchronized void close() {
        // Only the first close does work. opened is cleared before the release thread starts, so
        // later calls stop using the handle, and close returns without waiting for that thread.
        if (opened) {
            opened = false;
            closeLog();

            CodecTerminator cleaner = new CodecTerminator(this);
            Utils.setThreadName("Decoder-CodecTerminator", cleaner);
            cleaner.start();
        }
    }

    private native void close(long pointer);

    @Override
    public synchronized DecoderVideoResolution getVideoResolution() {
        // Returns null once closed or if the decoder never opened.
        if (!opened) return null;
        return getVideoResolution(this.pointer);
    }

    private native DecoderVideoResolution getVideoResolution(long pointer);

    @Override
    public synchronized void setVideoResolution(DecoderVideoResolution decoderVideoResolution) {
        // Ignored when closed or when given null.
        if (opened && decoderVideoResolution != null) {
            setVideoResolution(this.pointer, decoderVideoResolution.getWidth(), decoderVideoResolution.getHeight());
        }
    }

    private native void setVideoResolution(long pointer, int width, int height);

    @Override
    public synchronized boolean hasDecodingPoint() {
        return hasDecodingPoint;
    }

    private native DecoderResult decode(long pointer, byte[] data, long timestamp, int width, int height, int frameType);

    /**
     * Accepts null. It passes the buffer, hardware format and pool reference stored in the result
     * to the native free.
     */
    public static void freeResult(DecoderResult result){
        if(result != null){
            freeResult(result.getData(), result.hwFormat, result.poolBufferReference);
        }
    }

    private static native BufferProviderStats getBufferStats();

    public static BufferProviderStats getBufferProviderStats(){
        return getBufferStats();
    }

    public static void shrinkBufferProviderPools(){
        shrinkBufferPool();
    }

    private static native void freeResult(ByteBuffer data, long hwFormat, long poolBufferReference);

    private static native void initialize();

    protected static native void destroy();

    protected static native void configure(boolean enableBufferPool);

    protected static native void shrinkBufferPool();

    @Override
    public void terminate() {
        log.debug("Close video decoder id " + pointer);
        this.close(this.pointer);
        NativeResourceMonitor.getInstance().unregisterResource(this);
    }

}
