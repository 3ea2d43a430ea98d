/*
 * Streams the audio and video tracks of an MP4 file as RTP through the handler, paced against the
 * wall clock. open loads the container via openMovie, wraps AUDIO tracks in AacStream and VIDEO
 * tracks in H264Stream, sets the stream's SDP and moves to READY, which publishes. play moves to
 * RUNNING, which starts run on its own thread. run sends packets whenever elapsed time overtakes a
 * track and sends one RTCP sender report as each track starts. It ends on end of file, loss of
 * subscribers or an error, and server callbacks in call can fail the agent. The file or input
 * stream taken from storage is released by cleanup before each reopen and on stop.
 */
package com.norvanix.media.vod.agent;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.vod.rtp.AacStream;
import com.norvanix.media.vod.rtp.H264Stream;
import com.norvanix.media.vod.rtp.RtpStream;
import com.norvanix.media.mp4.container.ContainerFactory;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.container.Mp4Container;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.StreamStopReasonPhrase;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.util.AmfConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ntp.TimeStamp;

@Deprecated
public class FileVodAgent extends AbstractVodAgent implements Runnable {

    private RtpStream audioTrack;
    private RtpStream videoTrack;
    /**
     * Fixed SSRCs and payload types, given to the track streams in open; sendSenderReport picks
     * the SSRC by track class.
     */
    private long audioSsrc;
    private int audioPayloadType;
    private long videoSsrc;
    private int videoPayloadType;

    /**
     * Holds whichever of file or stream2 openMovie obtained, depending on VOD_MP4_CONTAINER_NEW;
     * cleanup releases them.
     */
    private File file;
    private InputStream stream2;
    private FileStorage storage;

    public FileVodAgent(AgentConfig config) {
        super(config);

        audioSsrc = 1L;
        audioPayloadType = 95;
        videoSsrc = 2L;
        videoPayloadType = 96;
    }

    private String buildSdp() {
        StringBuilder sb = new StringBuilder();
        // Session-level lines come first, and each present track then appends its own media
        // section, so a file with only video yields an SDP with only a video section.
        sb.append("o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n");
        sb.append("c=IN IP4 0.0.0.0\r\n");
        sb.append("t=0 0\r\n");
        sb.append("a=sdplang:en\r\n");
        if (audioTrack != null) sb.append(audioTrack.getSdp());
        if (videoTrack != null) sb.append(videoTrack.getSdp());
        return sb.toString();
    }

