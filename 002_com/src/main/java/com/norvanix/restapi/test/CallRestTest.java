/*
 * Exercises the REST call controller against an in-process server that a static setup starts once.
 * Before each test every softphone call is hung up, and one call with callId is started and
 * awaited. Tests then drive startup, find, terminate, DTMF and injection through the controller,
 * and inspect live calls gathered from every client's softphone. Each test ends by repeating a
 * call after the call is gone, or reusing its id, so the ExpectedException rule sees a not-found
 * or conflict error. Two theories feed each reserved separator into the SIP login or
 * authentication name and expect startup to be rejected.
 */
package com.norvanix.restapi.test;

import com.norvanix.directpublish.test.DirectPublisher;
import com.norvanix.directpublish.test.WaitHelper;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestCallController;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.Server;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.CallStartup;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.server.rest.RestClientKeepAlive;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCallImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.theories.DataPoints;
import org.junit.experimental.theories.Theories;
import org.junit.experimental.theories.Theory;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;

@RunWith(Theories.class)
public class CallRestTest {

    private RestCallController callController = new RestCallController();
    private String callId = "123456711";
    private String callee = "10018";
    private String streamName = "testStream";
    private String sipLogin = "10009";
    private String sipPassword = "Abcd_1111";
    private String sipDomain = "127.0.0.1";
    private Integer sipPort = 40000;
    private String appKey = "defaultApp";
    private String callIdUsedMessage = "Call-id is already used with other call";
    private String noCallsMessage = "NO CALLS FOUND";
    private String noSuchCallMessage = "NO SUCH CALL";
    private String notFoundMessage = "NOT FOUND";
    private String callNotFoundMessage = "Call not found";

    /**
     * ExpectedException accepts a matching exception from any statement after expect is set, so
     * tests set it just before their final call; that way an earlier failure is not mistaken for
     * the expected one.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    /**
     * Each of these eleven strings is appended in turn to the login or the authentication name by
     * the two theories below.
     */
    @DataPoints
    public static String[] separators() {
        return new String[]{" ", ";", "/", "?", ":", "@", "&", "=", "+", "$", ","};
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // Applied before Server.main runs, so the setting is in place before any client or call
        // exists.
        Settings.GENERATE_AV_FOR_UA.setValue("all");
        Server.main(new String[]{});
    }

    @Before
    public void setUp() throws UrlConflictException, SoftphoneCallException, InterruptedException {
        // Hanging up first leaves callId free, since a second startup with a used call id fails
        // with a conflict, as testStartup shows.
        hangupAllCalls();
        createCall();
        // get(0) needs the new call to be listed already when this runs; the wait then gives it up
        // to 6000 ms to become established.
        WaitHelper.waitForCallEstablished(listCalls().get(0), 6000);
    }

    @Test
    public void testStartup() throws SoftphoneCallException {
        // Drops the setUp call so the first startup below can reuse callId.
        hangupAllCalls();
        Map<String, Object> params = buildStartupParams(sipLogin, sipLogin);

        callController.startup(params);

        Assert.assertNotNull(findCallById(callId));

        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(callIdUsedMessage);

        // Same params and callId as the successful startup above, so this one must fail with
        // ConflictException.
        callController.startup(params);
    }

    @Test
    public void testFindAll() throws SoftphoneCallException {
        List<Call> calls = callController.findAll();
        // Exactly one call exists here, the one started in setUp.
        Assert.assertEquals(1, calls.size());
        Assert.assertEquals(callId, calls.get(0).getCallId());

        hangupAllCalls();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(noCallsMessage);
        callController.findAll();
    }

    @Test
    public void testFind() throws SoftphoneCallException {
        // Looks up by both callId and callee; after the hangup the same lookup must report no such
        // call.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("callId", callId);
        params.put("callee", callee);

        List<Call> calls = callController.find(params);
        Assert.assertEquals(1, calls.size());
        Assert.assertEquals(callId, calls.get(0).getCallId());

        hangupAllCalls();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(noSuchCallMessage);
        callController.find(params);
    }
    
    @Test
    public void testTerminate() {
    Map<String, Object> params = new HashMap<String, Object>();
        params.put("callId", callId);

        callController.terminate(params);

        // The assertion runs right after terminate returns, so it requires the call to be gone
        // from its softphone by then.
        Assert.assertTrue(listCalls().isEmpty());

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        callController.terminate(params);
    }
	
	@Test
    public void testSendDtmf() throws SoftphoneCallException {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("callId", callId);
        params.put("dtmf", "9");
        params.put("type", "RFC2833");

        // Only checks that sending RFC2833 DTMF digit 9 raises no exception; nothing about the
        // sent tone is asserted.
        callController.sendDTMF(params);

        hangupAllCalls();
        
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        callController.terminate(params);
    }
	
