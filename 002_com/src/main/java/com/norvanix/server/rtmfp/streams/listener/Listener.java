/*
 * Sends one publication's media and messages to one subscriber. init must run before any audio or
 * video push or report, since it creates the two stream writers on the flow writer's flow id and
 * resets the timing state. Timing uses three fields: deltaTime, the first packet time since the
 * last stop, which is subtracted; time, the last output time; and addingTime, the output time
 * reached at the last stop, which is added so output keeps rising across republishing.
 * startPublishing makes video wait for a new key frame.
 */
package com.norvanix.server.rtmfp.streams.listener;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.flow.FlowBuffer;
import com.norvanix.server.rtmfp.flow.FlowWriter;
import com.norvanix.server.rtmfp.report.Report;
import com.norvanix.server.rtmfp.streams.Publication;
import com.norvanix.server.rtmfp.streams.StreamWriter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One subscriber of a publication: the flow writer of the player's NetStream flow carries the
 * status and data messages, an audio and a video writer beside it carry the media. Media times
 * are made relative to the first packet the listener got, and continue from the last one when
 * the publication starts again; video waits for a key frame.
 */
public class Listener {

    private static final Logger log = LoggerFactory.getLogger("Listener");

    private final int id;
    private final Publication publication;
    private final FlowWriter flowWriter;
    private StreamWriter audioWriter;
    private StreamWriter videoWriter;
    private boolean firstKeyFrame;
    private int time;
    private int deltaTime;
    private int addingTime;

    public Listener(int id, Publication publication, FlowWriter flowWriter) {
        this.id = id;
        this.publication = publication;
        this.flowWriter = flowWriter;
    }

    public int getId() {
        return id;
    }

    public void init() {
        if (audioWriter == null) {
            audioWriter = flowWriter.audioStream();
            audioWriter.setFlowId(flowWriter.getFlowId());
        }
        if (videoWriter == null) {
            videoWriter = flowWriter.videoStream();
            videoWriter.setFlowId(flowWriter.getFlowId());
        }
        // Zero in deltaTime means no start is known yet, so the next packet sets it.
        time = deltaTime = addingTime = 0;
        firstKeyFrame = false;
    }

    public void destroy() {
        if (audioWriter != null) {
            audioWriter.close();
        }
        if (videoWriter != null) {
            videoWriter.close();
        }
    }

    public void startPublishing(String name) {
        flowWriter.writeStatusResponse("Play.PublishNotify", name + " is now published");
        firstKeyFrame = false;
    }

    public void stopPublishing(String name) {
        flowWriter.writeStatusResponse("Play.UnpublishNotify", name + " is now unpublished");
        // After a stop at output time 5000, a restart whose first packet has time 120 sets
        // deltaTime to 120 and comes out at 120 - 120 + 5000 = 5000.
        deltaTime = 0;
        addingTime = time;
    }

    public void pushDataPacket(String name, PacketBuffer data) {
        byte[] bytes = data.toByteArray();
        FlowBuffer message = flowWriter.newNamedMessage(name, bytes.length);
        message.getStream().writeBytes(bytes);
        message.markClosed();
    }

    public void pushAudioPacket(int packetTime, PacketBuffer data) {
        audioWriter.write2(computeTime(packetTime), data);
    }

    public void pushVideoPacket(int packetTime, PacketBuffer data) {
        if (!firstKeyFrame) {
            // The high nibble of the first video byte, peeked and not consumed, is the frame type;
            // only 1 passes, so a frame starting 0x17 goes through and 0x27 is dropped and counted
            // on the video writer's quality of service.
            if (data.remaining() == 0 || (data.peekByte() & 0xF0) != 0x10) {
                if (log.isDebugEnabled()) {
                    log.debug("Video frame dropped for listener " + id + " to wait first key frame");
                }
                videoWriter.getQualityOfService().onDroppedFrame();
                return;
            }
            firstKeyFrame = true;
        }
        videoWriter.write2(computeTime(packetTime), data);
    }

    /**
     * The first time seen becomes zero; a time before it becomes the new start.
     */
    private int computeTime(int packetTime) {
        // A time of 0 is taken as 1, because deltaTime uses 0 for unset and a first packet at 0
        // would otherwise leave it unset.
        if (packetTime == 0) {
            packetTime = 1;
        }
        if (deltaTime == 0) {
            deltaTime = packetTime;
        }
        // With deltaTime 500, a packet at 300 resets the start to 300 and comes out at 0 +
        // addingTime.
        if (deltaTime > packetTime) {
            log.warn("Time of listener " + id + " went back to " + packetTime);
            deltaTime = packetTime;
        }
        time = packetTime - deltaTime + addingTime;
        return time;
    }

    public List<Report> createReport() {
        List<Report> reports = new ArrayList<Report>();
        // For listener 3 the audio keys get the prefix listener3_audio_ in the CSV header.
        String prefix = "listener" + id + "_";
        reports.add(audioWriter.createReport("LISTENER " + id + " AUDIO FRAGMENTS", prefix + "audio_"));
        reports.add(videoWriter.createReport("LISTENER " + id + " VIDEO FRAGMENTS", prefix + "video_"));
        return reports;
    }

    @Override
    public String toString() {
        return "Listener{id=" + id + ", publication=" + publication.getName() + '}';
    }
}
