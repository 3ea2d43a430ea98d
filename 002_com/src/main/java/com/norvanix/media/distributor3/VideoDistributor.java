package com.norvanix.media.distributor3;

import com.norvanix.media.distributor.IVideoDistributor;
import com.norvanix.media.processing.VideoWatermark;
import com.norvanix.media.filter.FpsFilter;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.stats.StreamStats;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.TranscodingGroupParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one stream to a single target. A decoded picture may pass alignment, watermarking and fps
 * filtering on the way; depacketized frames go straight to the target.
 */
public class VideoDistributor extends Distributor {
    private static final Logger log = LoggerFactory.getLogger("VideoDistributor");
    private final String streamName;
    private final com.norvanix.media.distributor.IVideoDistributor target;
    private final RtpVideoConfig params;
    private FpsFilter frameRateFilter;
    private final boolean alignEncoders;
    private boolean aligned;
    private VideoWatermark marker;

    /**
     * Creates video distributor
     *
     * @param distributorId - unique stream id for RTMP or UDP depending on output protocol
     * @param client
     * @param async         - true if transcoder will use distributor thread to process packets, false otherwise
     * @param params
     * @param proxy         - true if distributor will work in proxy mode, false otherwise
     */
    public VideoDistributor(final String distributorId,
                            final MediaClient client,
                            final boolean async,
                            final RtpVideoConfig params,
                            final boolean proxy){

        this(distributorId, client, async, params, proxy, null);
    }

    /**
     * Creates video distributor with watermark
     *
     * @param distributorId - unique stream id for RTMP or UDP depending on output protocol
     * @param client
     * @param async         - true if transcoder will use distributor thread to process packets, false otherwise
     * @param params
     * @param proxy         - true if distributor will work in proxy mode, false otherwise
     * @param watermarkPath - watermark path
     */
    public VideoDistributor(final String distributorId,
                            final MediaClient client,
                            final boolean async,
                            final RtpVideoConfig params,
                            final boolean proxy,
                            final String watermarkPath) {

        super(distributorId, async);

        if (proxy) {
            // A null config selects the proxy target, which takes frames as they are and does not
            // encode.
            target = IVideoDistributor.create(client,  null, distributorId);
        } else {
            target = IVideoDistributor.create(client, params, distributorId);
        }
        streamName = target.getName2();

        logger = client.getWCSClient().getLogger(streamName);

        this.params = params;
        // The fps filter exists only when a target fps is set. A null filter means frames go out
        // at the source rate.
        if (this.params.getFps() != null) {
            frameRateFilter = new FpsFilter(logger, this.params.getFps(), Settings.VIDEO_FILTER_FPS_GAP_COEFFICIENT.getValue());
        }

        this.alignEncoders = Settings.TRANSCODER_ALIGN_ENCODERS.getValue();
        aligned = false;

        if (watermarkPath != null) {
            this.marker = new VideoWatermark(watermarkPath);
        }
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
                    Object h = queue.poll(queueMaxWaitingTime, TimeUnit.MILLISECONDS);

                    int queueSize = queue.size();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Distributor queue size " + queueSize);
                    }
                    if (log.isDebugEnabled() && queueSize >= queueLogThreshold) {
                        log.debug(streamName + " queue size " + queueSize);
                    }

                    if (h == null)
                        continue;

