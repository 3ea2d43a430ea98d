/*
 * Reads an MP4 file's audio and video tracks and paces them out on a thread of its own, as RTP
 * packets plus periodic RTCP sender reports, to a StreamHandler. The constructor opens the movie
 * and builds one AacStream and one H264Stream reader. play starts streamMedia once. When stop is
 * called, the stream ends or an error occurs, reset drops the readers and closes the movie. The
 * reader, movie and thread fields are changed under lock, and streamMedia copies the readers under
 * it before use. With loop set, the file is reopened and both readers are reloaded each time both
 * tracks finish.
 */
package com.norvanix.server.remote.vod;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.mp4.container.ContainerFactory;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.container.Mp4Container;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.vod.rtp.AacStream;
import com.norvanix.media.vod.rtp.H264Stream;
import com.norvanix.media.vod.rtp.RtpStream;
import com.norvanix.media.vod.agent.FileStorage;
import com.norvanix.media.vod.agent.S3Storage;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.remote.pcap.StreamHandler;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.net.ntp.TimeStamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mp4Stream {
    protected static final Logger LOG = LoggerFactory.getLogger("MP4Stream");

    /**
     * Monitor taken by openMovie, play, stop, reset and the SDP getters, and by streamMedia when
     * it copies or reloads readers.
     */
    private final Object lock = new Object();

    private String path;
    private boolean loop;
    private File tempFile;
    private FileStorage container;
    private Mp4Container movie;
    private RtpStream audioReader;
    private RtpStream videoReader;

    /**
     * SSRC and payload type are fixed per track: audio uses 1 and 95, video uses 2 and 96.
     * sendRtcp reuses these SSRCs.
     */
    private long audioSsrc = 1;
    private int audioPayloadType = 95;
    private long videoSsrc = 2;
    private int videoPayloadType = 96;

    private boolean running = false;
    private Thread streamThread;

    /**
     * If openMovie returns null, no readers are created. Any failure closes whatever was opened
     * and rethrows.
     */
    public Mp4Stream(String path, boolean loop) throws Exception {
        this.path = path;
        this.loop = loop;
        try {
            this.movie = this.openMovie();
            if (this.movie != null) {
                // When a file has several tracks of one type, the last one replaces the earlier
                // reader.
                Iterator trackIterator = this.movie.getTracks().iterator();

                while (trackIterator.hasNext()) {
                    Mp4Track track = (Mp4Track) trackIterator.next();
                    if (track.getType().equals(MediaType.AUDIO)) {
                        this.audioReader = new AacStream(track, this.audioSsrc, this.audioPayloadType);
                    } else if (track.getType().equals(MediaType.VIDEO)) {
                        this.videoReader = new H264Stream(track, this.videoSsrc, this.videoPayloadType);
                    }
                }
            }
        } catch (Throwable e) {
            this.closeMovie();
            throw e;
        }

    }

    /**
     * Any previous movie is closed first. When the new-container setting is off and the storage is
     * not S3Storage, the file is obtained locally and opened by its canonical path; otherwise the
     * container is read from an input stream.
     */
    private Mp4Container openMovie() throws Exception {
        Mp4Container result;
        synchronized (this.lock) {
            this.closeMovie();
            this.container = FileStorage.forPath(this.path);
            if (!Settings.VOD_MP4_CONTAINER_NEW.getValue() && !(this.container instanceof S3Storage)) {
                this.tempFile = this.container.getFile(this.path);
                result = ContainerFactory.open(this.tempFile.getCanonicalPath());
            } else {
                result = ContainerFactory.open(this.container.openStream(this.path));
            }
        }

        return result;
    }

    /**
     * Ignored while a stream thread exists, so repeated calls do not start a second thread.
     * running is set before the thread starts so the loop is entered.
     */
    public void play(final StreamHandler handler) {
        synchronized (this.lock) {
            if (this.streamThread == null) {
                this.running = true;
                this.streamThread = new Thread(() -> {
                    Mp4Stream.this.streamMedia(handler);
                });
                this.streamThread.start();
            }
        }
    }

    /**
     * Every 40 ms the target time is elapsed milliseconds plus 100. Each reader is drained while
     * its duration is below that target. For example, 1000 ms after start the target is 1100, so a
     * reader at 1060 keeps emitting packet batches until it reaches at least 1100.
     */
    private void streamMedia(StreamHandler handler) {
        long initTime = System.currentTimeMillis();
        // A missing reader counts as already complete, so a video-only file ends once video is
        // done.
        int audioComplete = this.audioReader == null ? 1 : 0;
        int videoComplete = this.videoReader == null ? 1 : 0;
        Long lastAudioSR = null;
        Long lastVideoSR = null;

        while (this.running) {
            try {
                Thread.sleep(40L);
                long currentTime = System.currentTimeMillis();
                // send media up to 100 ms ahead of the elapsed playback time
                long now = currentTime - initTime + 100L;
                RtpStream audioReader;
                RtpStream videoReader;
                synchronized (this.lock) {
                    audioReader = this.audioReader;
                    videoReader = this.videoReader;
                }

                // Read on every tick, so a changed setting takes effect without a restart.
                long rtcpSRInterval = Settings.VOD_RTCP_SEND_INTERVAL.getValue();
                if (audioReader != null && audioComplete == 0) {
                    while (audioReader.getDuration() < now) {
                        List<RtpPacket> packets = audioReader.nextPackets();
                        // An empty batch marks the end of that track.
                        if (packets.isEmpty()) {
                            audioComplete = 1;
                            break;
                        }

                        long timeNow = System.currentTimeMillis();
                        // A sender report precedes the batch when none has been sent yet or when
                        // more than the interval has passed. With an interval of 5000, each track
                        // sends at most one report roughly every five seconds.
                        if (lastAudioSR == null || timeNow - lastAudioSR > rtcpSRInterval) {
                            this.sendRtcp(audioReader, handler, initTime);
                            lastAudioSR = timeNow;
                        }

                        Iterator packetIterator = packets.iterator();
                        while (packetIterator.hasNext()) {
                            RtpPacket packet = (RtpPacket) packetIterator.next();
                            handler.onAudio(packet);
                        }
                    }
                }

                if (videoReader != null && videoComplete == 0) {
                    while (videoReader.getDuration() < now) {
                        List<RtpPacket> packets = videoReader.nextPackets();
                        if (packets.isEmpty()) {
                            videoComplete = 1;
                            break;
                        }

                        long timeNow = System.currentTimeMillis();
                        if (lastVideoSR == null || timeNow - lastVideoSR > rtcpSRInterval) {
                            this.sendRtcp(videoReader, handler, initTime);
                            lastVideoSR = timeNow;
                        }

                        Iterator iterator = packets.iterator();
                        while (iterator.hasNext()) {
                            RtpPacket packet = (RtpPacket) iterator.next();
                            handler.onVideo(packet);
                        }
                    }
                }

                // Only when both tracks are done does the stream either loop or report EOF.
                if (audioComplete != 0 && videoComplete != 0) {
                    LOG.info("Reached eof, time ended " + now);
                    if (this.loop) {
                        LOG.info("Stream in loop, carry on");
                        // reopen the file and reload the readers from the start
                        synchronized (this.lock) {
                            // Resetting the start time restarts the pacing from zero for the
                            // reloaded tracks.
                            initTime = System.currentTimeMillis();
                            this.movie = this.openMovie();
                            // If the reopen returns null, the loop ends and reset runs without any
                            // handler callback.
                            if (this.movie == null) {
                                break;
                            }

                            Mp4Track audioTrack = null;
                            Mp4Track videoTrack = null;
                            Iterator trackIterator = this.movie.getTracks().iterator();

                            while (trackIterator.hasNext()) {
                                Mp4Track track = (Mp4Track)trackIterator.next();
                                if (track.getType().equals(MediaType.AUDIO)) {
                                    audioTrack = track;
                                } else if (track.getType().equals(MediaType.VIDEO)) {
                                    videoTrack = track;
                                }
                            }

                            // The local reader copies are reloaded in place. If the reopened file
                            // lacks a track, that track's flag stays complete.
                            if (audioReader != null && audioTrack != null) {
                                audioReader.load(audioTrack.getSamples());
                                lastAudioSR = null;
                                audioComplete = 0;
                            }

                            if (videoReader != null && videoTrack != null) {
                                videoReader.load(videoTrack.getSamples());
                                lastVideoSR = null;
                                videoComplete = 0;
                            }
                        }
                    } else {
                        handler.onEOFReached();
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // stop interrupts the sleep, and the thread then exits without calling the
                // handler.
                break;
            } catch (Exception e) {
                // Any other error is logged and reported through onFailed, then ends the loop.
                LOG.error("Got exception while streaming file " + this.path, e);
                handler.onFailed("Got exception while streaming file");
                break;
            }
        }

        // Runs on every exit path from the loop, releasing the movie on the streaming thread.
        this.reset();
    }

    /**
     * If a thread is running, it is interrupted and performs reset itself when it exits. Otherwise
     * reset runs here directly.
     */
    public void stop() {
        synchronized (this.lock) {
            this.running = false;
            if (this.streamThread != null) {
                this.streamThread.interrupt();
                this.streamThread = null;
            } else {
                this.reset();
            }

        }
    }

    /**
     * After this, getAudioSdp and getVideoSdp return null.
     */
    private void reset() {
        synchronized (this.lock) {
            this.running = false;
            this.streamThread = null;
            if (this.audioReader != null) {
                this.audioReader = null;
            }

            if (this.videoReader != null) {
                this.videoReader = null;
            }

            this.closeMovie();
        }
    }

    /**
     * A close IOException is logged, not thrown. The constructor calls this without holding lock.
     */
    private void closeMovie() {
        if (this.container instanceof S3Storage && this.tempFile != null) {
            this.tempFile.delete();
        }

        if (this.movie != null) {
            try {
                this.movie.close();
            } catch (IOException e) {
                LOG.warn("Failed to close movie " + this.path);
            }
        }

    }

    /**
     * Null when the file has no audio track or after reset.
     */
    public String getAudioSdp() {
        synchronized (this.lock) {
            return this.audioReader != null ? this.audioReader.getSdp() : null;
        }
    }

    public String getVideoSdp() {
        synchronized (this.lock) {
            return this.videoReader != null ? this.videoReader.getSdp() : null;
        }
    }

    /**
     * The NTP time is initTime plus the reader's duration, mapping the current media position to
     * wall-clock time; a duration of 2000 gives a time 2 s after initTime. Packet and octet counts
     * are fixed at 1. An AacStream reader gets the audio SSRC; any other reader is treated as
     * video.
     */
    private void sendRtcp(RtpStream reader, StreamHandler handler, long initTime) {
        RtcpSenderReport2 sr = new RtcpSenderReport2();
        TimeStamp ntpTime = TimeStamp.getNtpTime(initTime + reader.getDuration());
        sr.setNtpSeconds(ntpTime.getSeconds());
        sr.setNtpFraction(ntpTime.getFraction());
        sr.setRtpTimestamp(reader.getRtpTimestamp());
        sr.setPacketCount(1L);
        sr.setOctetCount(1L);
        if (reader instanceof AacStream) {
            sr.setSsrc(this.audioSsrc);
            handler.onAudioRtcp(new RtcpCompound(sr));
        } else {
            sr.setSsrc(this.videoSsrc);
            handler.onVideoRtcp(new RtcpCompound(sr));
        }

    }
}