	@Test
    public void testInjectStream() throws InterruptedException, SoftphoneCallException {

        DirectPublisher publisher = new DirectPublisher(streamName);
        // Publishes streamName first and waits up to 6000 ms, so the call has a live stream to
        // inject.
        publisher.waitForStatus(6000);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("callId", callId);
        params.put("streamName", streamName);

        callController.injectStream(params);

        // The cast assumes the softphone creates SipCallImpl instances. Any other SipCall type would
        // give a ClassCastException.
        Assert.assertTrue(((SipCallImpl) listCalls().get(0)).getSipMediaSession().isStreamInjecting());

        hangupAllCalls();
        publisher.stopPublishing();

        //try to inject stream to stopped call
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(callNotFoundMessage);
        // The call has been hung up, so the controller is expected to report Call not found for
        // the same parameters.
        callController.injectStream(params);
    }
	
	@Test
    public void testInjectStreamNotFound() {

        // No publisher is started in this test, so the call from setUp exists while streamName is
        // not being published by it; only the exception type is checked.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("callId", callId);
        params.put("streamName", streamName);
        
        expectedException.expect(NotFoundException.class);
        callController.injectStream(params);
    }
	
	@Test
    public void testInjectSound() throws SoftphoneCallException {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("callId", callId);
        params.put("fileName", "test.wav");

        callController.injectSound(params);

        // Same SipCallImpl cast as in testInjectStream; here the media session must report sound
        // injection as active.
        Assert.assertTrue(((SipCallImpl) listCalls().get(0)).getSipMediaSession().isSoundInjecting());

        hangupAllCalls();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(callNotFoundMessage);
        callController.injectSound(params);
    }
	
	@Test
    public void testInjectSoundNotFound() {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("callId", callId);
        // The only difference from testInjectSound is this file name, with the setUp call still
        // live; only the exception type is checked.
        params.put("fileName", "fake.wav");
        
        expectedException.expect(NotFoundException.class);
        callController.injectSound(params);
    }


    @Theory
    public void checkReservedSymbolsInAuthName(String separator) throws SoftphoneCallException {
        // Hangs up the setUp call so a call-id conflict cannot be what makes startup fail.
        hangupAllCalls();
        // The separator goes only into the authentication name and the login stays plain; for
        // example "10009" with "@" gives "10009@".
        Map<String, Object> params = buildStartupParams(sipLogin, sipLogin + separator);

        expectedException.expectMessage("SIP login or authentication name contains reserved symbols");
        expectedException.expect(InternalErrorException.class);
        callController.startup(params);
    }

    @Theory
    public void checkReservedSymbolsInLogin(String separator) throws SoftphoneCallException {
        hangupAllCalls();
        // Here the login gets the separator and the authentication name stays plain, covering the
        // other field of the same check.
        Map<String, Object> params = buildStartupParams(sipLogin + separator, sipLogin);

        expectedException.expectMessage("SIP login or authentication name contains reserved symbols");
        expectedException.expect(InternalErrorException.class);
        callController.startup(params);
    }


    /**
     * Map form of the CallStartup built in createCall, with the booleans given as the strings true
     * and false and the port as an Integer. Both names are parameters so the theories can taint
     * one at a time.
     */
    private Map<String, Object> buildStartupParams(String sipLogin, String sipAuthenticationName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("callId", callId);
        params.put("callee", callee);
        params.put("hasAudio", "true");
        params.put("sipLogin", sipLogin);
        params.put("sipAuthenticationName", sipAuthenticationName);
        params.put("sipPassword", sipPassword);
        params.put("sipDomain", sipDomain);
        params.put("sipOutboundProxy", sipDomain);
        params.put("sipPort", sipPort);
        params.put("appKey", appKey);
        params.put("sipRegisterRequired", "false");
        return params;
    }

    /**
     * Linear scan over a fresh snapshot of all calls; returns null when no call has that id.
     */
    private SipCall findCallById(String callId) {
        for (SipCall c : listCalls()) {
            if (c.getId().equals(callId)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Iterates a copied list, so hangups that remove calls from softphone collections do not
     * disturb the loop.
     */
    private void hangupAllCalls() throws SoftphoneCallException {
        List<SipCall> allCalls = listCalls();
        for (SipCall call : allCalls) {
            call.hangup("Normal call clearing");
        }
    }

    /**
     * Builds a new list from every client that has a softphone; clients without one are skipped.
     */
    private List<SipCall> listCalls() {
        List<SipCall> allCalls = new ArrayList<SipCall>();
        for (WCSClient client : WCSClients.getInstance().list()) {
            if (client.getSoftphone() != null) {
                allCalls.addAll(client.getSoftphone().getCalls().getCalls());
            }
        }
        return allCalls;
    }

    /**
     * Starts the call through RestClientKeepAlive instead of the controller, with sipLogin also
     * used as authentication name and registration off, so setUp does not depend on the startup
     * endpoint under test.
     */
    private void createCall() throws UrlConflictException {
        CallStartup startup = new CallStartup();
        startup.setCallId(callId);
        startup.setCallee(callee);
        startup.setHasAudio(true);
        startup.setSipLogin(sipLogin);
        startup.setSipAuthenticationName(sipLogin);
        startup.setSipPassword(sipPassword);
        startup.setSipDomain(sipDomain);
        startup.setSipOutboundProxy(sipDomain);
        startup.setSipPort(sipPort);
        startup.setAppKey(appKey);
        startup.setSipRegisterRequired(false);
        RestClientKeepAlive.getInstance().startCall(startup);
    }
	
	
}
