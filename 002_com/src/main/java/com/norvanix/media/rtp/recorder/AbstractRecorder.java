/*
 * Base for call recorders that write incoming and outgoing audio to two raw files and, on stop,
 * build a mixed file and report it to the MediaClient. init opens both files under the record
 * directory and reserves headerSize bytes at their start. recordIncoming and recordOutgoing append
 * resampled frames under separate locks, while changeCodecs, cancel and stop take inLock then
 * outLock. stop finishes on a low-priority thread that mixes, writes headers through writeHeader
 * while closing, optionally deletes the raw files and sends a RecordReport. cancel closes and
 * deletes the raw files instead, after which stop does nothing.
 */
package com.norvanix.media.rtp.recorder;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.exception.MediaException;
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

public abstract class AbstractRecorder implements Recorder {

	private static Logger log = LoggerFactory.getLogger("AbstractRecorder");

    private String recorderId;

	/**
	 * Guards incoming writes. Taken before outLock whenever both are needed.
	 */
	private final Object inLock = new Object();
	private final Object outLock = new Object();

	protected RandomAccessFile incomingFile;
	protected RandomAccessFile outgoingFile;
    protected RandomAccessFile mixedFile;

    private String incomingFileName;
	private String outgoingFileName;
    private String mixedFileName;

    private Integer headerSize = 0;

    private RecordFormat recordFormat;

    private MediaClient client;

	/**
	 * Set by cancel or stop; once true, the record methods write nothing.
	 */
	protected volatile boolean closed = false;

	private volatile boolean started = false;

    private volatile boolean canceled = false;

	private RecordNameProvider recordNameProvider;

	private String recordDir;

	private String recordTemplate;

	/**
	 * Last incoming frame timestamp, used only to log out-of-order frames.
	 */
	private volatile long lastTimestamp;

    public AbstractRecorder(String recorderId, RecordFormat recordFormat, MediaClient client) {
        this.recorderId = recorderId;
        this.recordFormat = recordFormat;
        this.client = client;
	}

	protected synchronized void init(RecordNameProvider name, String recordDir, String recordTemplate, Integer headerSize) throws MediaException {
		// A null provider leaves started false, so the record methods skip writing.
		if (name == null) {
			log.debug("Can not recording media data for media session");
			return;
		}
		if (Strings.isNullOrEmpty(recordTemplate)) {
			recordTemplate = RecordFileNames.DEFAULT_TEMPLATE;
		}

		String recordFileName = name.getRecordFileName(recordTemplate);

		if (recordDir != null) {

			// Paths not starting with '/' are resolved through Config.getFullPath.
			if (recordDir.charAt(0) != '/') {
				recordDir = Config.getFullPath(recordDir);
			}

			recordNameProvider = name;
			this.recordDir = recordDir;
			this.recordTemplate = recordTemplate;
			this.headerSize = headerSize;

			// create folders if not existed
			File dir = new File(recordDir);
			dir.mkdirs();

			String incomingName = recordDir + "/" + recordFileName + "-in." + recordFormat.toString().toLowerCase();
			String outgoingName = recordDir + "/" + recordFileName + "-out." + recordFormat.toString().toLowerCase();

			try {
				// Both names must resolve inside recordDir, since the provider's name can contain
				// path segments. A failure here, or when opening, surfaces as a MediaException.
				checkInDir(recordDir, incomingName);
				checkInDir(recordDir, outgoingName);
				incomingFileName = incomingName;
				outgoingFileName = outgoingName;

				incomingFile = new RandomAccessFile(incomingFileName, "rw");
				outgoingFile = new RandomAccessFile(outgoingFileName, "rw");

				// Reserves zeroed header space that closeFile overwrites through writeHeader once
				// the file size is known.
				if (headerSize > 0) {
					incomingFile.write(new byte[headerSize]);
					outgoingFile.write(new byte[headerSize]);
				}

			} catch (Exception e) {
				throw new MediaException("Can't init recorder " + recorderId, e);
			}
			// started is set only after both files opened.
			started = true;
		} else {
			throw new MediaException("Can't init recorder, wrong arguments!");
		}
	}

    protected abstract void writeHeader(RandomAccessFile file, int fileSize) throws IOException;

	protected abstract void onCodecsChanged(Codec onmingCodec, Codec outgoingCodec);

	@Override
	public final void changeCodecs(Codec incomingCodec, Codec outgoingCodec) {
        synchronized (inLock) {
            synchronized (outLock) {
                onCodecsChanged(incomingCodec, outgoingCodec);
            }
        }
    }