    @Override
    public void run() {
        LOG.info("Start file " + config.url);
        long startTime = System.currentTimeMillis();
        // A missing track counts as already ended, so the end-of-file check waits only for tracks
        // that exist.
        boolean audioEnded = audioTrack == null;
        boolean videoEnded = videoTrack == null;
        boolean sendAudioSR = true;
        boolean sendVideoSR = true;
        long lastHasSubscribers = System.currentTimeMillis();
        boolean hadSubscribers = false;
        while (getState().equals(AgentState.RUNNING)) {
            try {
                // Polls every 20 ms, which bounds how far packet sending can lag behind the clock.
                Thread.sleep(20);
                // With no subscribers, the agent stops once streamTimeout ms have passed since the
                // start or the last sighting; for example, with 30000 and nobody ever subscribing,
                // it stops after about 30 s. A VOD source stops as soon as subscribers it once had
                // are gone.
                if (handler.hasSubscribers(stream.getName())) {
                    hadSubscribers = true;
                    lastHasSubscribers = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - lastHasSubscribers > streamTimeout) || (config.type.equals(SourceType.VOD) && hadSubscribers)) {
                    stop();
                    break;
                }
                long timeElapsed = System.currentTimeMillis() - startTime;
                if (audioTrack != null && !audioEnded) {
                    // Sends packet batches until the track's duration catches up with elapsed
                    // milliseconds; for example, at 1000 ms elapsed, a track at 960 keeps sending
                    // until its duration reaches 1000 or more.
                    while (audioTrack.getDuration() < timeElapsed) {
                        List<RtpPacket> packets = audioTrack.nextPackets();
                        // An empty batch marks the track exhausted and ends its catch-up loop.
                        if (packets.isEmpty()) {
                            audioEnded = true;
                            break;
                        }
                        // One sender report goes out before the first batch of each track, and
                        // again after every loop reload.
                        if (sendAudioSR) {
                            sendAudioSR = false;
                            sendSenderReport(audioTrack);
                        }
                        for (RtpPacket packet : packets) {
                            handler.playAudioRtpPacket(this, stream, bindAddress, packet);
                        }
                    }
                }
                if (videoTrack != null && !videoEnded) {
                    while (videoTrack.getDuration() < timeElapsed) {
                        List<RtpPacket> packets = videoTrack.nextPackets();
                        if (packets.isEmpty()) {
                            videoEnded = true;
                            break;
                        }
                        if (sendVideoSR) {
                            sendVideoSR = false;
                            sendSenderReport(videoTrack);
                        }
                        for (RtpPacket packet : packets) {
                            handler.playVideoRtpPacket(this, stream, bindAddress, packet);
                        }
                    }
                }

                if (audioEnded && videoEnded) {
                    LOG.info("Reached eof, time ended " + timeElapsed);

                    // For LIVE with looping enabled, the file is reopened and its samples are
                    // loaded into the existing RtpStreams. startTime is not reset, so elapsed time
                    // keeps growing across loops.
                    if (config.type.equals(SourceType.LIVE) && liveLoop) {
                        LOG.info("Stream in loop, carry on");
                        Mp4Container movie = openMovie();
                        if (movie != null) {
                            Mp4Track audio = null;
                            Mp4Track video = null;
                            for (Mp4Track track : movie.getTracks()) {
                                if (track.getType().equals(MediaType.AUDIO)) {
                                    audio = track;
                                } else if (track.getType().equals(MediaType.VIDEO)) {
                                    video = track;
                                }
                            }
                            if (audioTrack != null && audio != null) {
                                audioTrack.load(audio.getSamples());
                                sendAudioSR = true;
                                audioEnded = false;
                            }
                            if (videoTrack != null && video != null) {
                                videoTrack.load(video.getSamples());
                                sendVideoSR = true;
                                videoEnded = false;
                            }
                        } else {
                            // openMovie has already set FAILED, so leaving the loop here ends the
                            // stream.
                            break;
                        }
                    } else {
                        break;
                    }
                }

            } catch (Exception e) {
                LOG.error("Got exception while streaming file " + config.url, e);
                // FAILED makes the loop condition false, so the thread leaves the loop after this
                // iteration.
                changeState(AgentState.FAILED, "Got exception while streaming file");
            }
        }

