package com.norvanix.sfu.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.server.client.handler.WsTestSupport;
import com.norvanix.server.client.handler.WsTestSupport.Client;
import com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SFU rooms of 002's SfuInvoker (job 20), reached as the server creates it: the handler of an app
 * that WebSocket clients connect to. Each offer gets the server's answer; a second participant is
 * announced to the first, and its leaving too.
 */
public class SfuRoomTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WsTestSupport.startServer(20380, 44600);
        WsTestSupport.addApp("sfuApp", "EchoApp", SfuInvoker.class.getName(), WCS4CallbackHandler.class.getName());
    }

    private static Client join(String nickName) throws Exception {
        Client client = new Client(false, "{\"appKey\":\"sfuApp\",\"mediaProviders\":[\"WebRTC\"],\"custom\":"
                + "{\"roomName\":\"room1\",\"pin\":\"1234\",\"nickName\":\"" + nickName + "\"}}");
        client.send("handleOffer", WsTestSupport.JSON.writeValueAsString(WsTestSupport.OFFER));
        JsonNode answer = client.expect("setRemoteSdp");
        assertEquals("answer", answer.path("second").getTextValue());
        assertTrue(answer.path("first").getTextValue(), answer.path("first").getTextValue().contains("a=fingerprint:"));
        return client;
    }

    @Test
    public void secondParticipantJoinsAndLeaves() throws Exception {
        Client alice = join("alice");
        Client bob = join("bob");
        JsonNode joined = alice.expect("sfuCallback");
        assertEquals("JOINED", joined.path("type").getTextValue());
        assertEquals("bob", joined.path("participantName").getTextValue());
        bob.close();
        JsonNode left;
        do {
            left = alice.expect("sfuCallback");
        } while (!"LEFT".equals(left.path("type").getTextValue()));
        assertEquals("bob", left.path("participantName").getTextValue());
        alice.close();
    }
}
