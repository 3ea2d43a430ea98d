/*
 * Tests the REST connection controller, using direct publishers as the connections. Before each
 * test, every client that owns a stream is disconnected. Tests then create publishers, query or
 * terminate them through the controller, wait for the clients to go, and end with a call that must
 * raise NotFoundException with the NOT FOUND message.
 */
package com.norvanix.restapi.test;

import com.norvanix.directpublish.test.DirectPublisher;
import com.norvanix.directpublish.test.WaitHelper;
import com.norvanix.media.session.SessionManager;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestConnectionController;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class ConnectionRestTest {

    private RestConnectionController connectionController = new RestConnectionController();
    private String notFoundMessage = "NOT FOUND";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    /**
     * Disconnects the owner of each stream but does not wait for it to go, so a test may start
     * while earlier clients are still closing.
     */
    @Before
    public void disconnectAllClients() {
        Collection<Stream> streams = SessionManager.getInstance().getStreams();

        for (Stream stream : streams) {
            // Streams whose session id matches no client are skipped.
            WCSClient client = WCSClients.getInstance().findByClientId(stream.getSessionId());
            if (client != null) {
                client.getClient().disconnect(1000, "Normal disconnect");
            }
        }
    }

    @Test
    public void testTerminateConnection() throws InterruptedException {
        DirectPublisher publisher = new DirectPublisher("test_1");
        publisher.waitForStatus(6000);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sessionId", publisher.getClientId());
        connectionController.terminate(params);

        // Polls up to 6000 ms for the client to disappear and fails if it is still present.
        Assert.assertTrue(WaitHelper.waitForClientGone(publisher.getClientId(), 6000));
        
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        // 12345 is used as an unknown session id, so the controller must report NOT FOUND.
        params.put("sessionId", "12345");
        connectionController.terminate(params);
    }

    @Test
    public void testFindAllConnections() throws InterruptedException {
        DirectPublisher publisher = new DirectPublisher("test_1");

        publisher.waitForStatus(6000);

        DirectPublisher publisher2 = new DirectPublisher("test_2");
        publisher2.waitForStatus(6000);

        // Two connections are expected, one per publisher, which relies on the @Before step having
        // left no other client.
        Assert.assertEquals(2, connectionController.findAll().size());

        publisher.closeConnection();
        publisher2.closeConnection();
        // The boolean results are ignored here; the final findAll only passes if both clients are
        // gone by then.
        WaitHelper.waitForClientGone(publisher.getClientId(), 6000);
        WaitHelper.waitForClientGone(publisher2.getClientId(), 6000);

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        connectionController.findAll();
    }

    @Test
    public void testFindConnection() throws InterruptedException {
        DirectPublisher publisher = new DirectPublisher("test_1");

        publisher.waitForStatus(6000);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sessionId", publisher.getClientId());

        List<Connection> connectionList = connectionController.find(params);

        Assert.assertEquals(1, connectionList.size());
        // The connection's session id equals the publisher's client id, which is the key find is
        // given.
        Assert.assertEquals(publisher.getClientId(), connectionList.get(0).getSessionId());

        publisher.closeConnection();
        WaitHelper.waitForClientGone(publisher.getClientId(), 6000);

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        connectionController.find(params);
    }

}
