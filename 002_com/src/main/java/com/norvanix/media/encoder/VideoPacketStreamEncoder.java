/*
 * Turns decoded video frames into RTP packets. init builds an EncoderConfig from a VideoConfig and
 * hands it to start, which applies per-codec settings, creates the FFEncoder and creates an
 * RtpPacketizer for the codec's payload type. encode passes each frame through the encoder, then
 * the packetizer, and stamps the result's sync time on every packet. encode returns null until
 * videoConfig is set by init or start, and also once stop has cleared the packetizer. The encode,
 * getAverageProcessingTime and stop methods are synchronized on the instance; the other methods
 * are not.
 */
package com.norvanix.media.encoder;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.codec.video.H264Settings;
import com.norvanix.media.codec.video.Vp8Settings;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.StreamPlayer;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.packetizer.RtpPacketizer;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;
import com.norvanix.media.utils.CodecLabels;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.List;

import org.slf4j.Logger;

/**
 * Produces RTP packets from decoded video frames.
 *
 */
public class VideoPacketStreamEncoder
{
	private static final String LOGGER_NAME = "VideoEncoder";
	private Logger logger;

	private VideoConfig videoConfig;

	private FFEncoder encoder;
	private EncoderConfig encoderConfig;

	private RtpPacketizer packetizer;
	
	private MediaClient mediaClient;
	
	/**
	 * Timecode of the previous frame given to encode; -1 until the first frame arrives.
	 */
	private long lastTimecode = -1;

	/**
	 * Creates encoder for specified client
	 * 
	 * @param codec
	 *            video codec used to encode outgoing stream
	 */
	public VideoPacketStreamEncoder(MediaClient client, Codec codec)
	{
		logger = client.getWCSClient().getLogger(CodecLabels.describeCodec(LOGGER_NAME, codec));
		this.mediaClient = client;
	}

	
	public void start(VideoConfig videoConfig, EncoderConfig config, TranscoderMode mode)
	{
		this.videoConfig = videoConfig;
		this.encoderConfig = config;
		// applyCodecSettings reads this.videoConfig, so the field must be assigned before this
		// call.
		applyCodecSettings(config);
		this.encoder = FFCodecFactory.createEncoder(config, mode);
		this.packetizer = RtpPacketizer.create(videoConfig.getCodec().getName(), mediaClient, videoConfig.getCodec().getPt());
	}

	public void init(VideoConfig videoConfig)
	{
		EncoderConfig config = new EncoderConfig(
			videoConfig.getCodec().getName(),
			TranscoderConfig.SAMPLE_AV_RATIONAL, videoConfig.getWidth(), videoConfig.getHeight(),
			videoConfig.isResample(), true
		);
		// Optional GOP size and priority from the VideoConfig; null leaves the EncoderConfig
		// untouched.
		if (videoConfig.getGopSize() != null)
		{
			config.setGopSize(videoConfig.getGopSize());
		}

		if (videoConfig.getEncoderPriority() != null)
		{
			config.setPriority(videoConfig.getEncoderPriority());
		}

		// The encoder mode comes from global settings, not from the VideoConfig.
		TranscoderMode mode = Settings.ENCODER_MODE.getValue();

		start(videoConfig, config, mode);
	}

	private void applyCodecSettings(EncoderConfig config)
	{
		int gopSize;

		switch (config.getCodec())
		{
			case "H264":
				gopSize = Settings.VIDEO_ENCODER_H264_GOP.getValue();
				// Packetization mode 1 gets a single slice per frame; any other mode caps slice
				// size at H264_SLICE_SIZE.
				if (videoConfig.getPacketizationMode() == 1)
				{
					config.setSliceCount(1);
				} else
				{
					config.setSliceSize(H264Settings.H264_SLICE_SIZE);
				}
				config.setProfile(videoConfig.getProfile());
				config.setLevel(videoConfig.getLevel());

				if (videoConfig.getBitrate() > 0)
				{
					// The configured bitrate is multiplied by 1000 and truncated to int, e.g. 2500
					// becomes 2500000.
					config.setBitrateThreshold(new Long(videoConfig.getBitrate() * 1000).intValue());
				}


				config.setCrf(videoConfig.getQuality());

				// An empty or null preset keeps the encoder's own preset.
				if (videoConfig.getPreset() != null && !videoConfig.getPreset().equals(""))
				{
					config.setPreset(videoConfig.getPreset());
				}
				break;

			case "VP8":
				gopSize = Settings.VIDEO_ENCODER_VP8_GOP.getValue();
				config.setSliceSize(Vp8Settings.VP8_SLICE_SIZE);
				if (videoConfig.getBitrate() > 0)
				{
					config.setBitrateThreshold(new Long(videoConfig.getBitrate() * 1000).intValue());
				}
				config.setCrf(videoConfig.getQuality());
				break;

			case "MPV":
				gopSize = Settings.MPEG1_GOP_SIZE.getValue();
				break;

			default:
				// Codecs outside H264, VP8 and MPV fall back to a GOP of 250 frames.
				gopSize = 250;
				break;
		}

		config.applyGopSize(gopSize);
	}

