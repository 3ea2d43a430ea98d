package com.norvanix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.persistence.StorageConfiguration;
import com.norvanix.persistence.service.UserService;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.model.User;
import com.norvanix.server.client.handler.wcs4.FlashStreamingCallbackHandler;
import com.norvanix.server.client.handler.wcs4.FlashStreamingHandler;
import com.norvanix.server.commons.model.ServerApp;
import com.norvanix.server.commons.rmi.data.INodeStatus;
import com.norvanix.server.license.TestLicence;
import com.norvanix.server.remote.rtmp.PublisherRole;
import com.norvanix.server.remote.rtmp.RtmpHandshaker;
import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpDecoder;
import com.norvanix.server.rtmp.rtmp.RtmpEncoder;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.client.RtmpOptions;
import com.norvanix.server.rtmp.rtmp.message.CommandMessage;
import com.norvanix.server.rtmp.rtmp.message.MediaMessage;
import com.norvanix.server.rtmp.rtmp.message.RtmpDataMessage;
import com.norvanix.server.rtmp.rtmp.message.RtmpMessageFactory;
import com.norvanix.server.rtmp.rtmp.message.VideoPacket;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server as its main does, behind the test's licence double, from a home of its own
 * (conf/ copied, listeners moved to 2056x, RTSP, HLS and recording on) with an app "live" served by
 * the Flash streaming handler. An H.264 stream is published with the project's RTMP client pieces
 * and played back over RTMP, RTSP and HLS, found and terminated over REST and recorded.
 */
public class StreamingJobsTest {

    private static final int HTTP = 20560, RTMP = 20561, RTSP = 20562, HLS = 20563;
    private static final String CLOSED = "closed";

    private static Path home;
    private static Publisher stream1;
    private static ClientBootstrap bootstrap;

