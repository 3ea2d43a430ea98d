/*
 * Extends the streaming client to also push media to RTMFP publications found in the stream
 * registry under the callback stream name. Each media call stamps its packet with the sync time
 * relative to the first one seen for that stream name, clamped at zero. Audio gets a one-byte
 * header in front of the codec data and is then also passed on to the parent's playAudio. Video
 * goes only to the publication, and callback notifications are forwarded to the WCS client.
 */
package com.norvanix.sdk.client;

import com.norvanix.media.VideoFormat;
import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.streams.Publication;
import com.norvanix.server.rtmfp.streams.StreamRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Flash streaming media client,
 * sends callbacks and media to flash client
 */

public class FlashStreamingMediaClient extends StreamingMediaClient {

    /**
     * Maps each stream name, as passed in before callback name lookup, to the first sync time seen
     * for it; convertTime measures later times from that base.
     */
    private Map<String, Long> deltaTimes = new HashMap<String, Long>(); 

    public FlashStreamingMediaClient(WCSClient wcsClient, boolean useMultiThreading) {
        super(wcsClient, useMultiThreading, true);
    }

    @Override
    public void callbackHold(String callbackId, Boolean hold) {
        wcsClient.callbackHold(callbackId, hold);
    }

    @Override
    public void notifyAudioCodec(String callbackId, String audioCodec) {
        wcsClient.notifyAudioCodec(callbackId, audioCodec);
    }

    @Override
    public void notifyVideoFormat(VideoFormat videoFormat, String callbackId) {
        wcsClient.notifyVideoFormat(videoFormat, callbackId);
    }

    @Override
    public void notifyRecordComplete(RecordReport recordReport) {
        wcsClient.notifyRecordComplete(recordReport);
    }

    // -------------------------------------------- AUDIO STREAMING ------------------------------------------------- //

    @Override
    public boolean playAudio(String name, Codec codec, byte data[], long timecode, long syncTime) {
        try {
            // swff format header
            byte[] swff = new byte[data.length + 1];

            // An unknown type (-1) is only logged and still used: -1 shifted left by 4 and ORed
            // with 0x02 yields the byte 0xF2, while a type of 2 yields 0x22; type 10 gets the
            // fixed byte 0xAF instead.
            int swfAudioType = codec.getSwfBitsAudioType();
            if (swfAudioType == -1) {
                log.info("Unknown swfBitsAudioType for codec: " + codec.getName());
            }

            if (swfAudioType == 10) {
                // AAC header
                swff[0] = (byte) 0xAF;
            } else {
                // audio type in the upper 4 bits
                swff[0] = (byte) (swfAudioType << 4);
                swff[0] |= 0x02;
            }
            // The codec payload follows the header byte, so the buffer is exactly one byte longer
            // than data.
            System.arraycopy(data, 0, swff, 1, data.length);

            String realStreamName = wcsClient.getCallbackHandler().getCallbackStreamName(name);
            // Example: if the first sync time for this name was 5000, a sync time of 5040 becomes
            // 40; the long result is narrowed to int.
            int calculatedTime = (int) convertTime(name, syncTime);
            if (log.isDebugEnabled()) {
                log.debug("FlashStreamingMediaClient.playAudio(): data:" + swff.length + " timecode: " + timecode + " syncTime: "
                        + syncTime + " calculatedTime " + calculatedTime
                        + " streamname: " + realStreamName
                        + " codec:" + codec.getName());
            }
            if (calculatedTime < 0) {
                calculatedTime = 0;
            }
            StreamRegistry registry = StreamRegistry.getInstance();
            // A missing publication is created, and one that exists but is not published is
            // started again before the packet is pushed.
            Publication publication = registry.getPublication(realStreamName);
            if (publication == null) {
                publication = registry.publish(realStreamName, null);
            } else if (!publication.isPublished()) {
                publication.start(null, 0, null);
            }
            publication.pushAudioPacket(calculatedTime, new PacketBuffer(swff, swff.length));
        } catch (Exception e) {
            log.debug("can't send to rtmfp client");
        }
        return super.playAudio(name, codec, data, timecode, syncTime);
    }

    // ------------------------------------------- VIDEO STREAMING ------------------------------------------------- //

    @Override
    public void playVideo(String name, Codec codec, byte[] data, boolean isKeyFrame, long timecode, Integer width, long syncTime) {
        try {
            String realStreamName = wcsClient.getCallbackHandler().getCallbackStreamName(name);
            // A sync time of -1 is logged but still converted and used.
            if (syncTime == -1) {
                log.error("Synctime -1");
            }
            int calculatedTime = (int) convertTime(name, syncTime);
            if (log.isDebugEnabled()) {
                log.debug("FlashStreamingMediaClient.playVideo(): data:" + data.length + " timecode: " + timecode + " syncTime: " + syncTime + " calculatedTime " + calculatedTime
                        + " streamname: " + realStreamName
                        + " codec:" + codec.getName());
            }
            if (calculatedTime < 0) {
                calculatedTime = 0;
            }
            Publication publication;
            publication = StreamRegistry.getInstance().getPublication(realStreamName);
            if (publication == null) {
                publication = StreamRegistry.getInstance().publish(realStreamName, null);
            } else if (!publication.isPublished()) {
                publication.start(null, 0, null);
            }
            publication.pushVideoPacket(calculatedTime, new PacketBuffer(data, data.length));
        } catch (Exception e) {
            // Unlike audio, video is not passed to the parent, and failures are logged as errors
            // with the stack trace.
            log.error("Can not add video data", e);
        }
    }

    /**
     * Convert streaming sync time to time relative to the first sync time of the stream.
     * @param streamId - stream name
     * @param syncTime - streaming sync time
     * @return sync time relative to the first sync time of the stream
     */
    private long convertTime(String streamId, long syncTime) {
        // The first call for a stream name stores its sync time as the base, so that call returns
        // 0 and later ones return the offset from it.
        if (deltaTimes.get(streamId) == null) {
            deltaTimes.put(streamId, syncTime);
        }
        return syncTime - deltaTimes.get(streamId);
    }

}
