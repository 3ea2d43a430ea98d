package com.norvanix.media.audio.encoder;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.media.utils.CodecLabels;
import com.norvanix.sdk.client.MediaClient;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract audio encoder which provides all wav processing
 * and encoding functionality.
 *
 */
public abstract class AbstractAudioEncoder
    implements AudioEncoder
{
	private final static String LOG_NAME = "AudioEncoder";
	protected final static Logger LOGGER = LoggerFactory.getLogger(LOG_NAME);
	protected Logger logger;
    
    /**
     * Audio codec
     */
    protected Codec codec;
    /**
     * Resamples source data to desired wav data
     */
    protected Resampler resampler;
    
    /**
     * Buffer for holding resampled wav data to
     * provide fixed length frames encoding
     */
    protected ByteBuffer buffer;
    /**
     * temp buffer to keep input data - need for correct munbers in resampler
     */
    private ByteResampleBuffer inputBuffer;
    
    /**
     *  multiplier for the output buffer size, 0 keeps the default size
     */
    private int bufferFrames = 0;
    private volatile boolean running = true;
    private final Object lock = new Object();
    
    /**
     * Crates new audio encoder instance
     * 
     * @param codec desired encoded audio codec
     */
	public AbstractAudioEncoder(MediaClient client, Codec codec) {
        // A buffer frame count of 0 keeps the default buffer size of one second.
        this(client, codec, 0);
    }
	
	public AbstractAudioEncoder(MediaClient client, Codec codec, int bufferFrames) {
        // A null client falls back to a shared logger with no codec label.
        if(client != null) {
            logger = client.getWCSClient().getLogger(CodecLabels.describeCodec(LOG_NAME, codec));
        } else {
            logger = LoggerFactory.getLogger(LOG_NAME);
        }
        // The codec is cloned, so init and close act on this encoder's own copy.
        this.codec = codec.clone();
        this.bufferFrames = bufferFrames;
    }
	
    /**
     * convert pcm data from 2 channels to 1 channel
     * 
     * @param stereoData pcm data from 2 channels
     * @return pcm data of 1 channel
     */
    public static byte[] stereoToMono(byte[] stereoData) {
        // 4 bytes of pcm equal 2 bytes of pcm mono
        float[] monoData = new float[stereoData.length / 4];
        float[] stereoFloatData = NumberUtils.byteToFloat(stereoData);
        // Reads samples in pairs; an odd trailing sample is dropped.
        for (int stereoPos = 0, monoPos = 0; stereoPos < stereoFloatData.length - 1; stereoPos += 2, monoPos++) {
            float divided = (stereoFloatData[stereoPos] + stereoFloatData[stereoPos + 1]) / 2;
            // Averages cannot exceed 1 for inputs already within range, so these branches only
            // reshape out-of-range input.
            if (divided > 1f) {
                divided = divided * 0.5f;
            }
            if (divided < -1f) {
                divided = divided * -0.5f;
            }
            monoData[monoPos] = divided;
        }
        return NumberUtils.floatToByte(monoData, monoData.length);
    }
    
    /**
     * convert pcm data from 1 channel to 2 channels by copying 
     * left pcm data to right pcm data
     * 
     * @param monoData pcm data from 1 channel
     * @return pcm data of 2 channels
     */
	public static byte[] monoToStereo(byte[] monoData) {
		byte[] stereoData = new byte[monoData.length*2];
		// Each 2-byte mono sample is written twice, into left and right.
		for (int monoPos = 0; monoPos < monoData.length-1; monoPos+=2) {
				stereoData[monoPos*2] = monoData[monoPos];
				stereoData[monoPos*2+1] = monoData[monoPos+1];
				stereoData[monoPos*2+2] = monoData[monoPos];
				stereoData[monoPos*2+3] = monoData[monoPos+1];
		}
		return stereoData;
	}

	@Override
	public boolean init(int srcSampleRate) {
		// Holding the lock keeps init from racing with close; after close, init always fails.
		synchronized (lock) {
			if (!running) {
				return false;
			}
			if (codec == null) {
				logger.error("Failed to init encoder!");
				return false;
			}
			codec.init();
			int dstSampleRate = SampleRateResolver.resolveSampleRate(codec);
			// Each part is created only once, so later calls with a new source rate keep the first
			// rate.
			if (resampler == null) {
				resampler = ResamplerFactory.createResampler(codec.getChannels(), srcSampleRate, dstSampleRate);
			}

			if (inputBuffer == null) {
				inputBuffer = new ByteResampleBuffer();
				inputBuffer.init(srcSampleRate, dstSampleRate);
			}

			if (buffer == null) {
				if (bufferFrames > 0) {
					// The destination buffer holds one second of 16-bit audio per buffer frame,
					// for example 16000*2*3 bytes.
					buffer = ByteBuffer.allocate(dstSampleRate * 2 * bufferFrames);
				} else {
					buffer = ByteBuffer.allocate(dstSampleRate * 2);
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("INIT codec " + codec.getName() + " src sample rate " + srcSampleRate + " dst sample rate " + dstSampleRate + " buffer size " + buffer.capacity() + " buffer length " + bufferFrames);
			}
			return resampler != null && buffer != null;
		}
	}
	
    /**
     * Gets size of one frame in bytes for current audio codec parameters.
     */
    protected int getFrameSize()
    {
        // Duration is scaled by channel count, so 48000 Hz stereo gives 48000*2*40/1000 = 3840
        // bytes.
        int samplesPerSecond = SampleRateResolver.resolveSampleRate(codec);
        int durationMillis = AudioEncoder.FRAME_DURATION_MS*(getCodec().getChannels());
        int frameSize = samplesPerSecond*2*durationMillis/1000;
        return frameSize;
    }
	
	/**
	 * Takes chunk of resampled data with <tt>frameSize</tt> length
	 * from current destination buffer.
	 */
    protected byte[] takeChunk(int frameSize) {
    	int dstChunkLength = 0;
    	int currentPosition = buffer.position();
    	// Rounds the buffered bytes down to whole frames, for example 5000 bytes with 1920-byte
    	// frames gives 3840.
    	while (currentPosition >= frameSize) {
    		currentPosition -= frameSize;
    		dstChunkLength += frameSize;
    	} 
    	if (dstChunkLength == 0) {
    		if (logger.isDebugEnabled()) logger.debug("Not enough data in audio buffer, current data size "+buffer.position());
    		return null;
    	}
    	int position = buffer.position();
    	// clear then get reads from offset 0, and compact moves what remains to the front; the
    	// position is then set to the bytes left.
    	buffer.clear();
    	byte[] outData = new byte[dstChunkLength];
    	buffer.get(outData);
    	buffer.compact();
    	buffer.position(position-dstChunkLength);
    	return outData;
	}
    
    /**
     * Resamples pcm data chunk to buffer
     * 
     * @param source
     * @param srcChannelsCount
     * @param dstChannelsCount
     */
    protected void resample(byte[] source, int srcChannelsCount, int dstChannelsCount) {
        if (logger.isDebugEnabled()) {
            logger.debug("Resample data size "+source.length + "; channelsFrom - "+srcChannelsCount + "; channelsTo - " + dstChannelsCount);
        }

        // Only mono and stereo conversions exist; other pairs are logged and the chunk is dropped.
        if (srcChannelsCount != dstChannelsCount) {
            if (srcChannelsCount == 2 && dstChannelsCount == 1) {
                source = stereoToMono(source);
                processChunk(source, dstChannelsCount);
            } else if (srcChannelsCount == 1 && dstChannelsCount == 2) {
                source = monoToStereo(source);
                processChunk(source, dstChannelsCount);
            } else {
                logger.error("Supported only 1 or 2 channels of audio");
            }
        } else {
            processChunk(source, srcChannelsCount);
        }
	}

    private void processChunk(byte[] source, int channels) {
    	// The input buffer hands out only aligned frames; any remainder is kept for the next call.
    	inputBuffer.write(source, channels);
    	byte[] inputChunk = inputBuffer.read();
    	//resample all possible data chunks from input data and put it to buffer
		while (inputChunk != null) {
			byte[] resampleOut = resampler.resample(inputChunk);
			if (resampleOut != null && resampleOut.length > 0) {
				// Overflows the fixed-size buffer with BufferOverflowException if output builds up
				// faster than takeChunk drains it.
				buffer.put(resampleOut);
				if (logger.isDebugEnabled()) logger.debug("Resampled in "+source.length+" corrected in "+inputChunk.length+" to "+resampleOut.length);
				if (logger.isTraceEnabled()) logger.trace("Audio buffer position "+buffer.position());
			}
			inputChunk = inputBuffer.read();
		}
    }
	
	@Override
	public String getName() {
		return codec.getName();
	}

	@Override
	public Codec getCodec() {
        // Returns a clone, so callers cannot change the encoder's codec.
        if (codec != null) {
            return codec.clone();
        }
        return null;
	}

    /**
     * Get encoder's extradata
     */
    @Override
    public byte[] getExtradata() throws CodecException {
        if (codec != null) {
            return codec.getEncoderExtradata();
        }
        return null;
    }

    @Override
    public boolean isReady() {
        // False after close, or before init has created both buffers.
        return running && resampler != null && codec != null && inputBuffer != null;
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Close runs only once; later calls do nothing.
            if (running) {
                running = false;
                if (codec != null) codec.close();
                if (resampler != null) resampler.close();
            }
        }
    }
}
