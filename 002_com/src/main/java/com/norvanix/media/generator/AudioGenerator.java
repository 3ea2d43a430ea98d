package com.norvanix.media.generator;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates RTP audio stream for silence.
 */
public class AudioGenerator extends Thread {

	private final static String LOGGER_NAME = "_com.norvanix.media.rtp.generator.RtpAudioGenerator";
	private static final Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);
	private Logger log;

	private GeneratorListener listener;

	// audio encoder
	private AudioEncoder encoder;

	// sample rate of audio generated
	private int sampleRate;
	// channel count
	private int channels;
	
	/**
	 * Set to true by shutdown; read by the run loop.
	 */
	private volatile Boolean stopped = false; 

	// monitor shared by run and shutdown
	private final Object lock = new Object();

	public AudioGenerator(MediaClient client, GeneratorListener listener, Codec audioCodec) {
		// Only checked when assertions are enabled; otherwise a null codec fails on getSampleRate.
		assert(audioCodec != null);
		this.listener = listener;
		this.encoder = AudioEncoderFactory.createEncoder(client, audioCodec);
		this.sampleRate = audioCodec.getSampleRate();
		this.channels = audioCodec.getChannels();
		this.log = client.getWCSClient().getLogger(LOGGER_NAME);
		this.setName("AudioGenerator-" + client.getWCSClient().getClient().getClientId());
	}

	@Override
	public void run() {
		while(!stopped) {
			try {
				// Encoding runs under the lock so shutdown cannot close the encoder mid-encode.
				synchronized (lock) {
					if (stopped) {
						break;
					}
					/*
					 * Create requested type of silence 
					 */
					byte[] silence = AudioEncoder.createSilence(sampleRate,  channels, 20);
					List<RtpPacket> packets = encoder.encode(
							silence, sampleRate, channels, 0, System.currentTimeMillis());
					if (packets != null) {
						listener.generated(packets);
					}
				}
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {
					log.error("Exception ", e);
				}
			}
			catch (Throwable t) {
				log.error("Generator thread failed  " + t.getMessage(), t);
			}
		}
	}

	public void shutdown() {
		synchronized (lock) {
			stopped = true;
			if (encoder != null) {
				encoder.close();
			}
		}
	}

}
