package com.norvanix.media.distributor3;

import com.norvanix.media.distributor.IVideoDistributor;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.encoder.VideoPacketStreamEncoder;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.TranscodingGroupParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fans one decoded picture out to several encoders, one per configured encoder priority and per
 * transcoder mode. Proxy mode is rejected both here and in distribute.
 */
public class VideoMultiDistributor extends Distributor {

	final private String distributorName;

	final private List<com.norvanix.media.distributor.IVideoDistributor> encoders = new ArrayList<>();
	final private RtpVideoConfig params;

	/**
	 * Creates video distributor
	 * 
	 * @param distributorId - unique stream id for RTMP or UDP depending on output protocol
	 * @param client
	 * @param async - true if transcoded will use distributor thread to process packets, false otherwise
	 * @param params
	 * @param proxy - must be false, proxy mode is not supported
	 */
	public VideoMultiDistributor(final String distributorId, final MediaClient client, final boolean async, final RtpVideoConfig params, final boolean proxy) {
		super(distributorId, async);

		// This check runs before anything else is built, so a proxy request creates no encoders.
		if(proxy){
			throw new IllegalArgumentException("VideoMultiDistributor cannot be used in proxy mode");
		}

		// The name joins codec, size, bitrate and id, for example
		// "VideoMultiDistributor-H264-640x480-500000-s1". It serves as both the thread name and
		// the logger name.
		distributorName = "VideoMultiDistributor" + '-' + params.getCodec().getName() + '-' + params.getWidth() + 'x' + params.getHeight() + '-' + params.getBitrate() + '-' + distributorId;

		// one encoder for every encoder priority and transcoder mode
		for (String priority : Settings.ENCODER_PRIOTIRY.getValue().split(","))
			for(TranscoderMode mode:TranscoderMode.values()) {
			final VideoPacketStreamEncoder encoder = new VideoPacketStreamEncoder(client, params.getCodec());
			encoder.start(params, new EncoderConfig(params.getCodec().getName(), TranscoderConfig.SAMPLE_AV_RATIONAL, params.getWidth(),
					params.getHeight(), params.isResample(), false, true, priority),mode);

			IVideoDistributor h=IVideoDistributor.create(encoder, client, params.getCodec(), distributorId);

			encoders.add(h);
		}

		this.params = params;

		// The logger is only assigned here, at the end of the constructor, so no code above may
		// log.
		logger = client.getWCSClient().getLogger(distributorName);
	}

	/**
	 * Main distributor loop started in case of async transcoding
	 */
	@Override
	public void run() {
		logger.info("Starting with queue size " + queue.size());
		try {
			while (running) {
				try {
					// The timed poll lets the loop see running become false within
					// queueMaxWaitingTime milliseconds, even when no frames arrive.
					Object h = queue.poll(queueMaxWaitingTime, TimeUnit.MILLISECONDS);

					if (h == null)
						continue;
					
					distribute(h);

				} catch (InterruptedException e) {
					logger.warn("Interrupted");
				}
			}
		} catch (Exception e) {
			logger.error("Got exception in video distributor!", e);
		}
		logger.info("Ended with queue size " + queue.size());
	}

	/**
	 * Stops distributor thread and cleans up packet queue
	 */
	@Override
	public void stop() {
		super.stop();
		if (queue.size() > 0) {
			if (logger.isDebugEnabled()) logger.debug("drain decoded picture queue, size " + queue.size());
			final List<Object> list = new ArrayList<>();
			// Each queued picture still holds a reference that no encoder will consume, so it is
			// released here.
			queue.drainTo(list);
			for (Object obj : list) {
				((DecoderResult) obj).decrementRef();
			}
		}
	}

	/**
	 * Passes decoded picture to all encoders
	 * 
	 * @param o decoder result
	 */
	private void distribute(Object o) {
		try {
			if(o instanceof AbstractDepacketizer) {
				throw new IllegalArgumentException("VideoMultiDistributor cannot be used as proxy");
			}

			// Any object that is not a depacketizer is assumed to be a DecoderResult. Another type
			// fails the cast and is only logged.
			final DecoderResult result = (DecoderResult) o;
			if (logger.isDebugEnabled()) logger.debug("Distribute picture " + result.getTimecode() + " sync " + result.getSyncTime());

			try {
			for (com.norvanix.media.distributor.IVideoDistributor h : encoders) {
				h.onDecoderResult(result);
			}
			} finally {
			// Encoders are called before this single release, which is made even if an encoder
			// throws.
			result.decrementRef();
			}

		} catch (Exception e) {
			logger.error("Distribution stopped , exception:", e);
		}
	}

	/**
	 * Reads and distributes queued packets on notification
	 * 
	 * @param o data to process
	 */
	@Override
	public void process(Object o) {
		// Queued items are handled before o so that pictures keep their arrival order.
		if (queue.size() > 0) {
			if (logger.isDebugEnabled()) logger.debug("drain queue, size " + queue.size());
			final List<Object> list = new ArrayList<>();
			queue.drainTo(list);
			for(Object h : list) {
				distribute(h);
			}
		}
		distribute(o);
	}

	/**
	 * Returns first encoder of this distributor
	 * 
	 * @return first encoder
	 */
	public com.norvanix.media.distributor.IVideoDistributor getFirstEncoder() {
		// This throws when the encoder list is empty, which is the case after release or when no
		// priority was configured.
		return encoders.get(0);
	}


	@Override
	protected String getThreadName() {
		return distributorName;
	}

	/**
	 * Checks whether distributor must keep generating packets in case of server-side transcoding
	 * @return true if distributor has encoders
	 */
	@Override
	public boolean hasConsumers() {
		return !encoders.isEmpty();
	}

	/**
	 * Returns parameters of source subgroup
	 * @return provided parameters
	 */
	@Override
	public TranscodingGroupParams getGroupParams() {
		final TranscodingGroupParams groupParams = new TranscodingGroupParams(false);

		return groupParams;
	}

	public void release() {
	    for(com.norvanix.media.distributor.IVideoDistributor h:encoders) {
	    	// The loop stops each encoder, then drops every reference to them.
	    	h.stop();
	    }
		encoders.clear();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("VideoMultiDistributor{");
		sb.append("name='").append(distributorName).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