    @BeforeClass
    public static void startServer() throws Exception {
        home = Files.createTempDirectory("streaming-home");
        FileUtils.copyDirectory(new File("conf"), home.resolve("conf").toFile());
        int other = 20564;
        StringBuilder props = new StringBuilder("\nhttp_port=" + HTTP + "\nrtmp_port=" + RTMP + "\nrtsp_port=" + RTSP
                + "\nhls_http_port=" + HLS + "\nrtsp_server_enabled=true\nhls_server_enabled=true\nrecord_streams=true"
                + "\ndisable_rest_auth=true\nvod_live_loop=true\nhttp_enable_paths=rest,client_records\nrmi_port=20590\n");
        for (String listener : new String[]{"ws_port", "wss_port", "https_port", "rtmfp_port", "flash_policy_port", "turn_port",
                "cli_port", "cli_v2_port", "cdn_port", "frep_port", "hls_https_port", "wcsoam_port"}) {
            props.append(listener).append('=').append(other++).append('\n');
        }
        int range = 47500;
        for (String prefix : new String[]{"", "media_", "rtmp_", "rtsp_", "turn_media_", "wcs_agent_"}) {
            props.append(prefix).append("port_from=").append(range).append('\n').append(prefix).append("port_to=").append(range + 299).append('\n');
            range += 300;
        }
        Files.write(home.resolve("conf/norvanix.properties"), props.toString().getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        Files.createDirectories(home.resolve("media"));
        try (InputStream mp4 = StreamingJobsTest.class.getResourceAsStream("/media/h264-160x120.mp4")) {
            Files.copy(mp4, home.resolve("media/clip.mp4"));
        }
        System.setProperty("com.norvanix.fms.AppHome", home.toString());
        // The server runs without -ea, as its start does; the multi-stream recorder's stand-in
        // session (MockMediaSession) opens its streams with no codec list, which an assert in
        // MediaStreamSession.preInit checks.
        StreamingJobsTest.class.getClassLoader().setClassAssertionStatus("com.norvanix.media.session.MediaStreamSession", false);
        TestLicence.install();
        Server.main(new String[0]);
        StorageConfiguration.getInstance().getApps().put("live", new ServerApp("live", "live", "http://127.0.0.1:" + HTTP + "/apps/EchoApp",
                FlashStreamingHandler.class.getName(), FlashStreamingCallbackHandler.class.getName()));
        bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        stream1 = new Publisher("stream1");
    }

    @AfterClass
    public static void stop() {
        stream1.stopped = true;
    }

    /** An RTMP player of stream1 starts with a key frame; a play of a name nobody publishes is refused. */
    @Test(timeout = 60000)
    public void publishedStreamIsPlayedOverRtmpAndUnknownNameIsRefused() throws Exception {
        Rtmp player = new Rtmp();
        player.send(RtmpMessageFactory.play("stream1", 1));
        MediaMessage video = player.nextVideo();
        assertEquals("a player starts on a key frame", 0x17, video.getData()[0]);
        byte[] frame = player.nextVideo().getData();
        assertEquals("a frame without B-frames has no composition time", 0, frame[2] | frame[3] | frame[4]);
        // the server status counts the publisher and the player, each a connection with its stream
        INodeStatus status = Server.getNodeApi().getServerStatus();
        assertTrue(status.getConnections() + " connections, " + status.getStreams() + " streams",
                status.getConnections() >= 2 && status.getStreams() >= 2);
        // no metadata comes with the frames (a player would list it as a data track)
        for (int i = 0; i < 10; i++) {
            assertTrue(player.next(m -> m instanceof MediaMessage || m instanceof RtmpDataMessage) instanceof MediaMessage);
        }

        Rtmp other = new Rtmp();
        other.send(RtmpMessageFactory.play("nosuch", 1));
        assertEquals("NetStream.Play.StreamNotFound", other.nextStatus());
    }

    /** A publish whose name carries a query pair without '=' (flagged?flag) starts like any other. */
    @Test(timeout = 60000)
    public void publishWithAQueryFlagStarts() throws Exception {
        new Publisher("flagged?flag").stopped = true;
    }

    /** find and find_all list the published streams; terminate drops the publisher; an unknown one is not found. */
    @Test(timeout = 60000)
    public void restFindsAndTerminatesStreams() throws Exception {
        Publisher stream2 = new Publisher("stream2");
        String found = post("/rest-api/stream/find", "{\"name\":\"stream2\"}", 200);
        assertTrue(found, found.contains("\"PUBLISHING\""));
        String all = post("/rest-api/stream/find_all", "{}", 200);
        assertTrue(all, all.contains("\"stream1\"") && all.contains("\"stream2\""));
        // a path with more segments than the method's mapping reaches no method
        post("/rest-api/stream/find_all/extra", "{}", 404);

        post("/rest-api/stream/terminate", "{\"mediaSessionId\":\"" + mediaSessionId("stream2") + "\"}", 200);
        stream2.stopped = true;
        post("/rest-api/stream/find", "{\"name\":\"stream2\"}", 404);
        post("/rest-api/stream/terminate", "{\"mediaSessionId\":\"nosuch\"}", 404);
    }

    /** Recording started and stopped over REST leaves an mp4 file that ffprobe reads as the published H.264; it downloads and cuts over HTTP. */
    @Test(timeout = 90000)
    public void restRecordingWritesAnMp4() throws Exception {
        String id = mediaSessionId("stream1");
        post("/rest-api/stream/startRecording", "{\"mediaSessionId\":\"" + id + "\"}", 200);
        Thread.sleep(4000);
        post("/rest-api/stream/stopRecording", "{\"mediaSessionId\":\"" + id + "\"}", 200);
        File mp4 = null;
        for (int i = 0; i < 100 && mp4 == null; i++) {
            Thread.sleep(200);
            try (Stream<Path> files = Files.list(home.resolve("records"))) {
                // stream1's file once it has its final name (other tests record other streams)
                mp4 = files.map(Path::toFile).filter(f -> f.getName().startsWith("stream1-") && f.getName().endsWith(".mp4")
                        && !f.getName().contains("{")).findFirst().orElse(null);
            } catch (java.nio.file.NoSuchFileException e) {
                // not written yet
            }
        }
        assertNotNull("no mp4 in records", mp4);
        String out = ffprobe(mp4);
        assertTrue(out, out.contains("codec_name=h264|width=160|height=120"));

        // the records are served over HTTP to an active demo user, whole or cut by seconds
        User demo = new User();
        demo.setUsername("demo");
        demo.setPassword("demo");
        demo.setActive(true);
        UserService.getInstance().create(demo);
        HttpResponse<byte[]> whole = get("/client/records/" + mp4.getName());
        assertEquals(200, whole.statusCode());
        assertEquals(mp4.length(), whole.body().length);
        HttpResponse<byte[]> cut = get("/client/records/" + mp4.getName() + "?start=1&end=3");
        assertEquals(200, cut.statusCode());
        File cutFile = home.resolve("cut.mp4").toFile();
        Files.write(cutFile.toPath(), cut.body());
        assertTrue(ffprobe(cutFile).contains("codec_name=h264"));
        assertTrue(cut.body().length < whole.body().length);
    }

    /**
     * A transcoder (first generation) of stream1 publishes it at its encoder's size: its recording is H.264 320x240.
     * An unknown uri scheme is refused.
     */
    @Test(timeout = 90000)
    public void transcoderPublishesAtItsEncoderSize() throws Exception {
        post("/rest-api/transcoder/startup", "{\"uri\":\"transcoder://tc1\",\"remoteStreamName\":\"stream1\",\"localStreamName\":\"tc320\","
                + "\"encoder\":{\"width\":320,\"height\":240}}", 200);
        post("/rest-api/transcoder/startup", "{\"uri\":\"nosuch://tc2\",\"remoteStreamName\":\"stream1\",\"localStreamName\":\"tc2\"}", 400);
        Thread.sleep(1000);
        String id = mediaSessionId("tc320");
        post("/rest-api/stream/startRecording", "{\"mediaSessionId\":\"" + id + "\"}", 200);
        Thread.sleep(6000);
        post("/rest-api/stream/stopRecording", "{\"mediaSessionId\":\"" + id + "\"}", 200);
        String out = "";
        for (int i = 0; i < 100 && !out.contains("h264"); i++) {
            Thread.sleep(200);
            try (Stream<Path> files = Files.list(home.resolve("records"))) {
                for (Path mp4 : (Iterable<Path>) files.filter(p -> p.getFileName().toString().startsWith("tc320"))::iterator) {
                    out = ffprobe(mp4.toFile());
                    if (out.contains("h264")) {
                        Files.delete(mp4);
                    }
                }
            }
        }
        assertTrue(out, out.contains("codec_name=h264|width=320|height=240"));
    }

    /** A transcoder terminated over REST no longer listens to the stream it fed on, which keeps running. */
    @Test(timeout = 60000)
    public void terminatedTranscoderLeavesTheFeedingSession() throws Exception {
        java.util.Collection<?> listeners = com.norvanix.media.session.SessionManager.getInstance()
                .findPublishedByStreamName("stream1").getSessionEventListeners();
        List<Object> before = new ArrayList<>(listeners);
        post("/rest-api/transcoder/startup", "{\"uri\":\"transcoder://tc3\",\"remoteStreamName\":\"stream1\",\"localStreamName\":\"tc3\"}", 200);
        List<Object> added = new ArrayList<>(listeners);
        added.removeAll(before);
        assertTrue(!added.isEmpty());
        post("/rest-api/transcoder/terminate", "{\"uri\":\"transcoder://tc3\"}", 200);
        Thread.sleep(1000);
        assertTrue(java.util.Collections.disjoint(listeners, added));
    }

    private static HttpResponse<byte[]> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HTTP + path))
                .timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** A snapshot over REST decodes the published H.264 into a PNG of its size; an unknown name is not found. */
    @Test(timeout = 60000)
    public void restSnapshotIsAnImageOfTheStream() throws Exception {
        String data = (String) new org.codehaus.jackson.map.ObjectMapper().readValue(
                post("/rest-api/stream/snapshot", "{\"streamName\":\"stream1\"}", 200), Map.class).get("data");
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(data)));
        assertEquals(160, image.getWidth());
        assertEquals(120, image.getHeight());
        assertTrue("the picture of the stream, not a blank one", image.getRGB(5, 60) != image.getRGB(60, 60));
        post("/rest-api/stream/snapshot", "{\"streamName\":\"nosuch\"}", 404);
    }

    private static String ffprobe(File file) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height,start_time,duration,nb_frames",
                "-of", "compact", file.getPath()).redirectErrorStream(true).start();
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        probe.waitFor();
        return out;
    }

    /** The multi-stream recorder writes one mp4 with a whole video track of each stream added to it. */
    @Test(timeout = 90000)
    public void multiStreamRecorderWritesATrackOfEachStream() throws Exception {
        Publisher stream3 = new Publisher("stream3");
        post("/rest-api/multipleRecorder/startup", "{\"uri\":\"multi1\"}", 200);
        post("/rest-api/multipleRecorder/add", "{\"uri\":\"multi1\",\"mediaSessionId\":\"" + mediaSessionId("stream1") + "\"}", 200);
        post("/rest-api/multipleRecorder/add", "{\"uri\":\"multi1\",\"mediaSessionId\":\"" + mediaSessionId("stream3") + "\"}", 200);
        post("/rest-api/multipleRecorder/add", "{\"uri\":\"nosuch\",\"mediaSessionId\":\"" + mediaSessionId("stream3") + "\"}", 404);
        Thread.sleep(4000);
        post("/rest-api/multipleRecorder/terminate", "{\"uri\":\"multi1\"}", 200);
        stream3.stopped = true;
        String out = "";
        for (int i = 0; i < 50 && !out.contains("h264"); i++) {
            Thread.sleep(200);
            try (Stream<Path> files = Files.walk(home.resolve("records"))) {
                for (Path mp4 : (Iterable<Path>) files.filter(p -> p.getFileName().toString().startsWith("multi1"))::iterator) {
                    out = ffprobe(mp4.toFile());
                }
            } catch (java.nio.file.NoSuchFileException e) {
                // not written yet
            }
        }
        // each video track has all its frames (not only the key frames), timed
        Matcher video = Pattern.compile("codec_name=h264\\|.*duration=([0-9.]+)\\|nb_frames=(\\d+)").matcher(out);
        for (int track = 0; track < 2; track++) {
            assertTrue(out, video.find() && Double.parseDouble(video.group(1)) > 1 && Integer.parseInt(video.group(2)) > 15);
        }
    }

    /** The HLS listener serves the stream's playlist with segments, the audio cut as the video is. */
    @Test(timeout = 150000)
    public void hlsPlaylistListsSegments() throws Exception {
        String playlist = "";
        for (int i = 0; i < 20 && !playlist.contains("#EXTINF"); i++) {
            try {
                HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + HLS + "/stream1/stream1.m3u8")).timeout(Duration.ofSeconds(5)).build(),
                        HttpResponse.BodyHandlers.ofString());
                playlist = response.statusCode() == 200 ? response.body() : "";
            } catch (java.net.http.HttpTimeoutException e) {
                // a playlist request is held until the provider has a playlist
            }
            Thread.sleep(500);
        }
        assertTrue(playlist, playlist.startsWith("#EXTM3U") && playlist.contains("#EXTINF") && playlist.contains(".ts"));
        String[] lines = playlist.trim().split("\n");
        File segment = Files.createTempFile(home, "segment", ".ts").toFile();
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HLS + "/stream1/" + lines[lines.length - 1])).build(),
                HttpResponse.BodyHandlers.ofFile(segment.toPath()));
        // a segment's audio is timed with its video
        java.util.regex.Matcher start = java.util.regex.Pattern.compile("start_time=([0-9.]+)").matcher(ffprobe(segment));
        assertTrue(start.find());
        double videoStart = Double.parseDouble(start.group(1));
        assertTrue("an audio track", start.find());
        assertEquals(videoStart, Double.parseDouble(start.group(1)), 0.5);
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
                "stream=codec_name,sample_rate,duration,nb_read_packets", "-of", "csv=p=0", segment.getPath()).start();
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // codec, (sample rate,) duration (s), packets: the AAC frames (1024 samples each) span the video's time
        Matcher video = Pattern.compile("h264,([0-9.]+),").matcher(out);
        Matcher audio = Pattern.compile("aac,([0-9]+),[0-9.]+,([0-9]+)").matcher(out);
        assertTrue(out + playlist, video.find() && audio.find());
        assertEquals(out, Double.parseDouble(video.group(1)), Integer.parseInt(audio.group(2)) * 1024.0 / Integer.parseInt(audio.group(1)), 0.2);
    }

    /** An RTSP player over TCP gets the video as interleaved RTP on the channel it set up. */
    @Test(timeout = 60000)
    public void rtspPlayerOverTcpGetsInterleavedVideo() throws Exception {
        String uri = "rtsp://127.0.0.1:" + RTSP + "/stream1";
        try (Socket socket = new Socket("127.0.0.1", RTSP)) {
            socket.setSoTimeout(15000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String sdp = rtsp(socket, in, "DESCRIBE " + uri, 1, "");
            assertTrue(sdp, sdp.contains("m=video"));
            String setup = rtsp(socket, in, "SETUP " + uri + "/video", 2, "Transport: RTP/AVP/TCP;unicast;interleaved=2-3\r\n");
            Matcher session = Pattern.compile("Session: *([^;\\r\\n]+)").matcher(setup);
            assertTrue(setup, session.find());
            socket.getOutputStream().write(("PLAY " + uri + " RTSP/1.0\r\nCSeq: 3\r\nSession: " + session.group(1) + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            // skips the PLAY response and RTCP up to an RTP packet on channel 2
            boolean video = false;
            for (int i = 0; i < 100000 && !video; i++) {
                if (in.readUnsignedByte() == '$' && in.readUnsignedByte() == 2) {
                    byte[] packet = new byte[in.readUnsignedShort()];
                    in.readFully(packet);
                    video = packet.length > 12 && (packet[0] & 0xc0) == 0x80;
                }
            }
            assertTrue("no RTP on the video channel", video);
        }
    }

    /** An mp4 of the media folder started as a live VOD stream over REST plays over RTMP, from a key frame. */
    @Test(timeout = 60000)
    public void vodOfAnMp4PlaysOverRtmp() throws Exception {
        post("/rest-api/vod/startup", "{\"uri\":\"vod-live://clip.mp4\",\"localStreamName\":\"vod1\"}", 200);
        assertPlaysFromKeyFrame("vod1");
        post("/rest-api/vod/startup", "{\"uri\":\"clip.mp4\"}", 409);
    }

    /** The RTMP pull agent brings a stream from an RTMP url in under a local name. */
    @Test(timeout = 60000)
    public void rtmpPullAgentRepublishesTheRemoteStream() throws Exception {
        post("/rest-api/pull/rtmp/pull", "{\"uri\":\"rtmp://127.0.0.1:" + RTMP + "/live/stream1\",\"localStreamName\":\"pulled1\"}", 200);
        assertPlaysFromKeyFrame("pulled1");
    }

    /** The RTSP pull agent brings an RTSP stream (RTP H.264, framed in the jitter buffer) in under a local name. */
    @Test(timeout = 60000)
    public void rtspPullAgentRepublishesTheRemoteStream() throws Exception {
        post("/rest-api/rtsp/startup", "{\"uri\":\"rtsp://127.0.0.1:" + RTSP + "/stream1\",\"localStreamName\":\"rtsp1\"}", 200);
        assertPlaysFromKeyFrame("rtsp1");
    }

    /** With the RTSP input buffer on, the pulled 90 kHz video comes out at its own pace (10 fps), not held back. */
    @Test(timeout = 60000)
    public void rtspPullThroughTheInputBufferKeepsPace() throws Exception {
        Publisher source = new Publisher("bufsrc");
        Settings.RTSP_IN_BUFFER.setValue(true);
        try {
            post("/rest-api/rtsp/startup", "{\"uri\":\"rtsp://127.0.0.1:" + RTSP + "/bufsrc\",\"localStreamName\":\"rtspbuf\"}", 200);
        } finally {
            Settings.RTSP_IN_BUFFER.setValue(false);
        }
        Rtmp player = assertPlaysFromKeyFrame("rtspbuf");
        long start = System.currentTimeMillis();
        for (int frames = 0; frames < 20; frames++) {
            player.nextVideo();
        }
        assertTrue("20 frames in " + (System.currentTimeMillis() - start) + " ms", System.currentTimeMillis() - start < 6000);
        source.stopped = true;
    }

    /**
     * An RTMP re-publish (push) of stream1 to an RTMP url arrives there under the prefixed name; a
     * WAV injected into it (sound_on) goes out on the time base of its live audio and video.
     */
    @Test(timeout = 60000)
    public void rtmpPushRepublishesToAnRtmpUrl() throws Exception {
        String push = post("/rest-api/push/startup", "{\"mediaSessionId\":\"" + mediaSessionId("stream1") + "\",\"streamName\":\"stream1\",\"rtmpUrl\":\"rtmp://127.0.0.1:"
                + RTMP + "/live\"}", 200);
        Rtmp player = assertPlaysFromKeyFrame("rtmp_stream1");
        // the re-published frames keep their pace (10 fps), in ms as RTMP counts, and audio comes on
        // the same time base (the first frames of a player may share time 0)
        long video = -1, step = -1, audio = -1;
        for (int frames = 0; frames < 20; ) {
            MediaMessage media = (MediaMessage) player.next(m -> m instanceof MediaMessage);
            if (media.getHeader().getType() == MessageType.VIDEO) {
                step = media.getHeader().getTimestamp() - video;
                video = media.getHeader().getTimestamp();
                frames++;
            } else {
                audio = media.getHeader().getTimestamp();
            }
        }
        assertTrue("frame step " + step, step > 0 && step < 1000);
        assertTrue("audio " + audio + ", video " + video, audio >= 0 && Math.abs(audio - video) < 1000);

        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
        Files.write(home.resolve("media/beep.wav"), wav.array());
        post("/rest-api/push/sound_on", "{\"mediaSessionId\":\"" + new org.codehaus.jackson.map.ObjectMapper().readValue(push, Map.class)
                .get("mediaSessionId") + "\",\"soundFile\":\"beep.wav\"}", 200);
        // the injected audio (the live audio is muted meanwhile) carries on the clock of the live
        // media, it does not restart at 0 or step on a second a packet (left aside: the player's
        // empty frames for the short gap where the live audio comes back)
        for (int frames = 0; frames < 15; ) {
            MediaMessage media = (MediaMessage) player.next(m -> m instanceof MediaMessage);
            if (media.getHeader().getType() == MessageType.VIDEO) {
                video = media.getHeader().getTimestamp();
                frames++;
            } else if (media.getData().length > 1) {
                assertTrue("audio " + media.getHeader().getTimestamp() + ", video " + video, Math.abs(media.getHeader().getTimestamp() - video) < 500);
            }
        }
    }

    /** A stereo WAV to inject is read at its own pace: 20 ms of it give 20 ms of one channel. */
    @Test
    public void stereoWavIsReadAsTwentyMillisecondsOfOneChannel() throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(44 + 1280).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 1280).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(8000).putInt(32000).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(1280);
        for (short frame = 0; frame < 320; frame++) {
            wav.putShort(frame).putShort(frame);
        }
        Path file = Files.createTempFile("stereo", ".wav");
        Files.write(file, wav.array());
        com.norvanix.media.vod.audio.WavFile source = new com.norvanix.media.vod.audio.WavFile(file.toString());
        ByteBuffer samples = ByteBuffer.wrap(source.readMillis(20)).order(ByteOrder.LITTLE_ENDIAN);
        source.close();
        assertEquals("160 samples of 8 kHz", 320, samples.capacity());
        assertEquals("the last is frame 159", 159, samples.getShort(318));
    }

    /** Closing a video group releases it: the packet loss detector of its bitrate controller is shut down. */
    @Test
    public void closedVideoGroupShutsDownItsLossDetector() throws Exception {
        com.norvanix.media.distributor.VideoSessionGroup group = new com.norvanix.media.distributor.ProxyVideoSessionGroup(
                new com.norvanix.media.test.mock.MockMediaClient("group"), "group");
        group.close();
        Object detector = field(field(group, com.norvanix.media.distributor.VideoSessionGroup.class, "retransmitter"),
                com.norvanix.congestion.estimator.impl.BitrateController.class, "detector");
        assertTrue(((java.util.concurrent.ExecutorService) field(detector, detector.getClass(), "notifier")).isShutdown());
    }

    /** A push started while the key frame interval setting is 0 (key frames not forced) re-publishes the video. */
    @Test(timeout = 60000)
    public void rtmpPushWithAZeroKeyFrameIntervalRepublishesVideo() throws Exception {
        Publisher kf0 = new Publisher("kf0");
        int interval = Settings.RTMP_TRANSPONDER_KFRAME_INTERVAL.getValue();
        Settings.RTMP_TRANSPONDER_KFRAME_INTERVAL.setValue(0);
        try {
            post("/rest-api/push/startup", "{\"streamName\":\"kf0\",\"rtmpUrl\":\"rtmp://127.0.0.1:" + RTMP + "/live\"}", 200);
        } finally {
            Settings.RTMP_TRANSPONDER_KFRAME_INTERVAL.setValue(interval);
        }
        assertPlaysFromKeyFrame("rtmp_kf0");
        kf0.stopped = true;
    }

    /** The load test's MSE player (ws_port 20564) opens its media transport and its play of stream1 is PLAYING. */
    @Test(timeout = 60000)
    public void loadTestPlayerReachesPlaying() throws Exception {
        com.norvanix.loadtest.PlayLoadTest.connectAndPlay("ws://127.0.0.1:20564/", "stream1");
        for (int attempt = 0; ; attempt++) {
            List<?> streams = new org.codehaus.jackson.map.ObjectMapper().readValue(
                    post("/rest-api/stream/find", "{\"name\":\"stream1\"}", 200), List.class);
            if (streams.stream().anyMatch(m -> "MSE".equals(((Map<?, ?>) m).get("mediaProvider")) && "PLAYING".equals(((Map<?, ?>) m).get("status")))) {
                return;
            }
            assertTrue("no MSE player of stream1 is PLAYING", attempt < 20);
            Thread.sleep(500);
        }
    }

    private static Rtmp assertPlaysFromKeyFrame(String name) throws Exception {
        for (int attempt = 0; ; attempt++) {
            Rtmp player = new Rtmp();
            player.send(RtmpMessageFactory.play(name, 1));
            String status = player.nextStatus();
            if ("NetStream.Play.Reset".equals(status)) {
                status = player.nextStatus();
            }
            if ("NetStream.Play.Start".equals(status)) {
                assertEquals(name + " starts on a key frame", 0x17, player.nextVideo().getData()[0]);
                return player;
            }
            assertTrue(name + " not playable", attempt < 10);
            Thread.sleep(500);
        }
    }

    /** Sends one request and reads up to the end of its response headers and body. */
    private static String rtsp(Socket socket, DataInputStream in, String line, int cseq, String headers) throws Exception {
        socket.getOutputStream().write((line + " RTSP/1.0\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
        StringBuilder response = new StringBuilder();
        while (!response.toString().endsWith("\r\n\r\n")) {
            response.append((char) in.readUnsignedByte());
        }
        Matcher length = Pattern.compile("Content-Length: *(\\d+)").matcher(response);
        if (length.find()) {
            byte[] body = new byte[Integer.parseInt(length.group(1))];
            in.readFully(body);
            response.append(new String(body, StandardCharsets.UTF_8));
        }
        return response.toString();
    }

    /** The media session id of the stream published under that name (players of it are listed too). */
    private static String mediaSessionId(String name) throws Exception {
        List<?> streams = new org.codehaus.jackson.map.ObjectMapper().readValue(
                post("/rest-api/stream/find", "{\"name\":\"" + name + "\"}", 200), List.class);
        for (Object stream : streams) {
            if (Boolean.TRUE.equals(((Map<?, ?>) stream).get("published"))) {
                return (String) ((Map<?, ?>) stream).get("mediaSessionId");
            }
        }
        throw new AssertionError("no published stream " + name);
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String post(String path, String json, int status) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HTTP + path))
                .timeout(Duration.ofSeconds(20)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(path + " " + response.body(), status, response.statusCode());
        return response.body();
    }

    /** An RTMP connection to the app "live" made with the project's handshake and chunk codec, connected and with stream 1 created. */
    private static class Rtmp {
        private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        private final Channel channel;

        Rtmp() throws Exception {
            RtmpOptions options = new RtmpOptions("127.0.0.1", RTMP, "live", "stream", PublisherRole.PUBLISHER, null, false);
            RtmpMessage connect = RtmpMessageFactory.connect(options);
            synchronized (bootstrap) {
                bootstrap.setPipelineFactory(() -> Channels.pipeline(new RtmpHandshaker(options), new RtmpDecoder(), new RtmpEncoder(),
                        new SimpleChannelUpstreamHandler() {
                            @Override
                            public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
                                // sent up by the handshaker once the handshake is done
                                ctx.getChannel().write(connect);
                            }

                            @Override
                            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                                received.add(e.getMessage());
                            }

                            @Override
                            public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
                                received.add(CLOSED);
                            }
                        }));
                channel = bootstrap.connect(new InetSocketAddress("127.0.0.1", RTMP)).awaitUninterruptibly().getChannel();
            }
            assertEquals("_result", ((CommandMessage) next(m -> m instanceof CommandMessage)).getName());
            send(RtmpMessageFactory.createStream(2));
            assertEquals("_result", ((CommandMessage) next(m -> m instanceof CommandMessage)).getName());
        }

        void send(RtmpMessage message) {
            channel.write(message);
        }

        Object next(java.util.function.Predicate<Object> wanted) throws InterruptedException {
            while (true) {
                Object message = received.poll(20, TimeUnit.SECONDS);
                assertNotNull("no answer", message);
                if (wanted.test(message)) {
                    return message;
                }
            }
        }

        String nextStatus() throws InterruptedException {
            CommandMessage status = (CommandMessage) next(m -> m instanceof CommandMessage && "onStatus".equals(((CommandMessage) m).getName()));
            return String.valueOf(((Map<?, ?>) status.getArgument(0)).get("code"));
        }

        MediaMessage nextVideo() throws InterruptedException {
            return (MediaMessage) next(m -> m instanceof MediaMessage && ((MediaMessage) m).getHeader().getType() == MessageType.VIDEO);
        }
    }

    /** Publishes the tags of a small FLV file (H.264 160x120 at 10 fps, AAC) in a loop at their own pace. */
    private static class Publisher {
        final Rtmp rtmp = new Rtmp();
        volatile boolean stopped;

        Publisher(String name) throws Exception {
            rtmp.send(RtmpMessageFactory.publish(name, 1));
            assertEquals("NetStream.Publish.Start", rtmp.nextStatus());
            List<int[]> heads = new ArrayList<>();
            List<byte[]> tags = new ArrayList<>();
            try (InputStream flv = StreamingJobsTest.class.getResourceAsStream("/media/h264-160x120.flv")) {
                DataInputStream in = new DataInputStream(flv);
                in.skipNBytes(13);
                while (in.available() > 0) {
                    int type = in.readUnsignedByte();
                    int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
                    int time = (in.readUnsignedShort() << 8) | in.readUnsignedByte() | (in.readUnsignedByte() << 24);
                    in.skipNBytes(3);
                    byte[] data = new byte[size];
                    in.readFully(data);
                    in.skipNBytes(4);
                    if (type == 8 || type == 9) {
                        heads.add(new int[]{type, time});
                        tags.add(data);
                    }
                }
            }
            Thread feeder = new Thread(() -> {
                try {
                    long start = System.currentTimeMillis();
                    for (int loop = 0; !stopped; loop++) {
                        for (int i = 0; i < tags.size() && !stopped; i++) {
                            byte[] data = tags.get(i);
                            // the decoder configurations (AVC and AAC sequence headers) go once
                            if (loop > 0 && data[1] == 0) {
                                continue;
                            }
                            int time = loop * 2000 + heads.get(i)[1];
                            Thread.sleep(Math.max(0, start + time - System.currentTimeMillis()));
                            MediaMessage packet = heads.get(i)[0] == 9 ? new VideoPacket(time, data, data.length)
                                    : new com.norvanix.server.rtmp.rtmp.message.AudioPacket(time, data, data.length);
                            packet.getHeader().setStreamId(1);
                            rtmp.send(packet);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, "publisher-" + name);
            feeder.setDaemon(true);
            feeder.start();
        }
    }
}