        // Reached on every exit from the loop; if the state is already STOPPED or FAILED, stop
        // only runs cleanup.
        stop();
    }

    private void sendSenderReport(RtpStream track) {
        RtcpSenderReport2 sr = new RtcpSenderReport2();
        // TimeStamp.getNtpTime converts the track's millisecond duration into NTP seconds and
        // fraction, which are paired with the track's current RTP timestamp.
        TimeStamp ntpTs = TimeStamp.getNtpTime(track.getDuration());
        sr.setNtpSeconds(ntpTs.getSeconds());
        sr.setNtpFraction(ntpTs.getFraction());
        sr.setRtpTimestamp(track.getRtpTimestamp());
        sr.setPacketCount(1);
        sr.setOctetCount(1);

        // AacStream is the audio class built in open; any other track is reported as video.
        if (track instanceof AacStream) {
            sr.setSsrc(audioSsrc);
            handler.playRtcpAudio(this, stream, bindAddress, new RtcpCompound(sr));
        } else {
            sr.setSsrc(videoSsrc);
            handler.playRtcpVideo(this, stream, bindAddress, new RtcpCompound(sr));
        }

    }

    @Override
    public void call(String func, Object... params) {
        LOG.debug("Received command " + func);
        // setRemoteSDP is only logged, and unrecognized commands are ignored.
        if (func.equals("setRemoteSDP")) {
            LOG.info("SetRemoteSdp");
        } else if ("notifyPublishError".equals(func)) {
            LOG.error("Requested stream shutdown");
            changeState(AgentState.FAILED, "Requested stream shutdown");
        } else if ("notifyStreamStatusEvent".equals(func)) {
            // The first parameter carries the event's stream as a TransferObject; only a FAILED
            // status changes the agent's state.
            Stream eventStream = AmfConverter.toStream((TransferObject) params[0]);
            if (StreamStatus.FAILED.equals(eventStream.getStatus())) {
                LOG.error("Stream failed");
                changeState(AgentState.FAILED, "Stream failed");
            }

        }
    }

    /**
     * Binary calls are ignored; the IWSClient getters below return null and the setters do
     * nothing.
     */
    @Override
    public void binaryCall(byte[] bytes) {
    }

    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public void setClientId(String s) {

    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String s) {

    }

    @Override
    public void disconnect(int i, String s) {

    }

    /**
     * Fixed application key, which injectRestContext also stamps into REST contexts.
     */
    @Override
    public String getAppKey() {
        return "defaultApp";
    }

    @Override
    public void setAppKey(String s) {

    }

    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        // Builds a fresh map on each call in which connection and stream status events share one
        // NOTIFY method config; setRestClientConfig discards any replacement.
        Map<String, RestMethodConfig> conf = new HashMap<String, RestMethodConfig>();
        RestMethodConfig methodConfig = new RestMethodConfig();
        methodConfig.setRestPolicy(RestPolicy.NOTIFY);
        conf.put("ConnectionStatusEvent", methodConfig);
        conf.put("StreamStatusEvent", methodConfig);
        return conf;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> map) {

    }

    @Override
    public <T extends IContext> T injectRestContext(T t) {
        // Tags the context with this agent's app key and client id and returns the same object.
        t.setAppKey(this.getAppKey());
        t.setSessionId(this.getClientId());
        return t;
    }

    @Override
    public synchronized void open() {
        // Only a NEW agent opens, so repeated calls do nothing; when openMovie fails it has
        // already set FAILED.
        if (getState().equals(AgentState.NEW)) {
            LOG.info("Open " + config);
            Mp4Container movie = openMovie();
            if (movie != null) {

                // If a file has several tracks of one type, the last one wins.
                for (Mp4Track track : movie.getTracks()) {
                    if (track.getType().equals(MediaType.AUDIO)) {
                        audioTrack = new AacStream(track, audioSsrc, audioPayloadType);
                    } else if (track.getType().equals(MediaType.VIDEO)) {
                        videoTrack = new H264Stream(track, videoSsrc, videoPayloadType);
                    }
                }

                stream.setSdp(buildSdp());

                // Entering READY publishes the stream with the SDP set just above, so the SDP must
                // be built first.
                changeState(AgentState.READY, "READY");
            }
        }
    }

    private Mp4Container openMovie() {
        try {
            // Releases any stream or temporary S3 file from a previous open, which matters when a
            // LIVE loop reopens the file.
            cleanup();
            storage = FileStorage.forPath(config.url);
            if (Settings.VOD_MP4_CONTAINER_NEW.getValue()) {
                stream2 = storage.openStream(config.url);
            } else {
                file = storage.getFile(config.url);
            }
        } catch (FileNotFoundException e) {
            // A missing file, including an S3 404, gets its own failure message; other storage
            // errors get a generic one.
            LOG.error("File not found " + config.url);
            changeState(AgentState.FAILED, "File not found");
            return null;
        } catch (Exception e) {
            LOG.error("Failed to open file from storage: " + e.getMessage());
            changeState(AgentState.FAILED, "Got exception while streaming file");
            return null;
        }

        try {
            if (stream2 != null) {
                return ContainerFactory.open(stream2);
            } else {
                return ContainerFactory.open(file.getCanonicalPath());
            }
        } catch (IOException | FormatNotSupportedException e) {
            // A file that opened but cannot be parsed as a container fails with the read-failure
            // phrase.
            LOG.error("Failed to create movie", e);
            changeState(AgentState.FAILED, StreamStopReasonPhrase.FAILED_TO_READ_FILE);
            return null;
        }
    }

    @Override
    public synchronized void play() {
        // Only a READY agent can start playback; entering RUNNING starts the streaming thread.
        if (getState().equals(AgentState.READY)) {
            changeState(AgentState.RUNNING, "RUNNING");
        }
    }

    @Override
    public synchronized void stop() {
        // Cleanup runs on every call, even when the agent is already stopped. So run's own stop
        // followed by its final stop releases resources without a second state change.
        cleanup();
        if (getState().equals(AgentState.STOPPED) || getState().equals(AgentState.FAILED)) {
            return;
        }
        changeState(AgentState.STOPPED, "STOPPED");
    }

    private void cleanup() {
        // Only a temporary S3 download is deleted; a local file is the media itself and is kept.
        if (storage instanceof S3Storage && file != null) {
            file.delete();
        }
        if (stream2 != null) {
            try {
                stream2.close();
            } catch (IOException e) {
                // A failure to close is only logged.
                LOG.warn("Failed to close vod input stream " + config.url);
            }
        }
    }
}
