/*
 * Wraps a native media muxer reached through JNI. The handle returned by open is kept in
 * outputWriter and passed to every native call, so the Java side only checks state and converts
 * timing before handing bytes across. Callers must call init first: it opens and initializes the
 * native writer, and only then registers with MediaResourceManager, because the handle doubles as
 * the resource id. writeAudio and writeVideo rebase each timestamp through the inherited
 * timeHelper and drop frames it rejects. They optionally rescale the timestamp to sample units,
 * add the payload length to recordSize and write. close releases the handle and unregisters.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.MediaResourceManager;
import com.norvanix.media.MediaResourceWriter;
import com.norvanix.media.ResourceType;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.media.utils.TimeBase;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFOutputWriter extends AbstractOutputWriter implements MediaResourceWriter {
    private static Logger log = LoggerFactory.getLogger("FFOutputWriter");
    static {
        String libName = "fpow";
        try {
            System.loadLibrary(libName);
        } catch (Throwable e) {
            log.error("Can not load lib: "+libName, e);
        }
    }


    protected AudioConfig audioConfig;
    protected VideoConfig videoConfig;
    protected HLSConfig hlsConfig;
    protected boolean initialized = false;
    protected boolean destroyed = false;
    /**
     * Native writer handle; 0 means not opened or already closed, and both write methods and close
     * check for it.
     */
    private long outputWriter;
    protected String filePath;
    private String stream;
    private boolean hls = false;
    /**
     * When this is SAMPLES, written timecodes are passed through TimeUtils.fromMillis with a
     * stream rate; any other value leaves the helper's millisecond offsets as they are.
     */
    private TimeBase timescaleOut;
    /**
     * Running byte count of payloads actually handed to the native writer; frames dropped for bad
     * timing are not counted.
     */
    private Long recordSize = 0L;
    /**
     * Passed unchanged to the native open; it stays 0 unless the six-argument constructor sets it.
     */
    private int bufsize = 0;

    public FFOutputWriter(String filePath, String stream, AudioConfig audioConfig, VideoConfig videoConfig, TimeBase timescaleOut) {
        super(timescaleOut);
        this.filePath = filePath;
        this.stream = stream;
        this.audioConfig = audioConfig;
        this.videoConfig = videoConfig;
        this.timescaleOut = timescaleOut;
        this.hlsConfig = new HLSConfig();
    }

    public FFOutputWriter(String filePath, String stream, AudioConfig audioConfig, VideoConfig videoConfig, TimeBase timescaleOut, int bufsize) {
        this(filePath, stream, audioConfig, videoConfig, timescaleOut);
        this.bufsize = bufsize;
    }

    @Override
    public FileRecordConfig getFileRecordConfig() {
        return null;
    }

    public synchronized void init() throws FFInitException {
        init(false);
    }

    @Override
    public void updateFilePath(String filePath) {
    }

    @Override
    public synchronized void init(boolean disabledVideo) throws FFInitException {
        // Video is dropped even when the writer is already initialized, and videoConfig stays null
        // for every later call.
        if (disabledVideo) {
            videoConfig = null;
        }
        if (!initialized) {
            log.info("Init output writer '" + filePath + "'\n" + audioConfig +"\n" + videoConfig);
            // HLS segment settings must be copied from Settings before open, which receives
            // hlsConfig.
            if (hls) {
                setHLSConfig();
            }

            outputWriter = open(filePath, stream, Settings.SIP_AS_RTMP_STREAM_TYPE.getValue(), audioConfig, videoConfig, hls, hlsConfig, bufsize);
           
            // open signals failure by returning 0, so there is no handle to close; initialized
            // stays false, so a later init call tries to open again.
            if (outputWriter == 0) {
                destroyed = true;
                log.error("Can not open " + filePath);
                throw new FFInitException("Failed to init " + this);
            }
            else {
                log.debug("Writer has been successfully opened");
            }
            // A negative result from initialize means failure; the handle from open is closed
            // here.
            if (initialize(outputWriter) < 0) {
                destroyed = true;
                close(outputWriter);
                outputWriter = 0;
                log.error("Can not initialize " + filePath);
                throw new FFInitException("Failed to init " + this);
            } else {
                log.info("Writer has been successfully connected");
            }

            // Set only after both native steps succeed, which makes any further init call a no-op.
            initialized = true;
            //outputWriter used as id
            //therefore we should register resource only after the initialization
            MediaResourceManager.getInstance().register(this);
        }
    }

    public void updateAudioExtraData() {
        // Pushes the current audio extradata to an already opened handle, so call it only after
        // init.
        updateAudioExtraData(outputWriter, audioConfig.getExtradata());
    }

    public synchronized void setHls(boolean hls) {
        this.hls = hls;
    }

    private synchronized void twoStageInit() throws FFInitException {
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask task) throws WriteException {
        super.writeAudio(task);
        // Before init or after close the task is ignored silently rather than throwing.
        if (initialized && outputWriter != 0) {
            long timecode = task.getTimeInMS();
            byte[] data = task.getData();
            AudioCodec codec = task.getCodec();

            if (log.isDebugEnabled()) {
                log.debug(timeHelper.printLog(timecode, "A"));
            }

            timecode = timeHelper.convertAudioTime(timecode);

            // -1 marks a timestamp the helper rejected as not increasing, and the frame is
            // dropped.
            if (timecode == -1) return;

            if (log.isDebugEnabled()) {
                log.debug("(A) timecode for write: " + codec.getName() + " " + timecode);
            }

            if (TimeBase.SAMPLES.equals(timescaleOut)) {
                // With HLS and video present, audio uses the 90000 rate so both streams share one
                // clock; otherwise the audio time base denominator is used, for example 48000 for
                // a 1/48000 base.
                if (hls && videoConfig != null) {
                    timecode = TimeUtils.fromMillis(timecode, 90000);
                } else {
                    timecode = TimeUtils.fromMillis(timecode, audioConfig.getTimeBase().getDenominator());
                }
                if (log.isDebugEnabled()) {
                    log.debug("(A) timecode converted to samples: " + codec.getName() + " " + timecode);
                }
            }

            recordSize += data.length;

            writeAudio(outputWriter, data, timecode);
        }
    }

    @Override
    public synchronized void writeVideo(VideoWriterTask task) throws WriteException {
        super.writeVideo(task);
        if (initialized && outputWriter != 0) {
            MediaFrame mediaFrame = task.getFrame();
            long timecode = task.getFrame().getTimestamp();
            AudioCodec codec = task.getCodec();
            byte[] data = task.getFrame().getData(true);

            if (log.isDebugEnabled()) {
                log.debug(timeHelper.printLog(timecode, "V"));
            }

            timecode = timeHelper.convertVideoTime(timecode);

            if (timecode == -1) return;

            if (log.isDebugEnabled()) {
                log.debug("(V) timecode for write: " + codec.getName() + " " + timecode);
            }

            // Sample units here need a non-null videoConfig, because its time base denominator
            // supplies the rate.
            if (TimeBase.SAMPLES.equals(timescaleOut)) {
                timecode = TimeUtils.fromMillis(timecode, videoConfig.getTimeBase().getDenominator());
                if (log.isDebugEnabled()) {
                    log.debug("(V) timecode converted to samples: " + codec.getName() + " " + timecode);
                }
            }

            recordSize += data.length;
            // The last argument tells the native side about key frames: 1 for
            // FrameType.videoFrameKey, 0 for any other type.
            writeVideo(outputWriter, data, timecode, FrameType.videoFrameKey.equals(mediaFrame.getFrameType()) ? 1 : 0);
        }
    }

    @Override
    public synchronized void close() {
            if (log.isDebugEnabled()) {
                log.debug("close " + outputWriter);
            }
            // A second close finds the handle already 0 and does nothing. Unregistering comes
            // first, while getId still returns the live handle the manager knows.
            if (outputWriter != 0) {
                MediaResourceManager.getInstance().unregister(this);
                destroyed = true;
                close(outputWriter);
                outputWriter = 0;
            }
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public Long getDuration() {
        return 0L;
    }

    public boolean isInitialized() {
        return initialized;
    }

    private void setHLSConfig() {
        hlsConfig.setTime(Settings.HLS_TIME.getValue());
        hlsConfig.setListSize(Settings.HLS_LIST_SIZE.getValue());
        hlsConfig.setWrap(Settings.HLS_WRAP.getValue());
    }

    /**
     * Returns 0 on failure, as init checks.
     */
    public synchronized native long open(String filePath, String stream, String streamType, AudioConfig audioConfig, VideoConfig videoConfig, boolean hls, HLSConfig hlsConfig, int bufsize);

    private synchronized native void updateAudioExtraData(long writer, byte[] extradata);

    /**
     * A negative return means failure.
     */
    private synchronized native int initialize(long writer);

    public native void writeAudio(long writer, byte data[], long timecode);

    public native void writeVideo(long writer, byte data[], long timecode, int frameFlag);

    public native void close(long writer);

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    @Override
    public Long getRecordSize() {
        return recordSize;
    }

    @Override
    public String toString() {
        return "FFOutputWriter{" +
                "filePath='" + filePath + '\'' +
                ", stream='" + stream + '\'' +
                ", audioConfig=" + audioConfig +
                ", videoConfig=" + videoConfig +
                '}';
    }

    @Override
    public long getId() {
        // The native handle, so it is 0 before a successful init and after close.
        return outputWriter;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.WRITER;
    }

    @Override
    public int getAverageProcessingTime() {
        return -1;
    }

    @Override
    public String getName() {
        return "FFOutputWriter:"+filePath;
    }

    @Override
    public long getProcessedDataSize() {
        return recordSize;
    }
}
