/*
 * Records the two directions of an audio stream into separate files, then on stop builds a mixed
 * file and reports the result to a media client. init opens the incoming and outgoing files and
 * reserves a zero-filled header of headerSize bytes. recordIncoming and recordOutgoing each write
 * transcoded packets under their own lock, while stop and cancel set stopped under both locks.
 * Subclasses supply the header format, transcoding, sampling rate and codec changes, and closeFile
 * writes the real header once the final length is known. init must succeed first, since every
 * write is dropped until initialized is set.
 */
package com.norvanix.media.rtp.recorder;

import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.rtp.recorder.errors.RecorderException;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.setting.Settings;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Abstract class for recorder
 *
 */
public abstract class AbstractRecorder implements Recorder {
    private static Logger logger = LoggerFactory.getLogger("AbstractRecorder");

	private String recorderId;
    /**
     * inputLock guards incomingFile and lastTimestamp, outputLock guards outgoingFile; every
     * method taking both takes inputLock first, so they cannot deadlock each other.
     */
    private final Object inputLock = new Object();
    private final Object outputLock = new Object();
    
	/** Reference to the incoming stream */
	protected RandomAccessFile incomingFile;
	
	/** Reference to the outgoing stream */
	protected RandomAccessFile outgoingFile;

	/** Reference to the mixed stream */
	protected RandomAccessFile mixedFile;

	private String incomingFileName;
	private String outgoingFileName;
	private String mixedFileName;
	/**
	 * Zero means no header bytes are reserved in any file.
	 */
	private Integer headerSize = 0;
	/** This recorder type */
	private OutputFileType type;

	private MediaClient client;

	/** Flag that indicates recording stopped */
	protected volatile boolean stopped = false;

	/** Flag that indicates recording initialized */
	private volatile boolean initialized = false;

	/**
	 * Set by cancel so a later stop returns at once instead of mixing files that cancel already
	 * deleted.
	 */
	private volatile boolean canceled = false;

	private RecordFileNameProvider fileNamesProvider;

	private String recordDir;

	private String recordNameTemplate;

    /**
     * Used only to warn about out-of-order incoming packets; it is overwritten even when the
     * warning fires.
     */
    private volatile long lastTimestamp;
	
	/**
	 * Constructor of recorder.
	 * 
	 * @param recorderId the recorder id, reported as call id
	 * @param type the output file type
	 * @param mediaClient the client notified when recording is complete
	 */
	public AbstractRecorder(String recorderId, OutputFileType type, MediaClient mediaClient) {
		this.recorderId = recorderId;
		this.type = type;
		this.client = mediaClient;
	}

	/**
	 * Init recorder settings
	 *
	 * @param nameProvider
	 * @param recordDir
	 * @param fileNameTemplate
	 * @throws RecorderException
	 */
	synchronized protected void init(RecordFileNameProvider nameProvider, String recordDir, String fileNameTemplate, Integer headerSize) throws RecorderException {
		// Returns without error and leaves initialized false, so later packets are ignored and
		// stop only sets stopped.
		if (nameProvider == null) {
			logger.debug("Can not recording media data for media session");
			return;
		}
		if (Strings.isNullOrEmpty(fileNameTemplate)) {
			fileNameTemplate = "{caller}-{callee}-{date}-{callid}-{time}";
		}
		String fileName = nameProvider.getRecordFileName(fileNameTemplate);
		if (recordDir != null) {
			// Paths not starting with '/' are resolved through Config.getFullPath; absolute paths
			// are used as given.
			if (recordDir.charAt(0) != '/') {
				recordDir = Config.getFullPath(recordDir);
			}
			// store variables for generating a mixed file
			this.fileNamesProvider = nameProvider;
			this.recordDir = recordDir;
			this.recordNameTemplate = fileNameTemplate;
			this.headerSize = headerSize;
			// open files
			new File(recordDir).mkdirs();
			// For a provider name "a-b" and type WAV this gives recordDir/a-b-in.wav, and the next
			// line gives recordDir/a-b-out.wav.
			incomingFileName = recordDir + "/" + fileName + "-in." + type.toString().toLowerCase();
			outgoingFileName = recordDir + "/" + fileName + "-out." + type.toString().toLowerCase();
			try {
				// incoming
				incomingFile = new RandomAccessFile(incomingFileName, "rw");

				// outgoing
				outgoingFile = new RandomAccessFile(outgoingFileName, "rw");
				// The zero bytes make audio data start at offset headerSize; closeFile later seeks
				// back and overwrites them through writeHeader.
				if (headerSize > 0) {
					// write header
					byte[] buff = new byte[headerSize];
					incomingFile.write(buff);
					outgoingFile.write(buff);
				}
			} catch (Exception e) {
				throw new RecorderException("Can't init recorder " + recorderId, e);
			}
			// Reached only after both files opened and the header space was written; on any
			// failure the exception propagates and the flag stays false.
			initialized = true;
		} else {
			throw new RecorderException("Can't init recorder, wrong arguments!");
		}
	}

	/**
	 * Writes header to file.
	 *  @param output the RandomAccessFile
	 * @param outputFileSize
	 */
	abstract protected void writeHeader(RandomAccessFile output, int outputFileSize) throws IOException;

	abstract protected void changeCodecs(AudioCodec localCodec, AudioCodec remoteCodec);

	/**
     * Change codecs...
     * @param localCodec
     * @param remoteCodec
     */
    @Override
    public final void setCodecs(AudioCodec localCodec, AudioCodec remoteCodec) {
        // Holding both locks keeps any write from transcoding with codecs that are half changed.
        synchronized (inputLock) {
            synchronized (outputLock) {
            	changeCodecs(localCodec, remoteCodec);
            }
        }
    }

