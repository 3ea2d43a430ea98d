/*
 * Wraps a native muxer handle that writes audio and video frames to a file or stream, optionally
 * as HLS. init opens and initializes the handle and registers it with NativeResourceMonitor.
 * writeAudio and writeVideo turn each task's time into a zero-based timecode through the time
 * helper, optionally rescale it to time-base ticks, count the bytes and pass the frame to the
 * native write. close releases the handle. Because init, the writes and close are synchronized on
 * the instance, the handle cannot be freed in the middle of a write.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.ResourceType;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.NativeResourceMonitor;
import com.norvanix.media.MediaResource;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.media.utils.TimestampUnit;
import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFOutputWriter extends AbstractOutputWriter implements MediaResource {
	private static Logger log = LoggerFactory.getLogger("FFOutputWriter");
    protected AudioConfig audioConfig;
    protected VideoConfig videoConfig;
    protected HLSConfig hlsConfig;
    /**
     * Set once init succeeds and never cleared. After close, only the zero handle stops further
     * writes.
     */
    protected boolean initialized = false;
    /**
     * Set when open or initialize fails, or on close, so callers that poll isDestroyed, such as
     * the shared recorder thread, can drop this writer.
     */
    protected boolean destroyed = false;

    static {
        String jniName = "fpow";
        try {
            // Loaded once per class load. A failure is only logged, and later native calls then
            // throw UnsatisfiedLinkError.
            System.loadLibrary(jniName);
        } catch (Throwable e) {
            log.error("Can not load lib: " + jniName, e);
        }
    }

    /**
     * Native handle returned by open; zero means not opened, failed or closed.
     */
    private long outputWriter;
    protected String filePath;
    private String stream;
    private boolean hls = false;
    private TimestampUnit timescaleOut;
    /**
     * Bytes handed to the native writer, counting only frames that passed the timecode check.
     */
    private Long recordSize = 0L;
    /**
     * Passed to open unchanged; the five-argument constructor leaves it at 0.
     */
    private int bufsize = 0;

    public FFOutputWriter(String filename, String id, AudioConfig audioConfig, VideoConfig videoConfig, TimestampUnit timescaleOut) {
        super(timescaleOut);
        this.filePath = filename;
        this.stream = id;
        this.audioConfig = audioConfig;
        this.videoConfig = videoConfig;
        this.timescaleOut = timescaleOut;
        hlsConfig = new HLSConfig();
    }
    
    public FFOutputWriter(String filename, String id, AudioConfig audioConfig, VideoConfig videoConfig, TimestampUnit timescaleOut, int bufsize) {
    	this(filename, id, audioConfig, videoConfig, timescaleOut);
    	this.bufsize = bufsize;
    }

    public synchronized void init() throws FFInitException {
        init(false);
    }

    @Override
    public FileRecordConfig getFileRecordConfig() {
        return null;
    }

    @Override
    public void updateFilePath(String filePath) {
    }

    @Override
    public synchronized void init(boolean resetVideo) throws FFInitException {
        // Cleared before the initialized check, so a null VideoConfig reaches open whenever the
        // writer is not yet open.
        if (resetVideo) {
            videoConfig = null;
        }
        if (!initialized) {
        	log.info("Init output writer '" + filePath + "'\n" + audioConfig + "\n" + videoConfig);
            // setHls must be called before init for these settings to apply.
            if (hls) {
                // Set local HLS config
                setHLSConfig();
            }
            // A zero handle means open failed. Writes are allowed only once initialize below has
            // also succeeded.
            outputWriter = open(filePath, stream, Settings.SIP_AS_RTMP_STREAM_TYPE.getValue(), audioConfig, videoConfig, hls, hlsConfig, bufsize);
            if (outputWriter == 0) {
            	destroyed = true;
            	log.error("Can not open " + filePath);
                throw new FFInitException("Failed to init " + this);
            }
            log.debug("Writer has been successfully opened");
            if (initialize(outputWriter) < 0) {
            	destroyed = true;
            	// The handle from open is closed here, so a failed initialize leaks no writer.
            	close(outputWriter);
            	outputWriter = 0;
            	log.error("Can not initialize " + filePath);
                throw new FFInitException("Failed to init " + this);
            }
            log.info("Writer has been successfully connected");
            initialized = true;
            // Registered only on full success, and unregistered in close.
            NativeResourceMonitor.getInstance().registerResource(this);
        }
    }

    public void updateAudioExtraData() {
        updateAudioExtraData(outputWriter, audioConfig.getExtradata());
    }

    public synchronized void setHls(boolean hls) {
        this.hls = hls;
    }

    private synchronized void twoStageInit() throws FFInitException {
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask audioTask) throws WriteException {
        // Records the start time even when the writer is not initialized and the frame is dropped.
        super.writeAudio(audioTask);
        if (initialized) {
            if (outputWriter != 0) {

                long sync = audioTask.getTimeInMS();

                byte[] raw = audioTask.getData();
                Codec codec = audioTask.getCodec();

                if (log.isDebugEnabled()) {
                	log.debug(timeHelper.printLog(sync, "A"));
                }

                // Returns the offset from the first timestamp seen, or -1 when the timestamp does
                // not increase; the frame is then skipped and its bytes are not counted.
                long timecode = timeHelper.convertAudioTime(sync);
                if (timecode == -1) {
                    return;
                }
                if (log.isDebugEnabled()) {
                    log.debug("(A) timecode for write: " + codec.getName() + " " + timecode);
                }

                if (TimestampUnit.SAMPLES.equals(timescaleOut)) {
                    // With HLS and video, the audio timecode is converted at a rate of 90000.
                    // Otherwise it is converted at the audio time base denominator.
                    if (hls && videoConfig != null) {
                        timecode = ClockUtils.msToTicks(timecode, 90000L);
                    } else {
                        timecode = ClockUtils.msToTicks(timecode, audioConfig.getTimeBase().getDenominator());
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("(A) timecode converted to samples: " + codec.getName() + " " + timecode);
                    }
                }

                recordSize += raw.length;
                
                writeAudio(outputWriter, raw, timecode);
            }
        }
    }

    @Override
    public synchronized void writeVideo(VideoWriterTask task) throws WriteException {
        super.writeVideo(task);
        if (initialized) {
            if (outputWriter != 0) {
            	AbstractDepacketizer frame = task.getFrame();
                // The frame's sequence number is the value passed to convertVideoTime and to the
                // debug log.
                long seqNum = task.getFrame().getSeqNumber();
                Codec codec = task.getCodec();
                byte[] payloadData = task.getFrame().getPayload(true);
                if (log.isDebugEnabled()) {
                	log.debug(timeHelper.printLog(seqNum, "V"));
                }
                long videoTimecode = timeHelper.convertVideoTime(seqNum);
                if (videoTimecode == -1) {
                    return;
                }
                if (log.isDebugEnabled()) {
                    log.debug("(V) timecode for write: " + codec.getName() + " " + videoTimecode);
                }

                if (TimestampUnit.SAMPLES.equals(timescaleOut)) {
                    // videoConfig must be non-null in SAMPLES mode, because its time base
                    // denominator sets the rate.
                    videoTimecode = ClockUtils.msToTicks(videoTimecode, videoConfig.getTimeBase().getDenominator());
                    if (log.isDebugEnabled()) {
                        log.debug("(V) timecode converted to samples: " + codec.getName() + " " + videoTimecode);
                    }
                }

                recordSize += payloadData.length;
                // The last argument is 1 for key frames, detected by a header equal to
                // FrameType.videoFrameKey, and 0 otherwise.
                writeVideo(outputWriter, payloadData, videoTimecode, FrameType.videoFrameKey.equals(frame.getHeader()) ? 1 : 0);
            }
        }
    }

    @Override
    public synchronized void close() {
    	if (log.isDebugEnabled()) {
    		log.debug("close " + outputWriter);
    	}
        if (outputWriter != 0) {
        	NativeResourceMonitor.getInstance().unregisterResource(this);
            this.destroyed = true;
            close(outputWriter);
            // The handle is zeroed after the native close, so a second close call and any later
            // write do nothing.
            this.outputWriter = 0;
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
        return 0l;
    }

    public boolean isInitialized() {
        return initialized;
    }

    private void setHLSConfig() {
        // Segment time, playlist size and wrap come from settings and are stored in the hlsConfig
        // passed to open.
        hlsConfig.setTime(Settings.HLS_TIME.getValue().intValue());
        hlsConfig.setListSize(Settings.HLS_LIST_SIZE.getValue().intValue());
        hlsConfig.setWrap(Settings.HLS_WRAP.getValue().intValue());
    }

    /**
     * Returns a native handle, or 0 on failure, as init checks.
     */
    public synchronized native long open(String filename, String id, String rmtpServerType, AudioConfig audioConfig, VideoConfig videoConfig, boolean hls, HLSConfig hlsConfig, int bufsize);

    private synchronized native void updateAudioExtraData(long id, byte[] extradata);

    private synchronized native int initialize(long id);

    public native void writeAudio(long id, byte[] buffer, long ms);

    public native void writeVideo(long id, byte[] buffer, long ms, int intraframe);

    public native void close(long id);
    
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
        // The native handle, which is 0 before init and after close.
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
        return "FFOutputWriter:" + filePath;
    }

    @Override
    public long getProcessedDataSize() {
        return recordSize;
    }
}
