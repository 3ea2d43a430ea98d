/*
 * Tests the REST logger controller on a live direct publisher. Before each test, every client that
 * owns a stream is disconnected and awaited. A test then sets or clears that client's logger level
 * by session id and reads it back from WCSClients. It ends with an unknown session id that must
 * raise NotFoundException.
 */
package com.norvanix.restapi.test;

import com.norvanix.directpublish.test.DirectPublisher;
import com.norvanix.directpublish.test.WaitHelper;
import com.norvanix.media.session.SessionManager;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestLoggerController;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.Server;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class StreamLoggingTest {

    private RestLoggerController loggerController = new RestLoggerController();
    private String streamName = "streamName";
    private String notFoundMessage = "Client not found by sessionId";
    private String unknownSessionId = "12345";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[]{});
    }

    @Before
    public void disconnectAllClients() throws InterruptedException {
        Collection<Stream> streams = SessionManager.getInstance().getStreams();

        for (Stream stream : streams) {
            WCSClient client = WCSClients.getInstance().findByClientId(stream.getSessionId());
            if (client != null) {
                client.getClient().disconnect(1000, "Normal disconnect");
                // Waits up to 6000 ms per client so no old client survives into the test; the
                // result is ignored.
                WaitHelper.waitForClientGone(stream.getSessionId(), 6000);
            }
        }
    }

    @Test
    public void testEnableLogging() throws InterruptedException {
        DirectPublisher publisher = new DirectPublisher(streamName);
        publisher.waitForStatus(6000);
        
        String clientId = publisher.getClientId();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sessionId", clientId);
        params.put("logLevel", "DEBUG");
        // The level is given as a string and read back through the client's logger level toString,
        // so DEBUG must round-trip unchanged.
        loggerController.enableLogging(params);

        Assert.assertEquals("DEBUG", WCSClients.getInstance().findByClientId(clientId).getLoggerLevel().toString());

        // Swaps in unknownSessionId, which the test treats as matching no client, so the
        // controller must report Client not found by sessionId.
        params.put("sessionId", unknownSessionId);
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        loggerController.enableLogging(params);
    }

    @Test
    public void testDisableLogging() throws InterruptedException {
        DirectPublisher publisher = new DirectPublisher(streamName);
        publisher.waitForStatus(6000);

        String clientId = publisher.getClientId();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sessionId", clientId);
        // No logLevel is passed; disabling is expected to leave the level at OFF.
        loggerController.disableLogging(params);

        Assert.assertEquals("OFF", WCSClients.getInstance().findByClientId(clientId).getLoggerLevel().toString());
        
        // Same unknown-id check as in testEnableLogging, made through enableLogging with the
        // reused map.
        params.put("sessionId", unknownSessionId);
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        loggerController.enableLogging(params);

    }
}
