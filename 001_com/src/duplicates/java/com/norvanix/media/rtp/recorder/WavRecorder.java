package com.norvanix.media.rtp.recorder;

import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.media.rtp.recorder.errors.RecorderException;
import com.norvanix.media.utils.WaveUtil;
import com.norvanix.sdk.client.MediaClient;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records each direction to its own PCM WAV file at one shared sampling rate, and mixes the two
 * into a third file on stop.
 */
public class WavRecorder extends AbstractRecorder {

	/** The logger. */
	private static Logger logger = LoggerFactory.getLogger("WAVAudioRecorder");

	/**
	 * Mixing chunk in bytes; at 16-bit samples that is 160 samples per read.
	 */
	private static final int BUFFER_SIZE = 320;

	/** Resampler from remote codec sampling rate to recording sampling rate */
	private Resampler inResampler;

	/** Resampler from local codec sampling rate to recording sampling rate */
	private Resampler outResampler;

	/** recording pcm sampling rate. We record both streams to the same file, so recorded files would have the same format */
	private int recordSamplingRate = 8000;

	public WavRecorder(String callId, MediaClient mediaClient) {
		super(callId, OutputFileType.WAV, mediaClient);
	}

	/**
	 * Start recording WAV
	 *
	 * @param nameProvider used to generate record file names
	 * @param localCodec - outgoing audio codec
	 * @param remoteCodec - incoming audio codec
	 * @param recordDir - record to this directory
	 * @param fileNameTemplate - use this template to generate file name. Null or empty means default
	 * @throws RecorderException
	 */
	@Override
	public void start(RecordFileNameProvider nameProvider, AudioCodec localCodec, AudioCodec remoteCodec, String recordDir, String fileNameTemplate)
			throws RecorderException {
		// The 44-byte header placeholder must be written before any audio, so writeHeader can
		// later overwrite bytes 0 to 43.
		init(nameProvider, recordDir, fileNameTemplate, OutputFileType.WAV_HEADER_OFFSET);
		initResamplers(localCodec, remoteCodec);
	}

	/**
	 * When the two rates differ, the previous recordSamplingRate is kept, which starts at 8000;
	 * e.g. 16000 and 8000 record at 8000, while 16000 and 16000 record at 16000.
	 */
	synchronized void initResamplers(AudioCodec localCodec, AudioCodec remoteCodec) {
		if (localCodec.getSampleRate() == remoteCodec.getSampleRate()) {
			recordSamplingRate = localCodec.getSampleRate();
		}
		inResampler = ResamplerFactory.create(remoteCodec.getSampleRate(), recordSamplingRate);
		outResampler = ResamplerFactory.create(localCodec.getSampleRate(), recordSamplingRate);
	}

	@Override
	protected void changeCodecs(AudioCodec localCodec, AudioCodec remoteCodec) {
		logger.info("changeCodecsSafely inResampler: {} outResampler: {} localCodec: {} remoteCodec: {} recordSamplingRate: {}",
				inResampler != null ? inResampler.getInputRate() : "null",
				outResampler != null ? outResampler.getInputRate() : "null",
				localCodec.getSampleRate(),
				remoteCodec.getSampleRate(),
				recordSamplingRate);
		// Codecs may change before start has built the resamplers; they are then left to start.
		if (inResampler == null || outResampler == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Resampler is not initialized: inResampler=" + inResampler + " outResampler=" + outResampler);
			}
			return;
		}
		// Resamplers are rebuilt only if an input rate changed; the file's recording rate never
		// changes mid-file.
		if ((inResampler.getInputRate() == remoteCodec.getSampleRate()) && (outResampler.getInputRate() == localCodec.getSampleRate())) {
			if (logger.isDebugEnabled()) {
				logger.debug("The recorder has the same sampling rate. Will not be changed.");
			}
			return;
		}
		// Reached under both stream locks via setCodecs, so no packet is resampled while the old
		// resamplers are closed.
		inResampler.close();
		outResampler.close();
		inResampler = ResamplerFactory.create(remoteCodec.getSampleRate(), recordSamplingRate);
		outResampler = ResamplerFactory.create(localCodec.getSampleRate(), recordSamplingRate);
		logger.info("changed inResampler: {} outResampler: {} localCodec: {} remoteCodec: {} recordSamplingRate: {}",
				inResampler != null ? inResampler.getInputRate() : "null",
				outResampler != null ? outResampler.getInputRate() : "null",
				localCodec.getSampleRate(),
				remoteCodec.getSampleRate(),
				recordSamplingRate);
	}

	@Override
	public void stop() throws RecorderException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("stop");
		}
		super.stop();
		inResampler.close();
		outResampler.close();
	}

	@Override
	protected void writeHeader(RandomAccessFile output, int fileSize) throws IOException {
		// The data size excludes the 44 header bytes; the header is written at offset 0 over the
		// placeholder.
		byte[] pcmHeader = WaveUtil.getPcmWaveHeader(fileSize - OutputFileType.WAV_HEADER_OFFSET, recordSamplingRate);

		output.seek(0);
		output.write(pcmHeader);
	}

	@Override
	protected void openMixedFile() throws IOException {
		super.openMixedFile();
		if (logger.isDebugEnabled()) {
			logger.info("mix");
		}

		// Skips the placeholder headers of both inputs so only samples are mixed.
		incomingFile.seek(OutputFileType.WAV_HEADER_OFFSET);
		outgoingFile.seek(OutputFileType.WAV_HEADER_OFFSET);
		int bufferSize = BUFFER_SIZE;
		byte[] inBuffer = new byte[bufferSize];

		int in = 0;
		int out = 0;

		long startMixing = System.currentTimeMillis();

		// Runs until both files are exhausted; a short or missing read leaves zero bytes in
		// the buffers, and every pass with data writes a full 320-byte chunk.
		while (in != -1 || out != -1) {
			Arrays.fill(inBuffer, (byte) 0);
			in = incomingFile.read(inBuffer);
			short[] inShort = NumberUtils.byteToShort(inBuffer);
			byte[] outBuffer = new byte[bufferSize];
			out = outgoingFile.read(outBuffer);
			if (in == -1 && out == -1) {
				break;
			}
			short[] outShort = NumberUtils.byteToShort(outBuffer);
			short[] mixedShort = new short[bufferSize / 2];
			for (int j = 0; j < bufferSize / 2; j++) {

				short inByte = inShort[j];
				short outByte = outShort[j];

				// Sum minus product scaled by 2^16; e.g. 1000 and 2000 give 3000 - (2000000 >> 16)
				// = 3000 - 30 = 2970. The result is clamped to the 16-bit range.
				int sum = inByte + outByte - ((inByte * outByte) >> 16);
				short mixed = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
				mixedShort[j] = mixed;
			}

			byte[] mixedByte = NumberUtils.shortToByte(mixedShort);

			mixedFile.write(mixedByte);
		}
		long mixingTS = System.currentTimeMillis() - startMixing;
		logger.info("mixing complete withing {} ms in file", mixingTS);
	}

	@Override
	protected int getSamplingRate() {
		return recordSamplingRate;
	}

	@Override
	protected byte[] transcodeIncoming(byte[] data) {
		// Must be called only after start has created the resamplers.
		return inResampler.resample(data);
	}

	@Override
	protected byte[] transcodeOutgoing(byte[] data) {
		return outResampler.resample(data);
	}

}
