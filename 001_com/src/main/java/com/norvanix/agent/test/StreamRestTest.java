/*
 * Checks the REST stream controller against live published streams on a server started once per
 * class. Each test publishes its own stream through startStream and queries or acts on it through
 * RestStreamController. It then removes the stream, by stopping the publisher or, in
 * testTerminate, by terminating the session through the controller. Finally it calls the
 * controller again with the ExpectedException rule armed, so the last call of every test must
 * throw NotFoundException with the expected message.
 */
package com.norvanix.agent.test;

import com.norvanix.agent.support.util.ConditionWaiter;
import com.norvanix.agent.support.util.StreamPublisher;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestStreamController;
import com.norvanix.rest.server.rest_v2.StreamObject;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.SnapshotData;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class StreamRestTest {

    private StreamPublisher stream;
    private String streamName = "test_stream";

    private RestStreamController restController = new RestStreamController();

    private final String notFoundMessage = "NOT FOUND";
    private final String publishNotFoundMessage = "Publish stream not found";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[0]);
    }

    @Test
    public void testFindAll() throws InterruptedException {
        startStream();
        // With one publisher running the list holds exactly that stream; once it is stopped,
        // findAll throws instead of returning an empty list.
        List<Stream> result = restController.findAll();
        Assert.assertEquals(1, result.size());
        Assert.assertEquals(streamName, result.get(0).getName());

        // Stop stream
        stream.stop();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        restController.findAll();
    }

    @Test
    public void testFind() throws InterruptedException {
        startStream();

        String name = stream.getName();
        String mediaSessionId = stream.getMediaSessionId();
        StreamStatus status = stream.getStatus();
        boolean isPublished = true;

        // The filter combines name, session id, current status and a published flag, all taken
        // from the running publisher, so it matches exactly that stream; after stop the same
        // filter matches nothing.
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("mediaSessionId", mediaSessionId);
        params.put("status", status);
        params.put("published", isPublished);

        List<StreamObject> result = restController.find(params);
        Assert.assertEquals(1, result.size());
        Assert.assertEquals(streamName, result.get(0).getName());

        // Stop stream
        stream.stop();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        restController.find(params);
    }

    @Test
    public void testTerminate() throws InterruptedException {
        startStream();

        String name = stream.getName();
        String mediaSessionId = stream.getMediaSessionId();
        StreamStatus status = stream.getStatus();
        boolean isPublished = true;

        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("mediaSessionId", mediaSessionId);
        params.put("status", status);
        params.put("published", isPublished);

        // Verify that stream is publishing
        Assert.assertEquals(StreamStatus.PUBLISHING, stream.getStatus());

        // The test waits through ConditionWaiter for the session to close, failing if the wait
        // returns false; only then is the repeated terminate expected to find nothing.
        restController.terminate(params);
        Assert.assertTrue(ConditionWaiter.waitForSessionClosed(stream.getMediaSessionId(), 6000));

        // Verify terminating of nonExistent session
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        restController.terminate(params);
    }

    @Test
    public void testRecording() throws InterruptedException {
        startStream();
        String mediaSessionId = stream.getMediaSessionId();

        Map<String, Object> params = new HashMap<>();
        params.put("mediaSessionId", mediaSessionId);

        // Recording is addressed by media session id alone; the FileRecorder is then fetched from
        // the session so both start and stop can be confirmed through ConditionWaiter before the
        // file is checked.
        restController.startRecording(params);

        MediaSession m = SessionManager.getInstance().getSession(mediaSessionId);
        FileRecorder fileRecorder = m.getFileRecorder();

        Assert.assertTrue(ConditionWaiter.waitForRecordingStarted(fileRecorder, 6000));

        // Gives the recorder time to receive media between start and stop, which the non-empty
        // file check below relies on.
        Thread.sleep(500);

        //Stop record
        restController.stopRecording(params);
        Assert.assertTrue(ConditionWaiter.waitForRecordingStopped(fileRecorder, 6000));

        String logName = m.getMediaClient().getMediaConfig().getClientConfig().getLogin();
        // The path is built from the session id and the client login, e.g. session abc with login
        // user gives ./records/stream-abc-user.mp4, relative to the working directory.
        File recordFile = new File( "./records/stream-" + stream.getMediaSessionId() + "-" + logName + ".mp4");
        Assert.assertTrue(recordFile.exists());
        Assert.assertTrue(recordFile.length() > 0);

        //Verify that recording sessionID does not exists
        stream.stop();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(publishNotFoundMessage);
        // Once the publisher is stopped the session id names no published stream, so
        // startRecording reports "Publish stream not found" rather than the generic message.
        restController.startRecording(params);
    }

    @Test
    public void testSnapshot() throws InterruptedException {
        startStream();
        String name = stream.getName();

        Map<String, Object> params = new HashMap<>();
        params.put("streamName", name);

        SnapshotData snapshot = restController.snapshot(params);
        // Base64.isBase64 also accepts an empty string, so the length check is what rules out an
        // empty snapshot.
        Assert.assertNotNull(snapshot.getData());
        Assert.assertTrue(snapshot.getData().length() > 0);
        Assert.assertTrue(Base64.isBase64(snapshot.getData()));

        Thread.sleep(500);

        // Stop stream
        stream.stop();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        restController.snapshot(params);
    }

    /**
     * Replaces the stream field, so each test acts on the publisher it started; the name is
     * "test_stream" in every test.
     */
    private void startStream() throws InterruptedException {
        stream = new StreamPublisher(streamName);
        stream.publish(6000);
    }
}
