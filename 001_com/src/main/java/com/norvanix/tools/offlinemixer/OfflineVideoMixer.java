package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mix.VideoMixer;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.stream.MixStream;
import com.norvanix.media.mixer.streams.VideoChunk;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.List;

/**
 * Mixer of all video streams, stepped by the caller instead of the clock
 */
public class OfflineVideoMixer extends VideoMixer {

    /**
     * Create video mixer
     *
     * @param client video output
     * @param mixer  channel mixer belongs to
     * @param clock  mixer clock
     * @param config mixer configuration
     */
    public OfflineVideoMixer(MediaClient client, Mixer mixer, MixerClock clock, MixerConfig config) {
        super(client, mixer, clock, config);
    }

    /**
     * Mixes the next video frame, one frame step after the previous one.
     *
     * @return the encoded frame, or null when stopped or when the encoder gave no output
     */
    public MediaFrame mixToFrame(List<? extends MixStream> videoStreams) {
        // The whole step runs under this lock, so concurrent callers each advance syncTime exactly
        // once.
        synchronized (this) {
            if (!running) {
                return null;
            }
            // -1 means no frame yet. The first frame is at 0, then one syncStep per call (step 40
            // gives 0, 40, 80).
            if (syncTime == -1) {
                syncTime = 0;
            } else {
                syncTime += syncStep;
            }
            // Callers must pass streams of VideoChunk. The cast is not checked at run time.
            @SuppressWarnings("unchecked")
            List<RtpPacket> packets = preparePackets((List<MixStream<VideoChunk, VideoChunk>>) videoStreams);
            // syncTime has already moved, so a call with no output still uses up its frame step.
            if (packets == null || packets.isEmpty()) {
                return null;
            }
            MediaFrame frame = new MediaFrame();
            frame.setTimestamp(getSyncTime());
            frame.setTime(getSyncTime());
            for (RtpPacket packet : packets) {
                // Every packet gets the mixer's payload type, whatever the encoder set.
                packet.setPayloadType(pt);
                frame.addPacket(packet);
            }
            return frame;
        }
    }
}
