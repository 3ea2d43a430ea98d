/*
 * Plays an MP4 file in loop mode for 15 seconds and checks that timing never runs backwards,
 * including across loop restarts. The handler keeps separate state for audio and video: the last
 * RTP timestamp and the last sender-report NTP time. Each new value is asserted to be at least the
 * previous one. Exceptions thrown on this thread are logged rather than rethrown, and the stream
 * is stopped in finally whenever it was created.
 */
package com.norvanix.media.test;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.remote.pcap.StreamHandler;
import com.norvanix.server.remote.vod.Mp4Stream;

import org.junit.Assert;

public class VodLoopTest extends Test {

    @Override
    public void run() {
        startTest();
    }

    public void startTest() {
        Mp4Stream stream = null;
        try {
            stream = new Mp4Stream("vodLoopTest.mp4", true);
            stream.play(new StreamHandler() {
                // Boxed Longs so that null means nothing has been seen yet; the first value of
                // each kind only seeds the state and is not compared.
                private Long lastAudioTimestamp;
                private Long lastVideoTimestamp;
                private Long lastAudioSync;
                private Long lastVideoSync;

                @Override
                public void onAudio(RtpPacket audio) {
                    if (lastAudioTimestamp == null) {
                        lastAudioTimestamp = audio.getTimestamp();
                    } else {
                        // Equal timestamps pass, so only a decrease fails; for example 3000 after
                        // 3000 is accepted, 2999 after 3000 is not.
                        Assert.assertTrue(audio.getTimestamp() >= lastAudioTimestamp);
                        lastAudioTimestamp = audio.getTimestamp();
                    }
                }

                @Override
                public void onAudioRtcp(RtcpCompound audioRtcp) {
                    // Stays 0 when the compound holds no RtcpSenderReport2, and the last one wins
                    // if several are present; a 0 arriving after a nonzero value fails the check
                    // below.
                    long audioSync = 0;
                    for (RtcpPacket control : audioRtcp.getPackets()) {
                        if (control instanceof RtcpSenderReport2) {
                            RtcpSenderReport2 senderReport = (RtcpSenderReport2) control;
                            audioSync = senderReport.getNtpTimestamp();
                        }
                    }
                    if (lastAudioSync == null) {
                        lastAudioSync = audioSync;
                    } else {
                        Assert.assertTrue(audioSync >= lastAudioSync);
                        lastAudioSync = audioSync;
                    }
                }

                @Override
                public void onEOFReached() {
                }

                @Override
                public void onVideo(RtpPacket video) {
                    if (lastVideoTimestamp == null) {
                        lastVideoTimestamp = video.getTimestamp();
                    } else {
                        Assert.assertTrue(video.getTimestamp() >= lastVideoTimestamp);
                        lastVideoTimestamp = video.getTimestamp();
                    }
                }

                @Override
                public void onVideoRtcp(RtcpCompound videoRtcp) {
                    // Mirrors onAudioRtcp with its own lastVideoSync, so audio and video reports
                    // are each checked only against themselves, never against each other.
                    long videoSync = 0;
                    for (RtcpPacket control : videoRtcp.getPackets()) {
                        if (control instanceof RtcpSenderReport2) {
                            RtcpSenderReport2 senderReport = (RtcpSenderReport2) control;
                            videoSync = senderReport.getNtpTimestamp();
                        }
                    }
                    if (lastVideoSync == null) {
                        lastVideoSync = videoSync;
                    } else {
                        Assert.assertTrue(videoSync >= lastVideoSync);
                        lastVideoSync = videoSync;
                    }
                }

                @Override
                public void onFailed(String reason) {
                }
            });

            // The test's length comes from this wait, not from playback finishing; callbacks
            // arriving during it perform the checks.
            java.lang.Thread.sleep(15000);
            log.info("Test completed");
        } catch (final Exception vodError) {
            log.error("Exception in vod loop test", vodError);
        } finally {
            // stream is still null if the Mp4Stream constructor threw, so stop is only called on a
            // stream that was built.
            if (stream != null) {
                stream.stop();
            }
        }
    }

}
