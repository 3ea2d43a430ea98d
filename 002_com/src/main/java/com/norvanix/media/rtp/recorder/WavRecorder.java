/*
 * Records a call as 16-bit WAV files. Each direction's frames are resampled to one recording rate
 * before being appended, and on stop the two raw files are mixed sample by sample into a third
 * file. The recording rate starts at 8000 Hz and takes the codec rate only when both codecs share
 * it. Codec changes replace only the resamplers' input rates, never the file rate. Each file's
 * header is written from its final size when it is closed.
 */
package com.norvanix.media.rtp.recorder;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.exception.MediaException;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.media.utils.WaveHeader;
import com.norvanix.sdk.client.MediaClient;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WavRecorder extends AbstractRecorder {

	private static Logger log4 = LoggerFactory.getLogger("WAVAudioRecorder");

	/**
	 * Mixing chunk in bytes: 160 16-bit samples from each direction per pass.
	 */
	private static final int mixFrameSize = 320;

	private int samplingRate;

	private Resampler inResampler;
	private Resampler outResampler;


	public WavRecorder(String recorderId, MediaClient client) {
		super(recorderId, RecordFormat.WAV, client);
		this.samplingRate = 8000;
	}

	@Override
	public void start(RecordNameProvider name, Codec onmingCodec, Codec outgoingCodec, String recordDir, String recordTemplate) throws MediaException {
		init(name, recordDir, recordTemplate, RecordFormat.WAV_HEADER_SIZE);
		updateResamplers(onmingCodec, outgoingCodec);
	}

	/**
	 * Runs from start after init. samplingRate changes only when the two codec rates match, so
	 * 8000 and 16000 leave it at 8000.
	 */
	synchronized void updateResamplers(Codec onmingCodec, Codec outgoingCodec) {
		if (onmingCodec.getSampleRate() == outgoingCodec.getSampleRate()) {
			// if codecs have the same sampling rate - we want record files with the same sampling rate
			samplingRate = onmingCodec.getSampleRate();
		}

		// inResampler takes the outgoing codec's rate and serves recordIncoming; outResampler
		// takes the incoming codec's rate and serves recordOutgoing.
		inResampler = ResamplerFactory.createResampler(outgoingCodec.getSampleRate(), samplingRate);
		outResampler = ResamplerFactory.createResampler(onmingCodec.getSampleRate(), samplingRate);
	}

	@Override
	protected void onCodecsChanged(Codec onmingCodec, Codec outgoingCodec) {

		if (log4.isInfoEnabled()) {
			log4.info("changeCodecsSafely inResampler: {} outResampler: {} localCodec: {} remoteCodec: {} recordSamplingRate: {}",
					inResampler != null?inResampler.getInputRate():"null", outResampler != null?outResampler.getInputRate():"null",
                    onmingCodec.getSampleRate(), outgoingCodec.getSampleRate(), samplingRate);
		}

		// Before start no resamplers exist, so there is nothing to swap.
		if (inResampler == null || outResampler == null) {
			if (log4.isDebugEnabled()) {
				log4.debug("Resampler is not initialized: inResampler=" + inResampler + " outResampler=" + outResampler);
			}
			return;
		}

		// Nothing is rebuilt when both input rates already match the new codecs.
		if (inResampler.getInputRate() == outgoingCodec.getSampleRate()
				&& outResampler.getInputRate() == onmingCodec.getSampleRate()) {
			if (log4.isDebugEnabled()) {
				log4.debug("The recorder has the same sampling rate. Will not be changed.");
			}
			return;
		}

		// Runs under both recorder locks held by changeCodecs, so no frame is resampled while the
		// resamplers are replaced.
		inResampler.close();
		outResampler.close();

		// The file's recording rate never changes mid-file; only the input rates do.
		inResampler = ResamplerFactory.createResampler(outgoingCodec.getSampleRate(), samplingRate);
		outResampler = ResamplerFactory.createResampler(onmingCodec.getSampleRate(), samplingRate);

		if (log4.isInfoEnabled()) {
			log4.info("changed inResampler: {} outResampler: {} localCodec: {} remoteCodec: {} recordSamplingRate: {}",
					inResampler != null?inResampler.getInputRate():"null", outResampler != null?outResampler.getInputRate():"null",
					onmingCodec.getSampleRate(), outgoingCodec.getSampleRate(), samplingRate);
		}
	}

	@Override
	public void stop() throws MediaException, IOException {
		if (log4.isDebugEnabled()) {
			log4.debug("stop");
		}
		// super.stop only launches the mixing thread, which does not use the resamplers. Frames
		// can no longer arrive because closed was set under both locks.
		super.stop();
		inResampler.close();
		outResampler.close();
	}

	@Override
	protected void writeHeader(RandomAccessFile file, int fileSize) throws IOException {
		// WaveHeader receives the data length without the 44 reserved bytes, so a 32044-byte file
		// gives 32000.
		int soundFileSize = fileSize - RecordFormat.WAV_HEADER_SIZE;
		byte[] header = WaveHeader.createHeader(soundFileSize, samplingRate);
		file.seek(0);
		file.write(header);
	}

	@Override
	protected void createMixedFile() throws IOException {
		super.createMixedFile();
		if (log4.isDebugEnabled()) {
			log4.info("mix");
		}

		// Both raw files are read from just past their reserved headers.
		incomingFile.seek(RecordFormat.WAV_HEADER_SIZE);
		outgoingFile.seek(RecordFormat.WAV_HEADER_SIZE);

		int frameSize = mixFrameSize;
		byte[] incomingBytes = new byte[frameSize];
		int incomingBytesReadCount = 0;
		int outgoingBytesReadCount = 0;

		long startTime = System.currentTimeMillis();
		// Runs until both files are exhausted; the shorter one contributes silence.
		while (incomingBytesReadCount != -1 || outgoingBytesReadCount != -1) {
			// Zeroing each pass, and using a fresh array for outgoing, makes a short or ended read
			// contribute silence.
			Arrays.fill(incomingBytes, (byte) 0);
			incomingBytesReadCount = incomingFile.read(incomingBytes);
			short[] incomingSamples = NumberUtils.byteToShort(incomingBytes);

			byte[] outgoingBytes = new byte[frameSize];
			outgoingBytesReadCount = outgoingFile.read(outgoingBytes);
			if (incomingBytesReadCount == -1 && outgoingBytesReadCount == -1) {
				break;
			}
			short[] outgoingSamples = NumberUtils.byteToShort(outgoingBytes);

			short[] mixedSamples = new short[frameSize / 2];

			// mix incoming and outgoing samples
			for (int j = 0; j < frameSize / 2; j++) {
				// For example, samples 20000 and 20000 give 40000 - 6103 = 33897, which is clamped
				// to 32767.
				short sample1 = incomingSamples[j];
				short sample2 = outgoingSamples[j];
				// Sum minus the scaled product softens clipping when both samples are large; the
				// result is clamped to the 16-bit range.
				mixedSamples[j] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample1 + sample2 - (sample1 * sample2 >> 16)));
			}

			byte[] mixedBytes = NumberUtils.shortToByte(mixedSamples);
			// A full chunk is written even after partial final reads, so the mixed data length is
			// rounded up to a multiple of 320 bytes.
			mixedFile.write(mixedBytes);
		}
		long mixingTime = System.currentTimeMillis() - startTime;
		if (log4.isInfoEnabled()) {
			log4.info("mixing complete withing {} ms in file", mixingTime);
		}
	}

	@Override
	protected int getSamplingRate() {
		return samplingRate;
	}

	@Override
	protected byte[] resampleIncoming(byte[] linearFrame) {
		return inResampler.resample(linearFrame);
	}

	@Override
	protected byte[] resampleOutgoing(byte[] linearFrame) {
		return outResampler.resample(linearFrame);
	}

}