	/**
	 * Encodes video frame <tt>data</tt>
	 * 
	 * @param data
	 *            video frame to be encoded
	 */
	public synchronized List<RtpPacket> encode(DecoderResult data)
	{
		if (videoConfig == null) 
		{
			logger.debug("Video config does not initialized, because not found codec or video disabled.");
			return null;
		}
		
		try
		{
			if (data == null)
			{
				return null;
			}

			// A frame whose timecode is lower than the previous one re-applies the configured
			// width and height to the encoder before encoding, e.g. last 5000 and now 4000.
			if (!isTimecodeAccepted(data.getTimecode()))
			{
				encoder.setVideoResolutions(encoderConfig.getWidth(), encoderConfig.getHeight());
			}
			TranscoderResult result = encoder.encode(data);

			if (result == null || result.data == null)
			{
				logger.warn("Transcoder result null!");
				return null;
			}
			
			if (packetizer == null) return null;
			
			if (logger.isDebugEnabled()) {
				logger.debug("Process video picture "+data.getTimecode() + " sync " + data.getSyncTime());
				logger.debug("Process video result "+result.timestamp + " sync " + result.syncTime);
			}
			
			//produce RTP packets
			List<RtpPacket> packets = packetizer.packetize(result);
			for (RtpPacket packet: packets) {
				// Every packet of one frame carries the same sync time, taken from the encoder
				// result rather than the input frame.
				packet.setSyncTime(result.syncTime); //for av sync
			}
			return packets;
		}
		catch (Throwable e)
		{
			// Any error, including Errors, is logged and turned into a null return; the stack
			// trace is written only when debug logging is on.
			logger.warn("Outgoing video stream error " + e.getMessage() + ". See more in debug output.");
			if (logger.isDebugEnabled())
			{
				logger.error("trace", e);
			}
		}
		return null;
	}

	public synchronized int getAverageProcessingTime()
	{
		// Returns -1 before start has created an encoder.
		if (encoder == null) return -1;
		else return encoder.getAverageProcessingTime();
	}
	
	public AbstractDepacketizer getStats() {
		if (packetizer != null) return packetizer.getLastBatch();
		else return null;
	}

	public StreamPlayer getStreamConfig()
	{
		if (packetizer != null)
		{
			return packetizer.getPacketBuffer();
		}

		return null;
	}

	private boolean isTimecodeAccepted(long timecode)
	{
		boolean accepted = false;

		// The first frame is always accepted, and equal timecodes count as accepted. lastTimecode
		// is updated on every call, so only a single backward step is reported.
		if (lastTimecode == -1)
		{
			accepted = true;
		} else if ((timecode - lastTimecode) >= 0)
		{
			accepted = true;
		}

		lastTimecode = timecode;

		return accepted;
	}

	public void requestIFrame()
	{
		// Requires start to have run, since encoder is set only there.
		encoder.requestIFrame();
	}

	public synchronized void stop()
	{
		logger.info("Stop video stream encoder");
		encoder.close();
		packetizer = null;
	}

	public VideoResolution getResolution()
	{
		// Reads encoderConfig directly, so init or start must have run; without resampling the
		// result is VideoResolution.EMPTY.
		if (encoderConfig.isResample())
		{
			return new VideoResolution(encoderConfig.getWidth(), encoderConfig.getHeight());
		} else
		{
			return VideoResolution.EMPTY;
		}
	}

	public void setResolution(VideoResolution resolution)
	{
		// Changes take effect only when resampling is enabled; the new size is stored in the
		// config and pushed to the running encoder.
		if (encoderConfig != null && encoderConfig.isResample())
		{
			encoderConfig.setResolution(resolution.getWidth(), resolution.getHeight());
			encoder.setVideoResolutions(encoderConfig.getWidth(), encoderConfig.getHeight());
		}
	}

	public String getCodec()
	{
		if (encoderConfig != null)
		{
			return encoderConfig.getCodec();
		}

		return "UNKNOWN";
	}

	public boolean isResample()
	{
		if (encoderConfig != null)
		{
			return encoderConfig.isResample();
		}

		return false;
	}

	public long getBitrate()
	{
		// Requires videoConfig, which only init or start set.
		return videoConfig.getBitrate();
	}

	@Override
	public String toString()
	{
		return "VideoPacketStreamEncoder{" +
				"encoderConfig=" + encoderConfig +
				'}';
	}
}