	protected void createMixedFile() throws IOException {
		// construct mixed file name
        String mixedName = recordDir + "/" + recordNameProvider.getRecordFileName(recordTemplate) + "." + recordFormat.toString().toLowerCase();
        checkInDir(recordDir, mixedName);
        mixedFileName = mixedName;
        mixedFile  = new RandomAccessFile(mixedFileName, "rw");
        if (headerSize > 0) {
            mixedFile.write(new byte[headerSize]);
        }
    }

    private static void checkInDir(String dir, String fileName) throws IOException {
        // Canonical paths resolve '..' and symlinks before comparing. Path.startsWith compares
        // whole components, so /rec2 does not count as inside /rec.
        File base = new File(dir).getCanonicalFile();
        File file = new File(fileName).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath())) {
            throw new IOException("Record file " + fileName + " is outside of record directory " + dir);
        }
    }

    protected abstract int getSamplingRate();

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void cancel() throws IOException {
        if(log.isDebugEnabled()) {
            log.debug("Cancel recording, recorder id " + recorderId);
        }
        // Only the first cancel or stop acts. On an unstarted recorder cancel just marks it closed
        // and canceled.
        if(!closed) {
			closed = true;
			if (started) {
				synchronized (inLock) {
					synchronized (outLock) {
						closeFile(incomingFile);
						closeFile(outgoingFile);
						// delete incoming and outgoing files if any
						new File(incomingFileName).delete();
						new File(outgoingFileName).delete();
					}
				}
			}
            canceled = true;
        }
    }

	@Override
	public void stop() throws MediaException, IOException {
        if(log.isDebugEnabled()) {
            log.debug("stop");
        }
        // After cancel the raw files are already deleted, so there is nothing to mix.
        if(canceled) {
            if(log.isDebugEnabled()) {
                log.debug("Recording was canceled before, no need to stop it");
            }
            return;
        }
        if(!started) {
            closed = true;
            return;
        }
		// closed is set under both locks, so no write is in progress or can start once mixing
		// begins.
		synchronized(inLock) {
			synchronized (outLock) {
				closed = true;
				Thread t = new Thread() {
				    @Override
					public void run() {
						log.info("Stop recording in separated thread");
						try {
							// Mixing reads the raw files, so it runs before they are closed; each
							// closeFile writes that file's final header.
							createMixedFile();
							closeFile(mixedFile);
							closeFile(incomingFile);
							closeFile(outgoingFile);

							deleteRawFiles();

							RecordReport report = new RecordReport();
							report.setIncomingFileName(incomingFileName);
							report.setOutgoingFileName(outgoingFileName);
							report.setMixedFilename(mixedFileName);
							report.setSamplingRate(getSamplingRate());
							report.setCallId(recorderId);

							client.notifyRecordComplete(report);
						} catch (IOException e) {
							log.error("stop record error error", e);
						}
					}
				};
				// Work runs off the caller's thread. An IOException is only logged, and then no
				// report is sent.
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
    }

	private void deleteRawFiles() {
		boolean preserveNonMixedRecordedFiles = Settings.PRESERVE_NON_MIXED_RECORDED_FILES.getValue();
		log.info("preserveNonMixedRecordedFiles {}", preserveNonMixedRecordedFiles);
		// if helper files are not requested - remove them
		if (!preserveNonMixedRecordedFiles) {
			new File(incomingFileName).delete();
			new File(outgoingFileName).delete();
		}
	}

	private void closeFile(RandomAccessFile f) throws IOException {
		// The size passed to writeHeader includes the reserved header bytes.
		int fileSize = (int) f.length();
		writeHeader(f, fileSize);
		if (log.isDebugEnabled()) {
			log.debug("Closing recorder " + f.toString());
		}
		try {
			// A close failure is logged, whereas a writeHeader failure propagates.
			f.close();
		} catch (IOException e) {
			log.warn("Can not close file " + f, e);
		}
	}

	@Override
	public void recordIncoming(byte[] frame, long timestamp) throws IOException {
		synchronized(inLock) {
			if (! closed && started) {
				// The subclass hook resamples the frame before it is appended.
				byte[] linearFrame = resampleIncoming(frame);
				incomingFile.write(linearFrame);

				// An out-of-order timestamp is only logged; the frame is still written.
				if (lastTimestamp > timestamp) {
					log.warn("recordIncoming PACKET is out of sequence! lastTs:" + lastTimestamp + ", ts:" + timestamp);
				}
				lastTimestamp = timestamp;
			}
		}
	}

	@Override
	public void recordOutgoing(byte[] frame, long timestamp) throws IOException {
		synchronized(outLock) {
			if (! closed && started) {
				byte[] linearFrame = resampleOutgoing(frame);
				outgoingFile.write(linearFrame);
			}
		}
	}

	protected abstract byte[] resampleIncoming(byte[] linearFrame);

	protected abstract byte[] resampleOutgoing(byte[] linearFrame);

    public String getRecorderId() {
        return recorderId;
    }
}
