/*
 * Encodes frames in process through a handle returned by the jni_encoder library. The constructor
 * opens the native encoder from the EncoderConfig fields and registers it with
 * NativeResourceMonitor. encode chooses the picture type, converts the sync time to 90 kHz ticks
 * and calls the native encoder along a path selected by the framework index. close only clears
 * opened and starts a CodecTerminator thread, while terminate does the native close and
 * unregistering.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.NativeResourceMonitor;
import com.norvanix.media.codec.CodecTerminator;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.util.Utils;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFEncoderNative extends AbstractFFEncoder {

    /**
     * Shared stat logger. When ENCODER_STAT_LOG is on, lines have the form name;handle;start
     * ms;elapsed ms.
     */
    private static Logger statLog = LoggerFactory.getLogger("STATDR");
    private final boolean enableStatLog;

    /**
     * Index into DecoderBackend.values(). Nothing in this class assigns it, and encode uses it to
     * choose how the frame is handed over.
     */
    protected int framework = 0;

    @Override
    public String getName() {
        // An out-of-range framework falls back to the first backend name instead of throwing.
        return "NENC:" + config.getCodec() + "/" + DecoderBackend.values()[framework >= DecoderBackend.values().length ? 0 : framework].name();
    }

    @SuppressWarnings("unused")
    private FFEncoderNative() {
        enableStatLog = Settings.ENCODER_STAT_LOG.getValue();
    }

    static {
        String libName = "jni_encoder";

        // A load failure is only logged, so the class still loads.
        try {
            System.loadLibrary(libName);

            initialize();

        } catch (Throwable e) {
            log.error("Can not load lib: " + libName, e);
        }
    }

    FFEncoderNative(EncoderConfig config) {
        enableStatLog = Settings.ENCODER_STAT_LOG.getValue();

        try {
            this.config = config;
            // If open throws, the error is logged and opened is not set, so encode throws
            // TranscoderException.
            pointer = open(config.getCodec(), config.getCrf(), config.isDebug()?1:0, config.getRational().getDenominator(),
                    config.getRational().getNumerator(), config.getHeight(), config.getWidth(), config.getGopSize(),
                    config.getLevel(), config.getMpi(), config.getProfile(), config.getQmin(), config.getQmax(),
                    config.isResample()?1:0, config.resampleFmtOnly?1:0, config.getSliceSize(), config.getSliceCount(), config.getBitrateThreshold(), config.getTrellis(), config.secondThreadThreshold, config.getPriority(), config.getPreset(), config.getRcBufferSize(), config.getMaxThreads());
            opened = true;
            enforceGOP = config.getGopSize() > 0;
            NativeResourceMonitor.getInstance().registerResource(this);

            // Together with the line above, GOP enforcement is on for any non-zero GOP size.
            if (config.getGopSize() != 0) {
                enforceGOP = true;
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    private native long open(String codec, int quality, int debug, int denominator, int numerator, int height, int width, int gopSize, int level, int mpi, int profile, int qmin, int qmax, int resample, int resampleFmtOnly, int sliceSize, int sliceCount, int bitrateThreshold, int trellis, int secondThreadThreshold, String priority, String preset, int rcBufferSize, int maxThreads);

    @Override
    public synchronized TranscoderResult encode(DecoderResult data) throws TranscoderException {

        // Set before the opened check, so a rejected call still counts as activity.
        gotNewPacket = true;
        if (!opened) throw new TranscoderException();
        long start = System.currentTimeMillis();

        int picType = data.getPic_type();
        // frameCount is the count before this frame. With a GOP of 25, frames 0, 25 and 50 get
        // type 1 and every other frame gets type 2.
        if (enforceGOP) {
            if (frameCount % config.getGopSize() == 0) {
                picType = 1;
            } else {
                picType = 2;
            }
        }
        // A pending I-frame request overrides the GOP choice for one frame and is then cleared.
        if (requestIFrame) {
            picType = 1;
            requestIFrame = false;
        }
        frameCount++;

        long ticks = ClockUtils.msToTicks(data.syncTime, 90000L);

        TranscoderResult ret = null;
        // FFMPEG and OPENH264 receive host memory, so a device frame is copied to host first and
        // hwFormat is passed as 0. CUDA gets the frame as it is, together with its hardware
        // format.
        switch(DecoderBackend.values()[framework]){

            case FFMPEG:
            case OPENH264:
                if(!data.isHostFrame()){
                    data.transferFromDeviceToHost();
                }
                ret = encode(pointer, data.getData(), ticks, data.getWidth(), data.getHeight(), picType, 0);
                break;
            case CUDA:
                ret = encode(pointer, data.getData(), ticks, data.getWidth(), data.getHeight(), picType, data.getHwFormat());
                break;
        }

        // When nothing is produced, the sync time, byte count and timing statistics are left
        // untouched.
        if (ret == null) {
            return null;
        }

        // The output timestamp is in 90 kHz ticks; 3600 ticks converts back to 40 ms.
        ret.syncTime = ClockUtils.toMillis(ret.timestamp, 90000L);
        processedDataSize(ret.data);

        averageProcessingTime.add(System.currentTimeMillis() - start);

        if(enableStatLog) {
            statLog.info(getName() + ";" + pointer + ";" + start + ";" + (System.currentTimeMillis() - start));
        }

        return ret;
    }


    private native TranscoderResult encode(long pointer, ByteBuffer data, long timecode, int width, int height, int picType, long hwFormat);

    @Override
    public synchronized void setVideoResolutions(int width, int height) {
        if (opened) {
            setVideoResolutions(this.pointer, width, height);
        }
    }

    private native void setVideoResolutions(long pointer, int width, int height);

    private void setVideoResolutionsWithNativeLock(int width, int height) {
        setVideoResolutions(this.pointer, width, height);
    }

    @Override
    public synchronized void close() {
        // Only the first close does work. The native release is left to the CodecTerminator thread
        // started here.
        if (opened) {
            opened = false;

            CodecTerminator cleaner = new CodecTerminator(this);
            Utils.setThreadName("Decoder-CodecTerminator", cleaner);
            cleaner.start();
        }
    }


    @Override
    public void terminate() {
        // Not synchronized. It closes the native handle and unregisters from
        // NativeResourceMonitor.
        log.debug("Close video encoder id " + pointer);
        this.close(this.pointer);
        NativeResourceMonitor.getInstance().unregisterResource(this);
    }

    private native void close(long pointer);

    private static native void initialize();

    protected static native void destroy();
}
