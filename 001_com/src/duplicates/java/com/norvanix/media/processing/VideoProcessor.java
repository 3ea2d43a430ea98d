/*
 * Takes encoded video frames of one publishing media context off a queue on a worker thread and
 * sends each frame down one of two paths. On the proxy path, encoded frames go unchanged to
 * proxyGroup, which holds subscribers whose settings match the publisher. On the decoding path,
 * frames are decoded and the pictures go to transcoding VideoDistributors, the proxy distributor,
 * mixers and a snapshot writer. addSession routes each subscriber to the proxy group or to a
 * distributor keyed by its RtpVideoConfig, and removeSession disposes a distributor once its last
 * subscriber leaves. The decoder is created lazily, rebuilt when timecodes go backwards or a
 * FlushFrame arrives, and closed when no consumer needs decoded output.
 */
package com.norvanix.media.processing;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.event.EventNotifier;
import com.norvanix.event.type.MediaEvent;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.distribution.DistributorConfig;
import com.norvanix.media.distribution.DistributorInfo;
import com.norvanix.media.distribution.ProxyDistributor;
import com.norvanix.media.distribution.VideoDistributor;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.processing.exception.ProxyRejectedException;
import com.norvanix.media.processing.filter.FpsFilter;
import com.norvanix.media.processing.filter.VideoFilter;
import com.norvanix.media.processor.MediaProcessor;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.rtp.RtpVideoStreamer;
import com.norvanix.media.rtp.frame.FlushFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.codec.sprop.ParameterSetUtil;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.session.MediaContext;
import com.norvanix.media.status.video.VideoProcessorStatus;
import com.norvanix.media.transcoder.DecoderClosedException;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.ffmpeg.DecoderFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.video.VideoResolution;
import com.norvanix.media.mp4.MediaWriter;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.protocol.rtcp.feedback.RtcpFeedback2;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.commons.rmi.data.impl.StreamTranscodingGroupsParams;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoProcessor extends BaseVideoProcessor {
	private static final String LOG_TAG = "VideoProcessor";
	private static final Logger LOG = LoggerFactory.getLogger(LOG_TAG);
	/**
	 * addSession writes this into a subscriber's config when its requested height is 0, so the
	 * encoder never gets a zero-sized target.
	 */
	private static final VideoResolution DEFAULT_RESOLUTION = new VideoResolution(640,480);

	/**
	 * When true, run() pauses decoding while some distributor that has subscribers has queued
	 * maxDistributorQueueSize frames or more; distributorWaitTimeout is the sleep in milliseconds
	 * between checks.
	 */
	private final boolean waitForDistributors;
	private final int maxDistributorQueueSize;
	private final int distributorWaitTimeout;
	/**
	 * Receives encoded frames. processFrame uses pushFrame when decoding is active and proxyFrame
	 * when nothing needs decoded output.
	 */
	private final VideoDistributor proxyGroup;
	private final ProxyDistributor proxyDistributor;
	/**
	 * Keyed by the subscriber's own requested config, so subscribers with equal configs share one
	 * encoder. The concurrent map lets frame distribution iterate while sessions are added or
	 * removed.
	 */
	private final Map<RtpVideoConfig, VideoDistributor> distributors;
	/**
	 * Replaced by initDecoder and set to null by closeDecoder, while terminate and getStatus read
	 * it; the volatile keeps those reads current.
	 */
	private volatile FFDecoder decoder;
	/**
	 * When set, frames are decoded even with no consumer of decoded output, so the decoder is
	 * ready when the first transcoding subscriber arrives.
	 */
	private boolean fastStart = true;
	/**
	 * After a key frame, up to warmupFrames non-key frames are fed to the decoder even if it
	 * reports no decoding point yet; warmupCounter counts them.
	 */
	private boolean warmupEnabled, warmingUp = false;
	private int warmupFrames, warmupCounter = 0;
	private VideoFilter filter;
	private RotateFilter rotateFilter;
	private FrameSink frameSink;
	private FrameStatistics statsSink;
	/**
	 * Size of the last decoded picture, starting at 0x0. A change triggers rebuildDistributors,
	 * and applyAspectRatio scales from it.
	 */
	private VideoResolution currentResolution = new VideoResolution(0, 0);
	/**
	 * -1 means no frame has been seen, so the first timecode always passes checkTimestamp.
	 */
	private long lastTimestamp = -1;
	private SnapshotFileWriter snapshotWriter;
	/**
	 * Makes VIDEO_KFRAME_RECEIVED fire only for the first key frame this processor sees.
	 */
	private boolean keyFrameReceived = false;
	/**
	 * Becomes true the first time a decoded frame is pushed to any VideoDistributor and is never
	 * reset here.
	 */
	private boolean distributed = false;

	/**
	 * Settings are read once here, so later changes to them don't affect this instance. The proxy
	 * group is built with the trailing flag true, and transcoding distributors in
	 * createDistributor with false.
	 */
	public VideoProcessor(MediaContext mediaContext, MediaClient client, boolean sharedFilter, boolean disableProxy, RtpVideoConfig params) {
		super(mediaContext.getId(), client, sharedFilter, disableProxy, client.getWCSClient().getLogger(LOG_TAG), params);
		this.mediaContext = mediaContext;
		proxyGroup = new VideoDistributor(sessionId, client, sharedFilter, params, true);
		proxyGroup.getSessionGroup().setPublisher(mediaContext);
		proxyDistributor = new ProxyDistributor(sessionId, client, sharedFilter, null);
		distributors = new ConcurrentHashMap<>();
		fastStart = Settings.STREAMING_VIDEO_DECODER_FAST_START.getValue().booleanValue();
		warmupEnabled = Settings.STREAMING_VIDEO_DECODER_WARMUP.getValue().booleanValue();
		warmupFrames = Settings.STREAMING_VIDEO_DECODER_WARMUP_FRAMES.getValue().intValue();
		waitForDistributors = Settings.STREAMING_VIDEO_DECODER_WAIT_FOR_DISTRIBUTORS.getValue().booleanValue();
		maxDistributorQueueSize = Settings.STREAMING_VIDEO_DECODER_WAIT_FOR_DISTRIBUTORS_MAX_QUEUE_SIZE.getValue().intValue();
		distributorWaitTimeout = Settings.STREAMING_VIDEO_DECODER_WAIT_FOR_DISTRIBUTORS_TIMEOUT.getValue().intValue();
		frameSink = new FrameSink();
		statsSink = new FrameStatistics();

		// Without this setting filter stays null and processFrame sends decoded frames straight to
		// distributeResult.
		if (Settings.VIDEO_FILTER_ENABLE_FPS.getValue().booleanValue()) filter = new FpsFilter(logger, Settings.VIDEO_FILTER_FPS.getValue().longValue(), Settings.VIDEO_FILTER_FPS_GAP_COEFFICIENT.getValue().doubleValue(), Settings.VIDEO_FILTER_FPS_GOP_SYNCHRONIZATION.getValue().intValue());
		if (Settings.VIDEO_FILTER_ENABLE_ROTATE.getValue().booleanValue()) {
			int rotation = mediaContext.getVideoFormat().getRotation();
			// Built from the rotation known at construction; decodeFrame re-reads the rotation for
			// every frame.
			rotateFilter = new RotateFilter(RotateFilter.Rotation.fromValue(rotation));
		}
		if (Settings.SNAPSHOT_AUTO_ENABLED.getValue().booleanValue()) {
			initSnapshotWriter();
		}
	}

	/**
	 * Uses the SIP stream name when the session has no stream object; for a stream named cam1 the
	 * result is "VideoProcessor-cam1-" followed by the session id.
	 */
	@Override
	protected String buildName() {
		String streamName = "";
		if (mediaContext.getMediaSession().getStream() == null) {
			streamName = mediaContext.getMediaSession().getSipMediaStreamName();
		} else {
			streamName = mediaContext.getMediaSession().getStream().getName();
		}
		return "VideoProcessor-" + streamName + "-" + sessionId;
	}


	/**
	 * Loops until running is cleared, handling one queued frame per pass, then releases the
	 * filter.
	 */
	@Override
	public void run() {
		logger.info("Starting with queue size " + frameQueue.size());
		while (running) {
			try {
				// Back-pressure: with queueCapacity 300 and maxDistributorQueueSize 50, a lagging
				// distributor makes the thread sleep while fewer than 250 frames are queued. At
				// 250 or more it decodes anyway and logs a warning, so the incoming queue is not
				// overrun.
				if (waitForDistributors && !allDistributorsKeepUp()) {
					final int queueSize = frameQueue.size();
					final int encoderQueueSizeAllowed = maxDistributorQueueSize;
					if (queueSize < queueCapacity - encoderQueueSizeAllowed) {
						Thread.sleep(distributorWaitTimeout);
						continue;
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("Encoding fails to keep up with decoding and decoder coded video frames queue is about to overflow, keep decoding instead of dropping frames, queueSize " + queueSize + " maxQueueSize " + queueCapacity + " encoderQueueSizeAllowed " + encoderQueueSizeAllowed);
						}
						LOG.warn("Encoding fails to keep up with decoding and decoder coded video frames queue is about to overflow, keep decoding instead of dropping frames, queueSize " + queueSize + " maxQueueSize " + queueCapacity + " encoderQueueSizeAllowed " + encoderQueueSizeAllowed);
					}
				}
				// The timed poll lets the loop recheck running even when no frames arrive.
				Object data = frameQueue.poll(pollTimeout, TimeUnit.MILLISECONDS);
				if (logger.isDebugEnabled()) logger.debug("Processor queue size " + frameQueue.size());
				if (data == null) {
					if (logger.isDebugEnabled()) logger.debug("run(): data==null, queueIsEmpty=" + frameQueue.isEmpty());
					continue;
				}
				processFrame(data);
			} catch (InterruptedException e) {
				logger.warn("Interrupted");
			}
		}

		if (filter != null) filter.release();
		logger.info("Ended with queue size " + frameQueue.size());
	}

	/**
	 * Distributors without subscribers count as keeping up. It returns false at the first lagging
	 * one, and true for an empty map.
	 */
	private boolean allDistributorsKeepUp() {
		for (DistributorInfo d : distributors.values()) {
			boolean distributorKeepsUp = d.hasSubscribers() ? d.getQueueSize() < maxDistributorQueueSize : true;
			if (!distributorKeepsUp) {
				if (logger.isDebugEnabled()) {
					logger.debug("Distributor does not keep up with decoding: " + d + " , queue size " + d.getQueueSize());
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Each distributor is stopped inside its own try, so one failing group does not keep the
	 * others from being stopped and disposed. The filter is released only if it isn't shared.
	 */
	@Override
	public void terminate() {
		super.terminate();
		if (decoder != null) decoder.close();
		if (proxyGroup != null) {
			try {
				proxyGroup.stop();
				proxyGroup.getSessionGroup().dispose();
			} catch(Exception e) {
				logger.warn("Error proxy distributor terminating, e: ", e);
			}
		}

		if (proxyDistributor != null) proxyDistributor.stop();

		if (snapshotWriter != null) snapshotWriter.close();

		for (VideoDistributor distributor : distributors.values()) {
			try {
				distributor.stop();
				distributor.getSessionGroup().dispose();
			} catch(Exception e) {
				logger.warn("Error video distributor terminating, e: ", e);
			}
		}

		if (statsSink != null) statsSink.release();

		if (!sharedFilter && filter != null) filter.release();
	}

	/**
	 * FlushFrame rebuilds groups and decoder under stateLock and is not forwarded. Other frames go
	 * to listeners and the recorder first, then to key-frame bookkeeping, then down the decode or
	 * proxy path. Any exception is logged, and lastProcessedAt is still updated.
	 */
	@Override
	protected void processFrame(Object data) {
		try {
			if (!(data instanceof MediaFrame)) logger.error("Data is not AbstractFrame");
			MediaFrame frame = (MediaFrame)data;

			if (frame instanceof FlushFrame) {
				synchronized (stateLock) {
					rebuild(true);
				}
				return;
			}


			if (logger.isDebugEnabled()) logger.debug("Process video frame " + frame.getTimecode() + " sync " + frame.getSyncTime());
			forwardToListeners(frame);

			if (recordingEnabled) {
				FileRecorder recorder = mediaContext.getMediaSession().getFileRecorder();
				if (recorder != null) {
					recordFrame(recorder, frame);
				}
			}

			// Only key frames update the published resolution, so a size change takes effect at
			// the next key frame.
			if (FrameType.videoFrameKey.equals(frame.getFrameType())) {
				if (!keyFrameReceived) {
					keyFrameReceived = true;
					EventNotifier.getInstance().fireEvent(mediaContext.getMediaSession().getStream(), MediaEvent.VIDEO_KFRAME_RECEIVED, frame.getSyncTime());
				}
				updateResolution(frame);
			}

			// The decode path is taken while any consumer of decoded pictures exists or fastStart
			// is on.
			if (!distributors.isEmpty() || proxyDistributor.hasSubscribers() || snapshotWriter != null || fastStart || !mixers.isEmpty()) {
				if (proxyGroup.hasSubscribers()) {
					if (!proxyGroup.isStarted()) proxyGroup.start();
					proxyGroup.pushFrame(frame);
				}

				// Null when the decoder can't be created, is closed, is waiting for a key frame or
				// yields no picture; nothing is distributed then.
				DecoderResult result = decodeFrame(frame);

				if (result != null) {
					synchronized (stateLock) {
						// The size check and the distributor resize run under stateLock, together
						// with rebuild, so they see a consistent distributor set.
						if (currentResolution.updateIfChanged(result.getWidth(), result.getHeight())) rebuildDistributors();
					}
					if (filter != null) {
						//keep frame from releasing while iterating
						result.incrementRef();
						try {
							if (logger.isDebugEnabled()) logger.debug("Process filtering video frame " + result.getTimecode() + " sync " + result.getSyncTime());
							// The filter may return zero, one or several frames per input, for
							// example dropping frames to meet the target fps. Each is held by an
							// extra reference while distributed.
							for (YUVFrame filtered : filter.filter(result)) {
								filtered.incrementRef();
								if (logger.isDebugEnabled()) logger.debug("Process filtered video frame " + filtered.getTimecode() + " sync " + filtered.getSyncTime());
								distributeResult((DecoderResult) filtered, mixers);
								filtered.decrementRef();
							}
						} catch (Throwable t) {
							logger.error("Got exception during video filtering", t);
						} finally {
							result.decrementRef();
						}
					} else {
						try {
							result.incrementRef();
							distributeResult(result, mixers);
						} catch (Throwable t) {
							logger.error("Got exception during video distribution", t);
						} finally {
							result.decrementRef();
						}
					}
				}
			} else {
				// nobody needs decoded frames, so encoded frames go straight to the proxy group
				if (proxyGroup.isStarted()) proxyGroup.stop();
				// The decoder is released on the proxy path. The next decoded frame creates a
				// fresh one, and initDecoder then requests a key frame.
				closeDecoder();
				proxyGroup.proxyFrame(frame);
			}
		} catch(Exception e) {
			logger.error("processor stopped, reason: ", e);
		}
		lastProcessedAt.set(System.currentTimeMillis());
	}

	/**
	 * Compares a key frame's size with publisherConfig. For example, going from 1280x720 to
	 * 640x360 updates the config, fires RESOLUTION_RECEIVED and calls notifyProfilesChanged; an
	 * unchanged size does nothing.
	 */
	private void updateResolution(MediaFrame frame) {
		int oldWidth = publisherConfig.getWidth();
		if (publisherConfig.getHeight() != frame.getHeight() || oldWidth != frame.getWidth()) {
			if (LOG.isDebugEnabled()) LOG.debug("Resolution was changed, update config and notify to CDN");

			publisherConfig.setWidth(frame.getWidth());
			publisherConfig.setHeight(frame.getHeight());
			EventNotifier.getInstance().fireEvent(mediaContext.getMediaSession().getStream(), MediaEvent.RESOLUTION_RECEIVED, new VideoResolution(frame.getWidth(), frame.getHeight()));

			notifyProfilesChanged();
		}
	}

	public boolean isDistributed() {
		return distributed;
	}

	/**
	 * Each mixer gets its own soft clone, referenced only for the onVideo call; mixers are skipped
	 * when the session has no stream. For distributors and the proxy distributor the reference
	 * taken before pushDecoded is not released in this method, so each receiver gets the frame
	 * with one extra reference.
	 */
	private void distributeResult(DecoderResult result, Set<Mixer> mixers) {
		if (mixers != null && !mixers.isEmpty()) {
			String name = "";
			if (mediaContext.getMediaSession().getStream() != null) {
				name = mediaContext.getMediaSession().getStream().getName();
				for (Mixer mixer: mixers) {
					YUVFrame clone = result.softClone();
					clone.incrementRef();
					try {
						mixer.onVideo(getId(), (DecoderResult) clone, name);
					} finally {
						clone.decrementRef();
					}
				}
			}
		}
		for (VideoDistributor distributor: distributors.values()) {
			result.incrementRef();
			distributed = true;
			distributor.pushDecoded(result);
		}

		if (proxyDistributor.hasSubscribers()) {
			result.incrementRef();
			proxyDistributor.pushDecoded(result);
		}

		if (snapshotWriter != null) {
			snapshotWriter.saveSnapshot(result);
		}
	}

	/**
	 * Writes the still-encoded frame to every MediaWriter, tagged with the video session's current
	 * codec and the media session id. Nothing is written when the session has no stream.
	 */
	private void forwardToListeners(MediaFrame frame) {
		if (mediaListeners != null && !mediaListeners.isEmpty()) {
			String name = "";
			if (mediaContext.getMediaSession().getStream() != null) {
				name = mediaContext.getMediaSession().getId();

				for (MediaWriter mediaListener: mediaListeners) {
					mediaListener.write(mediaContext.getMediaSession().getVideoSession().getCurrentCodec(), frame, name);
				}
			}
		}
	}

	/**
	 * Collects every subscribed session before touching any, because removeSession can drop
	 * distributors from the map during the loop. Each session is then removed and re-added, so it
	 * is re-sorted between proxy and transcoding against the current publisherConfig. With
	 * rebuildDecoder, the decoder is closed and rebuilt from the new config on the next frame.
	 */
	private void rebuild(boolean rebuildDecoder) {
		if (logger.isDebugEnabled()) logger.debug("Rebuild video processor, codec " + publisherConfig.getCodec());
		List<MediaContext> medContexts = new ArrayList<MediaContext>();
		medContexts.addAll(proxyGroup.getSessionGroup().getSessions());
		for (VideoDistributor dis : distributors.values()) medContexts.addAll(dis.getSessionGroup().getSessions());

		if (logger.isDebugEnabled()) logger.debug("State before rebuild " + describeGroups());
		for (MediaContext mediaContext: medContexts) {
			removeSession(mediaContext);
			addSession(mediaContext);
		}
		if (logger.isDebugEnabled()) logger.debug("State after rebuild " + describeGroups());
		if (rebuildDecoder) {
			closeDecoder();
			notifyProfilesChanged();
		}
	}

	/**
	 * Keeps the map keys and only resizes existing distributors. Each requested config is scaled
	 * to the new decoded size when aspect ratio is preserved.
	 */
	private void rebuildDistributors() {
		if (logger.isDebugEnabled()) logger.debug("Rebuild video processor, resolution " + currentResolution);
		for (Map.Entry<RtpVideoConfig, VideoDistributor> e : distributors.entrySet()) {
			RtpVideoConfig params = e.getKey();
			params = applyAspectRatio(params);
			VideoDistributor distributor = e.getValue();
			distributor.setResolution(params.getVideoResolution());
		}
	}

	/**
	 * super.addSession runs before the running check, and the method returns false without routing
	 * when the processor is stopped. A height of 0 in the subscriber config is replaced by 640x480
	 * in place. The method returns true only when the session has an RTP video streamer, and
	 * notifyTranscodingGroups runs in the finally block even when ProxyRejectedException is
	 * thrown.
	 */
	@Override
	public boolean addSession(MediaContext medContext) {
		super.addSession(medContext);
		synchronized(stateLock) {
			if (!running) {
				logger.error("Failed to add session. Video processor not running!");
				return false;
			}
			try {
				final RtpVideoStreamer rtpVideoStreamer = medContext.getRtpVideoStreamer();
				if (rtpVideoStreamer != null) {
					final RtpVideoConfig streamerConf = rtpVideoStreamer.getConfig();
					if (streamerConf.getHeight() == 0) {
						final VideoResolution streamerRes = new VideoResolution(streamerConf.getWidth(), streamerConf.getHeight());
						logger.debug("Requested resolution is null, trying to set it from publisher\n" +
								" streamerRes: " + streamerRes +
								"\n");
						streamerConf.setVideoResolution(DEFAULT_RESOLUTION);
					}
					if (isEligibleForProxy(streamerConf)) {
						logger.debug("Adding video session to proxy group, id " + medContext.getId());
						proxyGroup.getSessionGroup().addSession(medContext);

						// Proxied subscribers receive the publisher's parameter sets as extradata,
						// because they get encoded frames without passing through an encoder that
						// would produce them.
						if (publisherConfig.hasSpropParameterSets()) {
							logger.info("Copy sps pps to streamer config");
							rtpVideoStreamer.getConfig().setExtradata(publisherConfig.getExtradata());
						} else if ("H264".equals(publisherConfig.getCodec().getName())) {
							logger.info("Trying to get sps pps and copy them to streamer config");
							MediaProcessor decodingProcessor = mediaContext.getMediaProcessor();
							if (decodingProcessor != null) {
								String fmtp = decodingProcessor.getFmtp(publisherConfig.getCodec().getPt());
								if (fmtp != null) {
									// Only for H264 without known parameter sets: the first two
									// parsed sets from the fmtp line are combined into extradata.
									// With no fmtp the config is left unchanged.
									byte[][] spspps = ParameterSetUtil.parseSpropParameterSets(fmtp);
									byte[] sprop = ParameterSetUtil.buildExtradata(spspps[0], spspps[1]);
									logger.info("Copy sps pps to streamer config");
									rtpVideoStreamer.getConfig().setExtradata(sprop);
								}
							}
						}
					} else {
						if (strictProxy) {
							throw new ProxyRejectedException(describeMismatch(streamerConf));
						} else {
							// createDistributor returns the existing distributor for an equal
							// config, so a second matching subscriber joins the same encoder.
							createDistributor(streamerConf).getSessionGroup().addSession(medContext);

							CdnService.getInstance().addProfile(mediaContext.getMediaSession(),
									new VideoStreamProfile(
											streamerConf.isResample() ? streamerConf.getWidth() : 0, streamerConf.isResample() ? streamerConf.getHeight() : 0,
											streamerConf.getGopSize(),
											streamerConf.getFps(),
											streamerConf.getBitrate(),
											streamerConf.getCodec().getName(),
											streamerConf.getEncoderPriority(),
											streamerConf.getProfile(),
											streamerConf.getLevel(),
											streamerConf.getPreset(),
											streamerConf.getQuality())
							);

						}
					}
				} else {
					if (logger.isDebugEnabled()) logger.debug("Adding session, rtp video streamer is null for media session " + medContext.getId());
				}
				logger.info(describeGroups());
				return rtpVideoStreamer != null;
			} finally { notifyTranscodingGroups(); }
		}
	}

	/**
	 * Reports the first failed condition as text for ProxyRejectedException. "unknown" is left for
	 * cases this list doesn't name, such as a subscriber that requested a GOP size or fps.
	 */
	private String describeMismatch(RtpVideoConfig streamerConf) {
		if (disableProxy) return "enabled disable_streaming_proxy setting";
		if (!publisherConfig.getCodec().equals(streamerConf.getCodec())) return "streamer codec == " + streamerConf.getCodec().getName() + ", publisher codec == " + publisherConfig.getCodec().getName();
		if (publisherConfig.getWidth() != streamerConf.getWidth() || publisherConfig.getHeight() != streamerConf.getHeight()) {
			return "streamer width == " + streamerConf.getWidth() + " height == " + streamerConf.getHeight() + ", publisher width == " + publisherConfig.getWidth() + " height == " + publisherConfig.getHeight();
		}
		if (streamerConf.isResample()) return "need resample";
		if (streamerConf.getBitrate() != 0) return "streamer config bitrate == " + streamerConf.getBitrate();
		return "unknown";
	}

	/**
	 * For example, same codec, no resample, bitrate 0, and GOP and fps null or 0 mean proxy; a
	 * subscriber asking for bitrate 500 gets a transcoding distributor instead.
	 */
	private boolean isEligibleForProxy(RtpVideoConfig streamerConf) {
		logger.debug("isEligibleForVideoProxy - DISABLE_PROXY - " + disableProxy + "; feeding config - " + publisherConfig);
		logger.debug("isEligibleForVideoProxy - subscribe config - " + streamerConf);

		return !disableProxy && publisherConfig.getCodec().equals(streamerConf.getCodec())
				&& !streamerConf.isResample()
				&& streamerConf.getBitrate() == 0
				&& (streamerConf.getGopSize() == null || streamerConf.getGopSize() == 0)
				&& (streamerConf.getFps() == null || streamerConf.getFps() == 0);
	}

	/**
	 * Sends an RTCP PLI so the publisher produces a new key frame, which a freshly created decoder
	 * needs before it can decode.
	 */
	private void requestKeyFrame() {
		if (mediaContext != null) {
			logger.info("Request K-Frame from far end");
			mediaContext.sendRTCPVideoFeedback(RtcpFeedback2.PLI, null);
		}
	}

	/**
	 * Checks the proxy group first, then finds the distributor by the subscriber's current config,
	 * which must still equal the key used when it was added. When the last subscriber leaves, the
	 * distributor is stopped, disposed, removed, its CDN profile withdrawn and
	 * VIDEO_ENCODER_DISPOSED fired. It returns false if the session is in neither.
	 */
	@Override
	public boolean removeSession(MediaContext mediaContext) {
		try {
            if (proxyGroup.getSessionGroup().containsSession(mediaContext.getId())) {
                proxyGroup.getSessionGroup().removeSession(mediaContext.getId());
                return true;
            } else {
                final RtpVideoStreamer rtpVideoStreamer = mediaContext.getRtpVideoStreamer();
                if (rtpVideoStreamer == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Removing session, rtp video streamer is null for media session " + mediaContext.getId());
                    }
                    return false;
                }
                RtpVideoConfig streamerConf = rtpVideoStreamer.getConfig();
                if (distributors.containsKey(streamerConf)) {
                    VideoDistributor distributor = distributors.get(streamerConf);
                    distributor.getSessionGroup().removeSession(mediaContext.getId());
                    if (!distributor.hasSubscribers()) {
                        distributor.stop();
                        distributor.getSessionGroup().dispose();
                        distributors.remove(streamerConf);
                        CdnService.getInstance().removeProfile(this.mediaContext.getMediaSession(),
								new VideoStreamProfile(
										streamerConf.isResample() ? streamerConf.getWidth() : 0, streamerConf.isResample() ? streamerConf.getHeight() : 0,
										streamerConf.getGopSize(),
										streamerConf.getFps(),
										streamerConf.getBitrate(),
										streamerConf.getCodec().getName(),
										streamerConf.getEncoderPriority(),
										streamerConf.getProfile(),
										streamerConf.getLevel(),
										streamerConf.getPreset(),
										streamerConf.getQuality())
						);
                        EventNotifier.getInstance().fireEvent(this.mediaContext.getMediaSession().getStream(), MediaEvent.VIDEO_ENCODER_DISPOSED, streamerConf);
                    }
                    return true;
                }
            }
            return false;
		} finally { notifyTranscodingGroups(); }
	}

	/**
	 * Sends the current proxy and distributor group names for this session to the manager API
	 * asynchronously, after every session change.
	 */
	@Override
	protected void notifyTranscodingGroups() {
		final StreamTranscodingGroupsParams grp = new StreamTranscodingGroupsParams();
		grp.setMediaSessionId(sessionId);
		grp.setProxyVideoGroup(proxyGroup.getGroupName());
		final Set<String> videoGroups = new HashSet<String>();
		for (DistributorInfo d : distributors.values()) videoGroups.add(d.getGroupName());
		grp.setVideoGroups(videoGroups);
		ManagerApiConnection.instance()
			.notifyApiAsync(((WCSClient)this.client).getClient().getRestClientConfig(), "StreamTranscodingGroupEvent", grp, true);
	}

	/**
	 * The proxy distributor is started lazily, on the first config added.
	 */
	@Override
	public void addProxyDistributor(DistributorConfig conf) {
		proxyDistributor.addConfig(conf);
		if (!proxyDistributor.isStarted()) proxyDistributor.start();
	}

	/**
	 * Any previous decoder is closed before a new one is made for the publisher's codec. Extradata
	 * is set only when parameter sets are known, and a key frame is requested afterwards. With no
	 * publisherConfig nothing changes, and the result reflects whatever decoder already exists.
	 */
	private boolean initDecoder() {
		if (publisherConfig != null) {
			final AudioCodec coderConf = publisherConfig.getCodec();
			byte[] extraData = null;
			if (publisherConfig.hasSpropParameterSets()) {
				extraData = publisherConfig.getExtradata();
			}
			closeDecoder();
			final DecoderConfig decoderConf = new DecoderConfig(coderConf.getName(), TranscoderConfig.SAMPLE_AV_RATIONAL, true);
			decoder =  DecoderFactory.create(decoderConf);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Decoder " + decoder.getId() + ":" + decoder.getName() + " allocated by session " + sessionId);
				LOG.debug("Decoder config " + decoderConf);
			}

			if (extraData != null && extraData.length > 0) {
				logger.info("Setting video stream config for decoder");
				try {
					logger.info("DECODER EXTRADATA " + ByteUtils.toHex(extraData));
					decoder.setExtraData(extraData);
				} catch(DecoderClosedException e) {
					logger.error("Failed to set video stream config for decoder, already closed");
				}
			}

			requestKeyFrame();
		}
		return decoder != null;
	}

	private void closeDecoder() {
		if (decoder != null) {
			decoder.close();
			decoder = null;
		}
	}

	/**
	 * Key frames mark the picture type as 1. Rotation is re-read for every frame so runtime
	 * changes apply, and statistics and frameSink see each decoded picture before it is returned.
	 */
	private DecoderResult decodeFrame(MediaFrame frame) {
		if (canDecode(frame)) {
			try {
				DecoderResult result = decoder.decode(frame.getData(true), frame.getTimecode(), frame.getSyncTime(), frame.getWidth(), frame.getHeight(), frame.getFrameType());
				if (result != null) {
					if (FrameType.videoFrameKey.equals(frame.getFrameType())) {
						result.setPic_type(1);
					}
					if (rotateFilter != null) {
						int rotation = mediaContext.getVideoFormat().getRotation();
						rotateFilter.setRotation(RotateFilter.Rotation.fromValue(rotation));
						result = rotateFilter.rotate(result);
					}
					statsSink.update(result);
					frameSink.accept(result);
				}
				return result;
			} catch (DecoderClosedException e) {
				logger.warn("Decoder already closed!");
				return null;
			}
		}
		return null;
	}

	/**
	 * The map keeps the subscriber's requested config as key while the distributor is fed an
	 * aspect-adjusted copy. This keeps removeSession lookups by the subscriber's config working.
	 */
	private VideoDistributor createDistributor(RtpVideoConfig streamerConf) {
		logger.debug("createAndAddDistributorIfNotExist - with config - " + streamerConf);
		if (LOG.isDebugEnabled()) LOG.debug("createAndAddDistributorIfNotExist - with config - " + streamerConf);
		if (distributors.containsKey(streamerConf)) {
			return distributors.get(streamerConf);
		}
		final RtpVideoConfig feedConfig = applyAspectRatio(streamerConf);
		final VideoDistributor distributor = new VideoDistributor(sessionId, client, sharedFilter, feedConfig, false, streamerConf.getWatermark());
		distributor.getSessionGroup().setPublisher(mediaContext);
		distributors.put(streamerConf, distributor);
		distributor.start();
		EventNotifier.getInstance().fireEvent(mediaContext.getMediaSession().getStream(), MediaEvent.VIDEO_ENCODER_CREATED, streamerConf);
		return distributor;
	}

	/**
	 * Applies only when aspect preservation is on and a decoded size is known, and then works on a
	 * clone so the map key is not changed. A result below 2 pixels in either dimension is logged
	 * but still returned.
	 */
	private RtpVideoConfig applyAspectRatio(RtpVideoConfig streamerConf) {
		if (VideoConfig.PRESERVE_ASPECT_RATIO && !currentResolution.equals(VideoResolution.EMPTY)) {
			RtpVideoConfig conf = streamerConf.clone();
			conf.setVideoResolution(VideoConfig.scale(currentResolution, streamerConf.getVideoResolution()));
			if (conf.getWidth() < 2 || conf.getHeight() < 2) {
				LOG.error("Failed scaling", new Exception("Failed to scale from " + currentResolution + " to " + streamerConf.getVideoResolution() + ", result is " + conf.getVideoResolution()));
			}
			return conf;
		} else {
			return streamerConf;
		}
	}

	/**
	 * The decoder is created lazily, and only while running. For timecodes 1000, 1040, 500 the
	 * third frame triggers a re-init. A frame still fails when the decoder must wait for a key
	 * frame.
	 */
	private boolean canDecode(MediaFrame frame) {
		if (decoder == null && running) {
			if (!initDecoder()) {
				logger.error("Failed to init video decoder");
				return false;
			}
		}
		if (!checkTimestamp(frame.getTimecode())) {
			if (!initDecoder()) {
				logger.error("Failed to re-init video decoder");
				return false;
			}
		}
		if (shouldWaitForKeyFrame(frame)) {
			if (logger.isDebugEnabled()) logger.debug("Wait for key frame to decode");
			return false;
		}
		return decoder != null;
	}

	/**
	 * Worked example with warmupFrames 3 and a decoder lacking a decoding point: after a key
	 * frame, the next three non-key frames pass, the third clears warmingUp, and the fourth is
	 * held until another key frame arrives.
	 */
	private boolean shouldWaitForKeyFrame(MediaFrame frame) {
		if (FrameType.videoFrameKey.equals(frame.getFrameType())) {
			warmingUp = true;
			warmupCounter = 0;
			return false;
		}
		boolean waitForKeyFrame =  (decoder != null && !decoder.hasDecodingPoint());
		if (waitForKeyFrame && warmingUp && warmupEnabled) {
			warmupCounter++;
			if (warmupCounter >= warmupFrames) {
				warmingUp = false;
			}
			return false;
		}
		return waitForKeyFrame;
	}

	// returns false when the timecode went backwards, which makes the decoder reinitialize
	private boolean checkTimestamp(long currentTimestamp) {
		// Equal timecodes pass because delta 0 counts as forward. lastTimestamp is updated even on
		// failure, so one backward jump causes a single re-init.
		boolean continueDecode = false;
		if (lastTimestamp == -1 ) {
			continueDecode = true;
		} else {
			long delta = currentTimestamp - lastTimestamp;
			if (delta >= 0) {
				continueDecode = true;
			}
		}
		lastTimestamp = currentTimestamp;
		return continueDecode;
	}

	/**
	 * Lists the proxy group first, then each distributor group, one per line, for logs and
	 * toString.
	 */
	private String describeGroups() {
		final StringBuilder sb = new StringBuilder();
		sb.append("GROUPS:\n");
		sb.append(proxyGroup.getSessionGroup() + "\n");
		for (VideoDistributor d : distributors.values()) {
			sb.append(d.getSessionGroup() + "\n");
		}
		return sb.toString();
	}

	/**
	 * Skipped for SIP calls that are not wrapped as a stream. Otherwise snapshots are written from
	 * decoded frames in distributeResult.
	 */
	private void initSnapshotWriter() {
		if (mediaContext.getMediaSession().getSipCall() != null) {
			if (!mediaContext.getMediaSession().getSipCall().wrapMediaAsStream()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Auto snapshot writer doesn't work for SIP call");
				}
				return;
			}
		}
		snapshotWriter = new SnapshotFileWriter(client, mediaContext);
	}

	/**
	 * Processing time is -1 when no decoder exists. The incoming fps comes from the VIDEO_FPS
	 * metric, and the proxy group's status is appended after all distributor statuses.
	 */
	public VideoProcessorStatus getStatus() {
		VideoProcessorStatus status = new VideoProcessorStatus(currentResolution, publisherConfig.getCodec().getName(), frameQueue.size(),
				decoder != null ? decoder.getAverageProcessingTime() : -1,
				((Number) mediaContext.getIncomingVideoStatistics().getMetrics().get(MetricType.VIDEO_FPS.name())).intValue());
		for (VideoDistributor dis: distributors.values()) {
			status.getDistributorStatuses().add(dis.getStatus());
		}
		status.getDistributorStatuses().add(proxyGroup.getStatus());
		return status;
	}

	/**
	 * The publisher profile comes first, only when both dimensions are positive. Then there is one
	 * profile per distributor, taken from the subscriber's requested config rather than the
	 * aspect-adjusted one.
	 */
	@Override
	public List<IVideoStreamProfile> getProfiles() {
		ArrayList<IVideoStreamProfile> result = new ArrayList<>();
		if (publisherConfig.getWidth() > 0 && publisherConfig.getHeight() > 0) {
			result.add(new VideoStreamProfile(publisherConfig.getWidth(), publisherConfig.getHeight(), publisherConfig.getGopSize(), publisherConfig.getFps(), publisherConfig.getBitrate(), publisherConfig.getCodec().getName(), "", publisherConfig.getProfile(), publisherConfig.getLevel(), publisherConfig.getPreset(), publisherConfig.getQuality()));
		}
		for (RtpVideoConfig cnf: distributors.keySet()) {
			result.add(new VideoStreamProfile(
					cnf.getWidth(), cnf.getHeight(), cnf.getGopSize(), cnf.getFps(),
					cnf.getBitrate(), cnf.getCodec().getName(), cnf.getEncoderPriority(), cnf.getProfile(), cnf.getLevel(), cnf.getPreset(), cnf.getQuality()
			));
		}
		return result;
	}

	/**
	 * Returns null until the publisher's width and height are both known to be positive.
	 */
	@Override
	protected IVideoStreamProfile getCurrentProfile(){
		if (publisherConfig.getWidth() > 0 && publisherConfig.getHeight() > 0) {
			return new VideoStreamProfile(publisherConfig.getWidth(), publisherConfig.getHeight(), publisherConfig.getGopSize(), publisherConfig.getFps(), publisherConfig.getBitrate(), publisherConfig.getCodec().getName(), publisherConfig.getEncoderPriority(), publisherConfig.getProfile(), publisherConfig.getLevel(), publisherConfig.getPreset(), publisherConfig.getQuality());
		}
		return null;
	}

	@Override
	public void attachMixer(Mixer mixer) {
		super.attachMixer(mixer);
	}

	@Override
	public String toString() {
		return "VideoProcessor ID: " + sessionId + "\n" +
				" running: " + running + "\n" +
				describeGroups();
	}
}
