/*
 * Records both directions of a call into two PCM Wave files and, at the end, mixes them into a
 * third. init opens the files and builds one resampler per direction. After that, recordIncoming
 * and recordOutgoing resample each buffer and append it, gated by the volatile stopped flag. stop
 * halts writes at once and runs terminate on a background thread. terminate writes the final
 * headers, mixes frame by frame, closes and optionally deletes the per-direction files, and
 * reports the result to an optional configured listener and the media client. init must run before
 * recording, and terminate does nothing unless init got past file creation.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.media.utils.WaveHeader;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.ICallRecordListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs recording of incoming and outgoing streams in separated Wave files
 * and then mixes it to single mix file.
 */
@Deprecated
public class CallRecorder {
	private static Logger logger = LoggerFactory.getLogger("_" + CallRecorder.class.getName());
	/**
	 * Size of the canonical PCM Wave header; the per-direction files reserve this many bytes up
	 * front, and sample data always starts at this offset.
	 */
	private static final int WAV_HEADER_SIZE = 44;
	
	/**
	 * Mixing block size: each pass handles 320 bytes as 160 16-bit samples.
	 */
	private static final int FRAME_BYTES = 320;
	
	/**
	 * Default value for record file name if user doesn't choose own template
	 */
	public static final String DEFAULT_FILENAME_TEMPLATE = "{caller}-{callee}-{callid}";
	
	private String callId;

	private MediaClient mediaClient;

	private String incomingFileName; 
	private String outgoingFileName;
	private String mixedFileName;
	
	private RandomAccessFile incomingFile;
	private RandomAccessFile outgoingFile;
	private RandomAccessFile mixedFile;

	/**
	 * Starts true so record calls made before a successful init are ignored; init clears it and
	 * stop sets it again.
	 */
	private volatile boolean stopped = true;
	/**
	 * Set only when init gets past file creation; terminate does nothing while it is false.
	 */
	private volatile boolean initialized = false;
	
	private Resampler inResampler;
	private Resampler outResampler;
	/**
	 * Sequence of the last incoming packet, used only to log a warning when a later packet carries
	 * a lower number.
	 */
	private volatile long lastSequence;
	
	/**
	 * Rate of every file written; it is replaced only when configureResamplers sees both codecs
	 * share a rate.
	 */
	private int recordSamplingRate = 8000;

	private ICallRecordListener callRecordListener;

	/**
	 * Constructs new instance for specified call
	 * 
	 * @param callId call ID
	 * @param mediaClient client
	 */
	public CallRecorder(String callId, MediaClient mediaClient) {
		this.callId = callId;
		this.mediaClient = mediaClient;
	}

	/**
	 * Creates wave files to feel it later with audio samples
	 * 
	 * @param localCodec codec used as a source for outgoing samples
	 * @param remoteCodec codec used as a source for incoming samples
	 */
	public synchronized void init(Codec localCodec, Codec remoteCodec) {
		logger.info("init localCodec=" + localCodec);
		String recordDir = Settings.RECORD.getValue();
		String template = Settings.RECORD_FILENAME_TEMPLATE.getValue();
		if (template == null || template.length() == 0) {
			template = DEFAULT_FILENAME_TEMPLATE;
		}
		// Files are opened only when a record directory is configured; the names become
		// dir/name-in.wav, dir/name-out.wav and dir/name.wav.
		if (recordDir != null) {
			String fileName = getRecordFileName(template);
			incomingFileName = recordDir + "/" + fileName + "-in.wav";

			outgoingFileName = recordDir + "/" + fileName + "-out.wav";
			try {
				incomingFile = new RandomAccessFile(incomingFileName, "rw");
				// Zero bytes hold the header's place until finalizeWaveHeader knows the data
				// length; the mixed file needs none because mixStreams writes its header first.
				incomingFile.write(new byte[WAV_HEADER_SIZE]);
				outgoingFile = new RandomAccessFile(outgoingFileName, "rw");
				outgoingFile.write(new byte[WAV_HEADER_SIZE]);
				mixedFileName = recordDir + "/" + fileName + ".wav";
				mixedFile = new RandomAccessFile(mixedFileName, "rw");
			} catch (Exception e) {
				logger.error("Can not incomingCallStreamRecorder for recording of incoming call stream", e);
				// Closes whichever files were opened and returns before the flags change, so the
				// recorder stays uninitialized and stopped: record calls are ignored and terminate
				// returns at once.
				closeQuietly(incomingFile);
				closeQuietly(outgoingFile);
				closeQuietly(mixedFile);
				return;
			}
		}
		configureResamplers(localCodec, remoteCodec);

		initialized = true;
		stopped = false;

		// The listener class is looked up again on every successful init.
		initCallRecordListener();
		if (logger.isDebugEnabled()) {
			logger.info("Initializing complete");
		}
	}

