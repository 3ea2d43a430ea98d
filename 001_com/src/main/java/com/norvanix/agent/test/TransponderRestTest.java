/*
 * Drives the REST transponder controller against a server started once per class. Tests start
 * transponders either directly through TransponderManager via startTransponder, which first
 * publishes a source stream and takes its session id, or through the controller's startup call.
 * They then find, terminate, mute or inject sound through the controller and check the effect on
 * the MediaTransponder or its session. Publishers and directly started transponders are collected
 * in two lists that tearDown walks after every test. Error cases pass a missing field or a fixed
 * session id and expect NotFoundException or ConflictException with a given message.
 */
package com.norvanix.agent.test;

import com.norvanix.agent.support.util.ConditionWaiter;
import com.norvanix.agent.support.util.StreamPublisher;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.transponder.MediaTransponder;
import com.norvanix.media.transponder.TransponderManager;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestTransponderController;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Transponder;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.commons.rmi.operations.exception.SoundFileNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.TransponderConflictException;
import com.norvanix.server.commons.rmi.operations.exception.TransponderNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class TransponderRestTest {

    private List<StreamPublisher> streamHelpers = new ArrayList<StreamPublisher>();
    private List<MediaTransponder> transponders = new ArrayList<MediaTransponder>();

    private RestTransponderController restController = new RestTransponderController();

    private String streamName = "testStream";
    /**
     * No trailing slash here; the conflict message checked in testStartup inserts the "/" between
     * URL and stream name itself.
     */
    private String rtmpUrl = "rtmp://127.0.0.1:1935";

    /**
     * The not-found text differs per call: findAll says "Not found any transponder" and soundOn
     * "Call not found", so those tests spell out their own messages.
     */
    private String notFoundMessage = "Not found transponder";
    /**
     * A missing mediaSessionId is reported as ConflictException with this text, not as
     * NotFoundException.
     */
    private String requiredFieldMessage = "Field mediaSessionId is required";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[0]);
    }

    /**
     * Runs after every test, including one that also calls it directly; each transponder is
     * removed from the manager before it is stopped, then the publishers are stopped. It only
     * reaches what startTransponder recorded, so a transponder started through the REST startup
     * call must be cleaned up by its test.
     */
    @After
    public void tearDown() {
        for(MediaTransponder t : transponders) {
            TransponderManager.getInstance().removeTransponder(t.getMediaSession().getId());
            t.stop(null);
        }
        for(StreamPublisher i : streamHelpers) {
            i.stop();
        }
    }

    @Test
    public void testStartup() throws InterruptedException {

        StreamPublisher i = new StreamPublisher(streamName);
        i.publish(6000);
        streamHelpers.add(i);
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("streamName", streamName);
        params.put("rtmpUrl", rtmpUrl);

        // The REST startup creates a transponder whose output stream is named with the configured
        // RTMP transponder prefix before streamName, and the wait asserts that stream appears.
        Transponder transponder = restController.startup(params);
        Assert.assertTrue(ConditionWaiter.waitForStream(Settings.RTMP_TRANSPONDER_STREAM_NAME_PREFIX.getValue() + streamName, 6000));

        //Test that transponder exists
        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(rtmpUrl + "/"+ Settings.RTMP_TRANSPONDER_STREAM_NAME_PREFIX.getValue() + streamName + " is already used with other call");
        try {
            restController.startup(params);
        } finally {
            TransponderManager.getInstance().removeTransponder(transponder.getMediaSessionId()).stop(null);
            i.stop();
        }

    }

    @Test
    public void testFind() throws InterruptedException, UrlConflictException, TransponderNotFoundException, TransponderConflictException, SoundFileNotFoundException {
        startDefaultTransponder();
        Map<String, Object> params = new HashMap<String, Object>();
        // The lookup uses the transponder's output name, prefix plus streamName, not the source
        // stream name; replacing it with fakeName leaves no match.
        params.put("streamName", Settings.RTMP_TRANSPONDER_STREAM_NAME_PREFIX.getValue() + streamName);
        params.put("rtmpUrl", rtmpUrl);

        List<Transponder> result = restController.find(params);
        Assert.assertEquals(1,  result.size());
        Assert.assertEquals(result.get(0).getMediaSessionId(), transponders.get(0).getMediaSession().getId());

        params.put("streamName", "fakeName");
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        restController.find(params);
    }

    @Test
    public void testFindAllMultiple() throws InterruptedException, UrlConflictException, TransponderNotFoundException, TransponderConflictException, SoundFileNotFoundException {
        // Starts testStream_0 and testStream_1, each with its own publisher and transponder, so
        // findAll must return two.
        for(int i = 0; i < 2; i++) {
            startTransponder(streamName + "_" + i);
        }
        Assert.assertEquals(2, restController.findAll().size());
        // The explicit tearDown removes both transponders so findAll has none left; the lists are
        // not cleared, so @After walks them again.
        tearDown();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage("Not found any transponder");
        restController.findAll();
    }

    @Test
    public void testTerminate() throws InterruptedException, UrlConflictException, TransponderNotFoundException, TransponderConflictException, SoundFileNotFoundException {
        startDefaultTransponder();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mediaSessionId", transponders.get(0).getMediaSession().getId());

        restController.terminate(params);
        // Waits on the session id stored in the transponder's startup config, which
        // startTransponder took from the published source session.
        Assert.assertTrue(ConditionWaiter.waitForSessionClosed(transponders.get(0).getStartup().getMediaSessionId(), 6000));

        // Only an "id" key remains, so mediaSessionId is absent and terminate must raise the
        // required-field ConflictException.
        params.clear();
        params.put("id", "12345");
        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(requiredFieldMessage);
        restController.terminate(params);
    }

    @Test
    public void testTerminateNotFound() {
        Map<String, Object> params = nonExistentSessionParams();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        restController.terminate(params);
    }

    @Test
    public void testMute() throws InterruptedException, UrlConflictException, TransponderNotFoundException, TransponderConflictException, SoundFileNotFoundException {
        startDefaultTransponder();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mediaSessionId", transponders.get(0).getMediaSession().getId());

        restController.mute(params);
        Assert.assertTrue(transponders.get(0).isMuted());
        restController.unmute(params);
        Assert.assertFalse(transponders.get(0).isMuted());
    }

    @Test
    public void testMuteMissingId() {
        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(requiredFieldMessage);
        restController.mute(nonExistentIdParams());
    }

    @Test
    public void testUnmuteMissingId() {
        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(requiredFieldMessage);
        restController.unmute(nonExistentIdParams());
    }

    @Test
    public void testMuteNotFound() {
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        restController.mute(nonExistentSessionParams());
    }

    @Test
    public void testUnmuteNotFound() {
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        restController.unmute(nonExistentSessionParams());
    }

    @Test
    public void testSoundOn() throws InterruptedException, UrlConflictException, TransponderNotFoundException, TransponderConflictException, SoundFileNotFoundException, IOException {
        startDefaultTransponder();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mediaSessionId", transponders.get(0).getMediaSession().getId());
        params.put("soundFile", "test.wav");
        // loop is passed as the string "true", not a boolean.
        params.put("loop", "true");

        // soundOn must find test.wav for this to pass; it sets the injection flag on the
        // transponder's media session and soundOff clears it.
        restController.soundOn(params);
        Assert.assertTrue(transponders.get(0).getMediaSession().isSoundInjecting());
        restController.soundOff(params);
        Assert.assertFalse(transponders.get(0).getMediaSession().isSoundInjecting());

        params.put("soundFile", "fake.wav");
        // The missing file is checked with try/catch instead of the rule so the assertion after it
        // runs; any exception other than NotFoundException still fails the test.
        boolean exceptionThrown = false;

        try {
            restController.soundOn(params);
        } catch (NotFoundException e) {
            exceptionThrown = true;
        }
        Assert.assertTrue(exceptionThrown);
    }

    @Test
    public void testSoundOnNotFound() {
        Map<String, Object> params = nonExistentSessionParams();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage("Call not found");
        restController.soundOn(params);
    }

    @Test
    public void testSoundOffNotFound() {
        Map<String, Object> params = nonExistentSessionParams();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        restController.soundOff(params);
    }

    /**
     * The publisher is added to streamHelpers before the transponder starts, so tearDown stops it
     * even if start throws; the transponder is listed only once start returns. The session id
     * comes from findPublishedByStreamName, which must find the stream just published.
     */
    public void startTransponder(String streamName) throws InterruptedException, UrlConflictException, TransponderNotFoundException, TransponderConflictException, SoundFileNotFoundException {
        StreamPublisher i = new StreamPublisher(streamName);
        i.publish(6000);
        streamHelpers.add(i);

        // Start transponder
        TransponderStartup config = new TransponderStartup();

        config.setMediaSessionId(SessionManager.getInstance().findPublishedByStreamName(streamName).getId());
        config.setRtmpUrl(rtmpUrl);
        config.setStreamName(streamName);

        MediaTransponder transponder = TransponderManager.getInstance().start(config);
        transponders.add(transponder);
    }

    public void startDefaultTransponder() throws InterruptedException, UrlConflictException, TransponderNotFoundException, TransponderConflictException, SoundFileNotFoundException {
        startTransponder(streamName);
    }

    /**
     * "123456" is a fixed id that the tests treat as naming no session, so lookups by it must fail
     * with not-found.
     */
    private Map<String, Object> nonExistentSessionParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mediaSessionId", "123456");
        return params;
    }

    /**
     * Carries the id under "id" rather than "mediaSessionId", so the required field is missing and
     * mute and unmute must raise ConflictException.
     */
    private Map<String, Object> nonExistentIdParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", "123456");
        return params;
    }

}