	/**
	 * Opens the mixed file and reserves space for its header
	 */
	protected void openMixedFile() throws IOException {
		// generate file name
		mixedFileName = recordDir + "/" + fileNamesProvider.getRecordFileName(recordNameTemplate) + "." + type.toString().toLowerCase();
		// The mixed file name is requested from the provider again with the stored template and
		// has no -in or -out suffix.
		mixedFile = new RandomAccessFile(mixedFileName, "rw");
		if (headerSize > 0) {
			// write header
			byte[] buff = new byte[headerSize];
			mixedFile.write(buff);
		}
	}

	abstract protected int getSamplingRate();

	@Override
	public boolean isInitialized() {
	    return initialized;
	}
	
    @Override
    public void cancel() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Cancel recording, recorder id " + recorderId);
        }
        // stopped makes cancel act at most once, and a cancel after stop does nothing.
        if (!stopped) {
            stopped = true;
            if (initialized) {
                synchronized (inputLock) {
                    synchronized (outputLock) {
                        // closeFile writes the header before closing, even though both files are
                        // deleted right after.
                        closeFile(incomingFile);
                        closeFile(outgoingFile);

                        new File(incomingFileName).delete();
                        new File(outgoingFileName).delete();
                    }
                }
            }
            // Set even when the recorder was never initialized, so stop will then return early.
            canceled = true;
        }
    }

	@Override
	public void stop() throws RecorderException, IOException {
	    if (logger.isDebugEnabled()) {     
	        logger.debug("stop");
	    }
	    if (canceled) {
	        if (logger.isDebugEnabled()) {
	            logger.debug("Recording was canceled before, no need to stop it");
	        }
	        // was canceled, nothing to do
	        return;
	    }
	    // Without init there are no files, so no mixing and no report happen.
	    if (!initialized) {
	        stopped = true;
	        return;
	    }
        synchronized (inputLock) {
            synchronized (outputLock) {
            	// Set while holding both locks, so a write already in progress finishes first and
            	// every later write sees stopped and returns.
            	stopped = true;
            	// Mixing, closing and reporting run on a low-priority thread after the locks are
            	// released, so stop returns before the client is notified.
            	Thread thread = new Thread() {
					@Override
					public void run() {
		            	logger.info("Stop recording in separated thread");
		            	try {
							// Mixing must come first because it reads the incoming and outgoing
							// files, which closeFile closes.
							openMixedFile();
			            	closeFile(mixedFile);
							closeFile(incomingFile);
							closeFile(outgoingFile);
							// The report below still carries the incoming and outgoing names even
							// when these files were deleted.
							deleteNonMixedFiles();
							RecordReport recordReport = new RecordReport();
							recordReport.setIncomingFileName(incomingFileName);
							recordReport.setOutgoingFileName(outgoingFileName);
							recordReport.setMixedFilename(mixedFileName);
							recordReport.setSamplingRate(getSamplingRate());
							recordReport.setCallId(recorderId);
							client.notifyRecordComplete(recordReport);
						} catch (IOException e) {
							// Only logged; on an I/O error the client receives no report.
							logger.error("stop record error error", e);
						}
					}};
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
            }
        }
	}

	private void deleteNonMixedFiles() {
    	//We can remove incoming and outgoing non-mixed files if this option not set in settings
		boolean preserveNonMixedRecordedFiles = Settings.PRESERVE_NON_MIXED_RECORDED_FILES.getValue();
		logger.info("preserveNonMixedRecordedFiles {}", preserveNonMixedRecordedFiles);
		if (!preserveNonMixedRecordedFiles) {
			new File(incomingFileName).delete();
			new File(outgoingFileName).delete();
		}
	}
	
    /**
     * Writes header to file and closes it.
     *
     * @param output - output stream
     * @throws IOException 
     */
    private void closeFile(RandomAccessFile output) throws IOException {
        // The length includes the reserved header, so subclasses subtract it themselves; it is
        // cast to int.
        writeHeader(output, (int) output.length());
        if (logger.isDebugEnabled()) {
            logger.debug("Closing recorder " + output.toString());
        }
        try {
            output.close();
        } catch (IOException e) {
            // A failed close is only logged, while a failure in writeHeader propagates to the
            // caller.
            logger.warn("Can not close file " + output, e);
        }
    }

	/**
	 * Writes incoming data, warns if the packet is out of sequence
	 */
	@Override
	public void recordIncoming(byte[] rawData, long timestamp) throws IOException {
		synchronized (inputLock) {
			// Checked under the lock so no write can race with the stop that sets the flag.
			if (stopped || !initialized) {
				return;
			}
			byte[] finalArray = transcodeIncoming(rawData);

			incomingFile.write(finalArray);
            // Only a warning; the out-of-order packet has already been written.
            if (lastTimestamp > timestamp) {
                logger.warn("recordIncoming PACKET is out of sequence! lastTs:" + lastTimestamp + ", ts:" + timestamp);
            }
            lastTimestamp = timestamp;

		}
	}

	@Override
	public void recordOutgoing(byte[] rawData, long timestamp) throws IOException {
		synchronized (outputLock) {
			if (stopped || !initialized) {
				return;
			}
			byte[] finalArray = transcodeOutgoing(rawData);

			outgoingFile.write(finalArray);
		}
	}

	abstract protected byte[] transcodeIncoming(byte[] rawData);

	abstract protected byte[] transcodeOutgoing(byte[] rawData);

	public String getRecorderId() {
		return recorderId;
	}

}