	/**
	 * Null-tolerant close for the init failure path, where only some of the files may be open;
	 * close errors are only logged.
	 */
	private void closeQuietly(RandomAccessFile file) {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				logger.warn("Can not close file " + file, e);
			}
		}
	}

	/**
	 * Records at the shared rate when both codecs match, and otherwise keeps the current
	 * recordSamplingRate (8000 unless set earlier). Example: local 16000 Hz and remote 8000 Hz
	 * leave 8000, so the outgoing resampler converts 16000 to 8000 and the incoming one runs 8000
	 * to 8000.
	 */
	void configureResamplers(Codec localCodec, Codec remoteCodec) {
		if (localCodec.getSampleRate() == remoteCodec.getSampleRate()) {
			recordSamplingRate = localCodec.getSampleRate();
		}
		inResampler = ResamplerFactory.createResampler(remoteCodec.getSampleRate(), recordSamplingRate);
		outResampler = ResamplerFactory.createResampler(localCodec.getSampleRate(), recordSamplingRate);
	}
	
	/**
	 * Expands one placeholder per pass, always taking the leftmost '{'. With callId abc,
	 * '{id}-{date}' first becomes 'abc-{date}' and then 'abc-' followed by the current time as
	 * yyyy-MM-dd-HH-mm-ss. A '{' with no later '}' is never removed, so the loop then runs to the
	 * 100-pass cap and leaves the rest unchanged.
	 */
	public String getRecordFileName(String template) {
		logger.info("getRecordFileName template: " + template);

		if (template == null || template.length() == 0) {
			template = DEFAULT_FILENAME_TEMPLATE;
		}

		int i = 0;
		int start = 0;
		// Each pass replaces the first remaining placeholder, capped at 100 passes. Names other
		// than date, id and callid are replaced by their own bare text, so {caller} becomes caller.
		while (start != -1 && i < 100) {
			start = template.indexOf("{");
			if (start != -1) {
				int end = template.indexOf("}", start);
				if (end != -1) {
					// The keyword keeps its braces and is lowercased, so the comparisons below
					// ignore case.
					String keyword = (template.substring(start, end + 1)).trim().toLowerCase();
					if ("{date}".equalsIgnoreCase(keyword)) {
						String date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
						template = replacePlaceholder(template, keyword, date);
					} else if ("{id}".equalsIgnoreCase(keyword) || "{callid}".equalsIgnoreCase(keyword)) {
						template = replacePlaceholder(template, keyword, callId);
					} else {
						String customParam = keyword.substring(1, keyword.length() - 1);
						template = replacePlaceholder(template, keyword, customParam);
					}
				}
			}
			i++;
		}

		logger.info("" + i + " params processed");
		logger.info("result name: " + template);
		return template;
	}
	
	/**
	 * Finds only the first case-insensitive match of the already lowercased keyword, then slices
	 * the original string, so text outside the placeholder keeps its case.
	 */
	private String replacePlaceholder(String uri, String keyword, String value) {
		int start = uri.toLowerCase().indexOf(keyword);
		int end = start + keyword.length();
		return uri.substring(0, start) + value + uri.substring(end);
	}

	/**
	 * Rebuilds both resamplers only when either codec's input rate differs from the current one;
	 * before init has created them, it only logs.
	 */
	public void changeResamplers(Codec localCodec, Codec remoteCodec) {
		logger.info("changeResamplers inResampler: " + (inResampler != null ? inResampler.getInputRate(): "null") + 
				" outResampler: " + (outResampler != null ? outResampler.getInputRate() : "null") +
				" localCodec: " + localCodec.getSampleRate() + " remoteCodec: " + remoteCodec.getSampleRate() + 
				" recordSamplingRate: " + recordSamplingRate
		);
		if (inResampler != null && outResampler != null) {
			if (inResampler.getInputRate() != remoteCodec.getSampleRate() || 
					outResampler.getInputRate() != localCodec.getSampleRate()) {
				// Raising stopped makes record calls that check the flag skip their buffer while
				// the resamplers are closed and replaced. The recording rate also changes here if
				// the new codecs share a rate.
				synchronized (this) {
					stopped = true;
					inResampler.close();
					outResampler.close();
					configureResamplers(localCodec, remoteCodec);
					stopped = false;
				};
				logger.info("changed inResampler: " + (inResampler != null ? inResampler.getInputRate(): "null") + 
						" outResampler: " + (outResampler != null ? outResampler.getInputRate() : "null") +
						" localCodec: " + localCodec.getSampleRate() + " remoteCodec: " + remoteCodec.getSampleRate() + 
						" recordSamplingRate: " + recordSamplingRate
				);

			} else {
				if (logger.isDebugEnabled()) {
					logger.info("The recorder has the same sampling rate. Will not be changed.");
				}	
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.info("Resampler is not initialized: inResampler=" + inResampler + " outResampler=" + outResampler);
			}			
		}	
	}

	/**
	 * Writes the real header over the placeholder bytes, using the file length minus 44 as the
	 * data size. It then reads the header back from offset 0 so the written and stored bytes can
	 * be logged side by side. Example: a 16044-byte file gets a header declaring 16000 data bytes.
	 */
	private void finalizeWaveHeader(RandomAccessFile file) {
		logger.info("stop " + file);

		byte[] header = null;
		byte[] expectedHeader = null;
		long length = -1;
		synchronized(file) {
			if (file != null) {
				try {
					length = file.length();
					file.seek(0);
					header = WaveHeader.createHeader((int)length - WAV_HEADER_SIZE, recordSamplingRate);
					file.write(header);
					file.seek(0);
					expectedHeader = new byte[WAV_HEADER_SIZE];
					file.read(expectedHeader);
				} catch (IOException e) {
					logger.error("Unable to close incomingRecorder", e);
				}
			}
		}
		
		logger.info("Wave header: " + NumberUtils.byteArrayToHexString(header));
		logger.info("Expected wave header: " + NumberUtils.byteArrayToHexString(expectedHeader));
		logger.info("Wave content length: " + (length - WAV_HEADER_SIZE) + ", file length: " + length);
	}

	/**
	 * Stops recording
	 * 
	 * @throws IOException if file reading or saving fails due to disk error
	 */
	public void stop() throws IOException {
		// Raising the flag first makes further record calls skip writing before the slower file
		// work starts.
		stopped = true;
		if (logger.isDebugEnabled()) {
			logger.info("stop");
		}
		
		// Header, mixing and close work run on a minimum-priority thread so the caller returns at
		// once; an IOException there is only logged.
		Thread stopRecordingThread = new Thread() {
			public void run() {
				logger.info("Stop recording in separated thread");
				try {
					terminate();
				} catch (IOException e) {
					logger.error("terminate error", e);
				}
		    }
	    };
	    stopRecordingThread.setPriority(Thread.MIN_PRIORITY);
	    stopRecordingThread.start();
		
	}

	/**
	 * Stops recording. Saves recorded data to files
	 * 
	 * @throws IOException if file writing operation fails due to disk error 
	 */
	public void terminate() throws IOException {
		if(logger.isDebugEnabled()) {
			logger.info("terminate");
		}
		// Nothing was opened, so there is nothing to finalize or report.
		if (!initialized) return;
	
		// Mixing must come before the files are closed or deleted because it rereads both data
		// sections.
		finalizeWaveHeader(incomingFile);
		finalizeWaveHeader(outgoingFile);

		mixStreams();
		boolean preserveNonMixedRecordedFiles = "true".equals(Settings.PRESERVE_NON_MIXED_RECORDED_FILES.getValue());
		logger.info("preserveNonMixedRecordedFiles " + preserveNonMixedRecordedFiles);
		
		try {
			// A per-direction file is deleted only if its close succeeded and the setting is not
			// exactly "true"; the report still names it afterwards.
			incomingFile.close();
			if (!preserveNonMixedRecordedFiles) {
				new File(incomingFileName).delete();				
			}
		} catch (IOException e) {
			logger.warn("Can not close file " + incomingFile, e);
		}

		try {
			outgoingFile.close();
			if (!preserveNonMixedRecordedFiles) {
				new File(outgoingFileName).delete();				
			}
		} catch (IOException e) {
			logger.warn("Can not close file " + outgoingFile, e);
		}

		mixedFile.close();

		inResampler.close();
		outResampler.close();

		if (logger.isDebugEnabled()) {
			logger.info("Record complete");
			logger.info(incomingFileName + "\n" + outgoingFileName + "\n" + mixedFileName);
		}

		// The report carries all three names and the one rate used for every file.
		RecordReport mediaRecordReport = new RecordReport();
		mediaRecordReport.setIncomingFileName(incomingFileName);
		mediaRecordReport.setOutgoingFileName(outgoingFileName);
		mediaRecordReport.setMixedFilename(mixedFileName);
		mediaRecordReport.setSamplingRate(recordSamplingRate);
		mediaRecordReport.setCallId(callId);

		// the listener is optional and stays null when no class is configured
		if (callRecordListener != null) {
			callRecordListener.onRecordReport(mediaRecordReport);
		}
		mediaClient.notifyRecordComplete(mediaRecordReport);

	}

	/**
	 * Writes a header sized for the longer stream, then reads both data sections in 320-byte
	 * frames starting at offset 44. The last frame is written at full length, zero-padded where a
	 * read came up short.
	 */
	private void mixStreams() throws IOException {
		if(logger.isDebugEnabled())
			logger.info("mix");
		
		int maxLength = (int)Math.max(incomingFile.length(), outgoingFile.length()) - WAV_HEADER_SIZE;
		byte[] header = WaveHeader.createHeader(maxLength, recordSamplingRate);

		mixedFile.write(header);
		incomingFile.seek(WAV_HEADER_SIZE);
		outgoingFile.seek(WAV_HEADER_SIZE);
		byte[] bufferIn = new byte[FRAME_BYTES];

		int incomingRead = 0;
		int outgoingRead = 0;

		long start = System.currentTimeMillis();
		// Loops until both files report end of stream. The incoming buffer is cleared before each
		// read and the outgoing buffer is fresh zeros each pass, so the shorter side adds silence.
		while (incomingRead != -1 || outgoingRead != -1) {
			Arrays.fill(bufferIn, (byte) 0);
			incomingRead = incomingFile.read(bufferIn);
			short[] shortvec1 = NumberUtils.byteToShort(bufferIn);

			byte[] bufferOut = new byte[FRAME_BYTES];
			outgoingRead = outgoingFile.read(bufferOut);
			// This check keeps an all-silent frame from being appended after both sides have run
			// out.
			if (incomingRead == -1 && outgoingRead == -1) {
				break;
			}
			short[] shortvec2 = NumberUtils.byteToShort(bufferOut);

			short[] mixedVector = new short[FRAME_BYTES / 2];
			// Adds the two samples, subtracts their product shifted right by 16, then clamps the
			// result to the 16-bit range. Example: 16384 and 16384 give 32768 - 4096 = 28672,
			// while -20000 and -20000 give -40000 - 6103 = -46103, clamped to -32768.
			for (int i = 0; i < FRAME_BYTES / 2; i++) {
				short a = shortvec1[i];
				short b = shortvec2[i];
				/* Calculate mixed value */
				int mixed = a + b - ((a * b) >> 16);
				mixedVector[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
			}

			byte[] bb = NumberUtils.shortToByte(mixedVector);

			mixedFile.write(bb);
		}
		long millis = System.currentTimeMillis() - start;

		logger.info("mixing complete withing {} ms in file: ", millis);
		
	}

	/**
	 * Writes audio samples to incoming call audio stream file
	 * 
	 * @param buffer array of incoming samples
	 * @throws IOException if file writing operation fails due to disk error
	 */
	public void recordIncoming(byte[] buffer, long sequence) throws IOException {
		if (!stopped) {
			// Resampled bytes are appended at the current end. The sequence is only compared for
			// logging, so an out-of-order packet is still written in arrival order.
			byte[] resampledbuffer = inResampler.resample(buffer);
			incomingFile.write(resampledbuffer);		
			if(lastSequence > sequence) {
				logger.warn("recordIncoming PACKET is out of sequence !!!!!!!!!!!!!!!!!!!!!!!! " + lastSequence + " " + sequence);
			}			
			lastSequence = sequence;
		} else {
			logger.debug("recordIncoming, record stop");
		}
	}

	/**
	 * Writes audio samples to outgoing call audio stream file
	 * 
	 * @param buffer array of outgoing samples
	 * @throws IOException if file writing operation fails due to disk error
	 */
	public void recordOutgoing(byte[] buffer) throws IOException {
		if (!stopped) {
			// Same append path as incoming audio, without any sequence tracking.
			byte[] resampledbuffer = outResampler.resample(buffer);
			outgoingFile.write(resampledbuffer);
		} else {
			logger.debug("recordOutgoing, record record stop");
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Instantiates the class named by the setting through its no-argument constructor. Any
	 * failure, including a class that does not implement ICallRecordListener, is logged and no new
	 * listener is set.
	 */
	private void initCallRecordListener() {
		try {
			String className = Settings.CALL_RECORD_LISTENER.getValue();
			if(className == null) return;
			Class clazz = Class.forName(className);
			callRecordListener = (ICallRecordListener) clazz.newInstance();
		} catch (Exception e) {
			logger.error("Can't init ICallRecordListener! ", e);
		}
	}
}
