/*
 * Provides the shared state and bookkeeping for video decoders whose native handle is kept in
 * pointer, which getId returns as the resource id. Subclasses do the decoding and set the flags
 * and counters, and this class reports them. It also keeps a circular binary log of input packets.
 * addLog creates a fixed-size file named after the id on its first call and, once the file is
 * full, overwrites its oldest records; closeLog closes it, so closeLog belongs after the last
 * addLog call.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.ResourceType;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.stats.MovingAverage;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFFDecoder implements FFDecoder{
	protected static Logger log = LoggerFactory.getLogger("FFDecoderQueue");
	protected static Logger statLog = LoggerFactory.getLogger("STATDR");
	protected long pointer;
	protected boolean opened = false;
	protected DecoderConfig config;
	protected boolean gotNewPacket = false;
	protected boolean hasDecodingPoint = false;
	protected volatile long processedDataSize = 0;
	protected boolean enableStatLog;
	
	//bynary circle log
	private RandomAccessFile logFile = null;
	/**
	 * Sequence number written into each log record; it starts at 1 and rises by one per record,
	 * including across wraps.
	 */
	private int frameCounter = 1;
	/**
	 * Offset of the next record, counted from byte 8 of the file because the first 8 bytes hold
	 * the header.
	 */
	private long logPosition = 0L;
	/**
	 * Start offsets of the records, oldest first; after each record the first entry is written to
	 * the file header.
	 */
	private LinkedList<Long> logOffsets = new LinkedList<>();
	public final static long MAGIC = 5136845061165618L;
	
	protected MovingAverage averageProcessingTime = new MovingAverage();
	protected int framework = 0;
	
	protected AbstractFFDecoder(){
		
	}
	
	public AbstractFFDecoder(DecoderConfig config){	
		this.config = config;
		enableStatLog = Settings.DECODER_STAT_LOG.getValue();
	}
	
	
	@Override
	public String getName() {
		// Falls back to the first backend when the framework index is past the end of
		// DecoderBackend.values(), so an index equal to the number of backends also names the
		// first constant.
		return this.getClass().getSimpleName() + ":" + config.getCodec() +"/" + DecoderBackend.values()[framework>=DecoderBackend.values().length?0:framework].name();
	}

	@Override
	public long getId() {
		return pointer;
	}
	
	@Override
	public ResourceType getResourceType() {
		return ResourceType.VIDEO_DECODER;
	}
	
	@Override
	public boolean gotNewPacketFlag() {
		return gotNewPacket;
	}
	
	@Override
	public void resetGotNewPacketFlag() {
		gotNewPacket = false;
	}
	
	@Override
	public long getProcessedDataSize() {
		return processedDataSize;
	}

	@Override
	public void processedDataSize(byte[] data) {
		// Adds the byte length of data; null adds nothing.
		processedDataSize += (data != null) ? data.length : 0;
	}
	
	@Override
	public synchronized boolean hasDecodingPoint() {
		return hasDecodingPoint;
	}
	
	//Add data to binary log
	protected void addLog(byte[] data, long pts, long dts) {
		try {
			// The file is named after getId(), so it is opened with the first record, once the
			// decoder holds its own id.
			if (logFile == null) {
				logFile = new RandomAccessFile(getId() +".pak", "rw");
				// The record area is the configured number of megabytes, plus 8 bytes for the
				// header that holds the oldest record offset; a setting of 1 gives a file of
				// 1048584 bytes.
				logFile.setLength(Settings.DECODER_BINARY_LOG_SIZE.getValue() * 1024 * 1024 + 8);
			}
			// Each record is a 40-byte header of five longs followed by the data, so a record that
			// would run past the record area restarts at offset 0; with a 1 MB area, a 1000-byte
			// packet at position 1047600 would end at 1048640, which is past 1048576, so it wraps.
			if (logPosition + data.length + 40 > logFile.length() - 8) {
				logPosition = 0;
			}
			logFile.seek(logPosition + 8);
			logFile.writeLong(MAGIC);
			logFile.writeLong(frameCounter);
			logFile.writeLong(pts);
			logFile.writeLong(dts);
			logFile.writeLong(data.length);
			logFile.write(data);

			long pos = logPosition + data.length + 40;
			// Drops from the front the offsets of records whose start falls inside the span just
			// written, so the list stays oldest first and the header never points into the new
			// record; the loop stops at the first offset outside that span.
			while (logOffsets.size() > 0) {
				if (logOffsets.getFirst() >= logPosition && logOffsets.getFirst() < pos) {
					logOffsets.removeFirst();
				} else {
					break;
				}
			}
			logOffsets.addLast(logPosition);
			logPosition = pos;
			frameCounter++;
			// The header is updated last, so bytes 0 to 7 hold the offset of the oldest record
			// still listed.
			logFile.seek(0);
			logFile.writeLong(logOffsets.getFirst());
		} catch (IOException ex) {
			log.error("Can not write circle h264 log file: " + ex.getMessage(), ex);
		}
	}

	//Close the binary log, if a record opened it
	protected void closeLog() {
		if (logFile != null) {
			try {
				logFile.close();
			} catch (IOException ex) {
				log.error("Can not close circle h264 log file: " + ex.getMessage(), ex);
			}
		}
	}
	
	@Override
	public abstract void terminate();
	
	@Override
	public abstract void setExtraData(byte[] data) throws TranscoderException;
	
	@Override
	public abstract DecoderResult decode(byte[] data, long pts, long dts, int sumFrameDurationMs, int frameDurationMs, FrameType frameType) throws TranscoderException;

	@Override
	public abstract void close();
	
	@Override
	public abstract void setVideoResolution(DecoderVideoResolution resolution);
	
	public abstract DecoderVideoResolution getVideoResolution();
	
	@Override
	public int getAverageProcessingTime() {
		return (int)averageProcessingTime.getAverage();
	}
	
	public static int frameTypeToFrameDecoderType(FrameType f)
	{
		// Maps a frame type to an integer code: key 1, delta 2, B delta 3, and any other type 0.
		switch(f)
		{
		case videoFrameKey: return 1;
		case videoFrameDelta: return 2;
		case videoFrameDeltaB: return 3;
		default:
			return 0;
		}
	}
}
