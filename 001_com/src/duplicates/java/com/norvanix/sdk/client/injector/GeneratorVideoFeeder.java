/*
 * Produces video frames on demand from a synthetic generator: the constructor pairs a
 * codec-specific depacketizer with a VideoGenerator that reports packets to this object,
 * generated() pushes them into the depacketizer, and takeFrame() steps the generator until a whole
 * frame can be pulled. The depacketizer field is the shared state; shutdown() nulls it, after
 * which takeFrame() returns null.
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.media.rtp.depacketizer.codec.CodecDepacketizer;
import com.norvanix.media.rtp.depacketizer.vp8.Vp8Depacketizer;
import com.norvanix.media.rtp.depacketizer.Depacketizer;
import com.norvanix.media.rtp.depacketizer.MediaFrame;
import com.norvanix.media.rtp.generator.GeneratorListener;
import com.norvanix.media.rtp.generator.VideoGenerator;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.protocol.rtp.RtpPacket;
import com.norvanix.sdk.client.MediaClient;

import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class GeneratorVideoFeeder implements InjectorVideoFeeder, GeneratorListener {
    private Depacketizer depacketizer;
    private final VideoGenerator videoGenerator;

    public GeneratorVideoFeeder(MediaClient injectable, MediaClient client, RtpVideoConfig videoConfig) {
        // The match is exact and case-sensitive, so any other codec name, including a lower-case
        // one, gets the generic depacketizer.
        if ("VP8".equals(videoConfig.getCodec().getName())) {
            this.depacketizer = new Vp8Depacketizer(client);
        } else {
            this.depacketizer = new CodecDepacketizer(videoConfig.getCodec(), client);
        }
        // The generator is started before the depacketizer is initialised with the injectable
        // client's video session.
        videoGenerator = new VideoGenerator(client, this, videoConfig, false, false);
        videoGenerator.start();
        depacketizer.init(injectable.getMediaSession().getVideoSession());
    }

    @Override
    public void saveFrame(MediaFrame frame) {
        throw new NotImplementedException();
    }

    @Override
    public MediaFrame takeFrame() throws InterruptedException {
        MediaFrame mediaFrame = null;
        // pace frame delivery at roughly 66 ms intervals
        synchronized (Thread.currentThread()) {
            Thread.currentThread().wait(66);
        }
        // Each pull() that finds no whole frame costs one more generator step; once shutdown() has
        // run, the null check skips the loop and null is returned.
        while (depacketizer != null && (mediaFrame = depacketizer.pull()) == null) {
            videoGenerator.step();
        }
        return mediaFrame;
    }

    @Override
    public void generated(List<RtpPacket> packets) {
        for (RtpPacket packet : packets) {
            depacketizer.push(packet);
        }
    }


    @Override
    public void requestIFrame() {
        videoGenerator.requestIFrame();
    }

    @Override
    public void shutdown() {
        videoGenerator.stop();
        depacketizer.close();
        depacketizer = null;
    }
}
