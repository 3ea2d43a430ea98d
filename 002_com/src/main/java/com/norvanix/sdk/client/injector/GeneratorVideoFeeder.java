package com.norvanix.sdk.client.injector;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.RtpDepacketizer;
import com.norvanix.media.frame.video.H264Depacketizer;
import com.norvanix.media.generator.GeneratorListener;
import com.norvanix.media.generator.VideoGenerator;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.sdk.client.MediaClient;

import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/**
 * Supplies synthesized H.264 video for an owner whose injected source has none. Each takeFrame
 * waits 66 ms, then calls feedVideoFrame until packets delivered through generated() give the
 * depacketizer a complete frame.
 */
public class GeneratorVideoFeeder implements InjectorVideoFeeder, GeneratorListener {
    private final VideoGenerator videoGenerator;
    private final RtpDepacketizer depacketizer;

    public GeneratorVideoFeeder(MediaClient videoInjectionSink, RtpVideoConfig config) {
        this.videoGenerator = new VideoGenerator(videoInjectionSink, this, config, false, false);
        videoGenerator.initEncoder();
        this.depacketizer = new H264Depacketizer(config.getCodec(), videoInjectionSink);
    }

    @Override
    public void saveFrame(AbstractDepacketizer frame) {
        // This feeder only produces frames; saving one is not supported and throws.
        throw new NotImplementedException();
    }

    @Override
    public AbstractDepacketizer takeFrame() throws InterruptedException {
        // The wait uses the current thread's monitor; an interrupt ends it with
        // InterruptedException, which stops the injector's video thread.
        synchronized (Thread.currentThread()) {
            Thread.currentThread().wait(66); //about 15 FPS
        }

        AbstractDepacketizer depacketizedFrame;
        // One generator call may not complete a frame, so feeding repeats until pollFrame returns
        // one.
        while ((depacketizedFrame = depacketizer.pollFrame()) == null) {
            videoGenerator.feedVideoFrame();
        }
        return depacketizedFrame;
    }

    @Override
    public void generated(List<RtpPacket> packets) {
        for (RtpPacket packet : packets) {
            depacketizer.addPacket(packet);
        }
    }

    @Override
    public void shutdown() {
        // Stopping the generator ends synthesis; the injector's thread stops on its own enabled
        // flag.
        videoGenerator.shutdown();
    }
}