                    distribute(h);

                } catch (InterruptedException e) {
                    logger.warn("Interrupted");
                }
            }
        } catch (Exception e) {
            logger.error("Got exception in video distributor " + streamName, e);
            log.error("Got exception in video distributor " + streamName, e);
        }
        // In async mode the filter is released by the worker thread when it exits. stop releases
        // it only in sync mode.
        if (frameRateFilter != null)
            frameRateFilter.release();
        logger.info("Ended with queue size " + queue.size());
        if (log.isDebugEnabled()) log.debug(streamName + " ended with queue size " + queue.size());
    }

    /**
     * Stops distributor thread and cleans up packet queue
     */
    @Override
    public void stop() {
        // Returning early makes a second stop call do nothing, so queued references are not
        // released twice.
        if (!running) {
            return;
        }
        super.stop();
        // In proxy mode the queue holds depacketizers, which have no reference count and are left
        // in place.
        if ((!target.isProxy()) && (queue.size() > 0)) {
            if (logger.isDebugEnabled()) {
                logger.debug("drain decoded picture queue, size " + queue.size());
            }
            final List<Object> list = new ArrayList<>();
            queue.drainTo(list);
            for (Object obj : list) {
                ((DecoderResult) obj).decrementRef();
            }
        }
        if (!async && frameRateFilter != null) {
            frameRateFilter.release();
        }
        if (marker != null) marker.stop();
    }

    /**
     * In case of alignment, drops frame until both resolutions capture keyframe at the same timestamp
     *
     * @param frame to check
     * @return true if frame was dropped
     */
    public boolean checkAlignment(DecoderResult frame) {
        boolean clearResult = false;
        try {
            // Once a keyframe is seen, alignment stays satisfied for the life of the distributor.
            if (!alignEncoders || aligned) {
                return false;
            }
            // 1 is the I-frame picture type
            if (frame.pic_type == 1) {
                aligned = true;
                return false;
            }
            // The flag is set only around the release call, so the catch block releases again only
            // if decrementRef itself threw.
            clearResult = true;
            frame.decrementRef();
            clearResult = false;
            return true;
        } catch (Exception e) {
            logger.error("Alignment phase failed. Cleaning up");
            if (clearResult) {
                frame.decrementRef();
            }
            throw e;
        }
    }

    /**
     * Adds watermark to frame
     *
     * @param frame to add watermark to
     * @return frame with watermark
     */
    private DecoderResult markFrame(DecoderResult frame) {
        boolean clearClone = false;
        boolean clearFrame = true;
        DecoderResult clone = null;
        DecoderResult watermarked = null;
        DecoderResult origFrame = frame;
        try {
            // The clone gets its own reference before the original is released, so the picture
            // data remain held throughout.
            clone = frame.clone();
            clone.incrementRef();
            clearClone = true;
            // original frame won't be used anymore
            frame.decrementRef();
            clearFrame = false;
            frame = null;
            watermarked = clone;

            // Any failure from this point is cleaned up by releasing the clone only, because the
            // original is already released.
            marker.watermark(watermarked);
            return watermarked;
        } catch (Exception e) {
            logger.error("Marking phase failed. Cleaning up");
            if(clone != null && clearClone) {
                clone.decrementRef();
            }
            if(clearFrame) {
                origFrame.decrementRef();
            }
            throw e;
        }
    }

    /**
     * Distributes frame to all destinations with specified fps
     *
     * @param frame to distribute
     * @see FpsFilter
     */
    private void distributeFiltered(DecoderResult frame) {
        YUVFrame[] distributingData = null;
        boolean decrementSource = true;
        int i = -1;
        int distributed = -1;
        try {
            // The filter may return zero, one or several frames for a single input, depending on
            // the fps gap.
            distributingData = frameRateFilter.filter(frame);
            // The source is released after filtering; each output frame is tracked on its own.
            frame.decrementRef();
            frame = null;
            decrementSource = false;
            for (YUVFrame f : distributingData) {
                DecoderResult dr = (DecoderResult) f;
                // Each output gets a reference just for the send. The index i is advanced before
                // sending and distributed after, so on failure a difference between them marks the
                // one frame to release.
                dr.incrementRef(); // mark frame for sending
                i++;
                if (logger.isDebugEnabled())
                    logger.debug("Distribute filtered picture " + dr.getTimecode() + " sync " + dr.getSyncTime());
                target.onDecoderResult(dr);
                dr.decrementRef();
                distributed++;
            }
        } catch (Exception e) {
            logger.error("Distribution of filtered result failed. Cleaning up");
            if (decrementSource) {
                frame.decrementRef();
            }
            if (distributingData != null) {
                // clean up frame that wasn't distributed
                if(i != distributed) {
                    distributingData[i].decrementRef();
                }
            }
            throw e;
        }
    }

    /**
     * Distributes frame to all destinations with source fps
     *
     * @param frame to distribute
     */
    private void distributeDecoded(DecoderResult frame) {
        boolean clearResult = true;
        try {
            if (logger.isDebugEnabled())
                logger.debug("Distribute picture " + frame.getTimecode() + " sync " + frame.getSyncTime());
            // The target is called before the release, and on success the reference is released
            // exactly once.
            target.onDecoderResult(frame);
            frame.decrementRef();
            frame = null;
            clearResult = false;
        } catch (Exception e) {
            logger.error("Distribution of decoder result picture failed. Cleaning up");
            if(clearResult) {
                frame.decrementRef();
            }
            throw e;
        }
    }

    /**
     * Passes packet stream to encoder and distributes encoded packets to target
     *
     * @param o decoder result or depacketizer depending on transcoding mode
     */
    private void distribute(Object o) {
        try {
            // Proxy frames bypass alignment, watermarking and filtering.
            if (o instanceof AbstractDepacketizer) {
                if (logger.isDebugEnabled())
                    logger.debug("Distribute over proxy frame " + ((AbstractDepacketizer) o).getTimestamp());

                target.writeFrame((AbstractDepacketizer) o);
            } else {

                DecoderResult result = (DecoderResult) o;

                // A dropped frame has already been released inside checkAlignment.
                if (checkAlignment(result)) {
                    if (logger.isDebugEnabled())
                        logger.debug("Frame dropped " + o.toString());
                    return;
                }
                if (marker != null)
                    result = markFrame(result);

                if (frameRateFilter != null)
                    distributeFiltered(result);
                else
                    distributeDecoded(result);
            }

        } catch (Exception e) {
            logger.error("Distribution stopped, failed phase described in previous logs, exception:", e);
        }
    }

    /**
     * Reads and distributes queued packets on notification
     *
     * @param o data to process
     */
    @Override
    public void process(Object o) {
        // The backlog is processed first to keep order, and then o.
        if (queue.size() > 0) {
            if (logger.isDebugEnabled()) logger.debug("drain queue, size " + queue.size());
            final List<Object> list = new ArrayList<>();
            queue.drainTo(list);
            for (Object h : list) {
                distribute(h);
            }
        }
        distribute(o);
    }

    public com.norvanix.media.distributor.IVideoDistributor getTarget() {
        return target;
    }

    public void setResolution(VideoResolution resolution) {
        params.setVideoResolution(resolution);
        // The codec parameters are updated before the target's resolution controller.
        target.getResolutionController().setResolution(resolution);
    }

    @Override
    protected String getThreadName() {
        return streamName;
    }

    /**
     * Checks whether distributor must keep generating packets in case of server-side transcoding
     *
     * @return true if target has connected subscribers
     */
    @Override
    public boolean hasConsumers() {
        return !target.isEmpty();
    }

    /**
     * Returns parameters of source subgroup
     *
     * @return provided parameters
     */
    @Override
    public TranscodingGroupParams getGroupParams() {
        final TranscodingGroupParams groupParams = new TranscodingGroupParams(false);
        groupParams.setCodec(params.getCodec().getName());
        groupParams.setWidth(params.getWidth());
        groupParams.setHeight(params.getHeight());
        // Session ids are copied into a new list so the returned params do not share the target's
        // collection.
        groupParams.setSubscribersId(new ArrayList<String>(target.getSessionIds()));

        return groupParams;
    }

    public StreamStats getStats() {
        // A missing resolution controller is reported as an empty resolution and a processing time
        // of 0. A null fps is reported as 0.
        return new StreamStats(streamName, distributorId,
                (target.getResolutionController() != null ? target.getResolutionController().getResolution() : VideoResolution.EMPTY),
                params.getCodec().getName(),
                (params.getFps() != null ? params.getFps() : 0),
                queue.size(),
                (target.getResolutionController() != null ? target.getResolutionController().getAverageProcessingTime() : 0),
                target.getSubgroupCount(),
                target.getFrameCount(),
                target.getPacketCount(),
                target.getSubgroups());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VideoDistributor{name='").append(streamName).append('\'');
        return sb.append('}').toString();
    }
}
