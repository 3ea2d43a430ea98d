/*
 * Forwards audio chunks to a target distributor from the com.norvanix.media.distributor package,
 * which the constructor creates from the client. Chunks arrive either directly through process, or
 * through the inherited queue that run polls on its own thread once start is called in async mode.
 * Each chunk goes out as a packet when the target reports proxy mode, and otherwise as raw bytes
 * with timecode and sync. The stored codec is used only to describe the group in getGroupParams.
 */
package com.norvanix.media.distributor3;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.TranscodingGroupParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioDistributor extends Distributor {
    private final String streamName;
    private com.norvanix.media.distributor.Distributor target;

    private Codec codec;

    public AudioDistributor(final String distributorId,
                            final MediaClient client,
                            final boolean async,
                            final Codec codec,
                            boolean proxy) {
        super(distributorId, async);

        // In proxy mode the target is created without a codec.
        if (proxy) {
            target = com.norvanix.media.distributor.Distributor.create(client, null, distributorId);
        } else {
            target = com.norvanix.media.distributor.Distributor.create(client, codec, distributorId);
        }
        // The stream name comes from the target, so the target must exist before the logger and
        // the thread name can use it.
        streamName = target.getName2();


        this.codec = codec;

        logger = client.getWCSClient().getLogger(streamName);
    }

    /**
     * Reads and processes queued packets on notification
     *
     * @param o data to process
     */
    @Override
    public void process(Object o) {
        // Chunks still in the queue are sent before o, so they leave in the order they arrived.
        if (queue.size() > 0) {
            if (logger.isDebugEnabled()) logger.debug("drain queue, size " + queue.size());
            final List<Object> list = new ArrayList<>();
            queue.drainTo(list);
            for (Object obj : list) {
                distributeChunk((AudioDataChunk) obj);
            }
        }
        distributeChunk((AudioDataChunk) o);
    }

    @Override
    protected String getThreadName() {
        return streamName;
    }

    private void distributeChunk(AudioDataChunk chunk) {
        if (logger.isDebugEnabled()) logger.debug("Distribute audio chunk " + chunk.timecode);
        // The target's own proxy flag, not the constructor argument, picks the delivery path.
        if (target.isProxy())
            target.onAudioPacket(chunk.codec, chunk.toPacket());
        else
            target.onAudioFrame(chunk.codec, chunk.getBytes(), chunk.timecode, chunk.sync);
    }

    @Override
    public void run() {
        logger.info("Starting with queue size " + queue.size());
        while (running) {
            try {
                // The timed poll returns null when nothing arrives, letting the loop recheck
                // running soon after stop.
                AudioDataChunk frame = (AudioDataChunk) queue.poll(queueMaxWaitingTime, TimeUnit.MILLISECONDS);

                if (frame == null)
                    continue;

                // Distribute chunk
                distributeChunk(frame);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop keeps going while running stays true.
                logger.warn("Interrupted");
            } catch (Exception e) {
                // Any other failure is logged and the loop moves on to the next chunk.
                logger.error("Distribution stopped , exception:", e);
            }
        }
        logger.info("Ended with queue size " + queue.size());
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

    public com.norvanix.media.distributor.Distributor getTarget() {
        return target;
    }

    public void setCodec(Codec codec) {
        this.codec = codec;
    }

    /**
     * Returns parameters of source subgroup
     *
     * @return provided parameters
     */
    @Override
    public TranscodingGroupParams getGroupParams() {
        final TranscodingGroupParams groupParams = new TranscodingGroupParams(true);
        // The codec can be null, and then the params carry only the subscriber ids.
        if (codec != null) {
            groupParams.setCodec(codec.getName());
            groupParams.setSampleRate(codec.getSampleRate());
        }
        // The session ids are copied into a new list.
        groupParams.setSubscribersId(new ArrayList<String>(target.getSessionIds()));

        return groupParams;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AudioDistributor");
        sb.append("{name='").append(streamName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
