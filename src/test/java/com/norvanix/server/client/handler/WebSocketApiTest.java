package com.norvanix.server.client.handler;

import static org.junit.Assert.assertEquals;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.handler.WsTestSupport.Client;
import com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WebSocket client API as WCS4Handler serves it: two clients of the chat app exchange
 * data through the app's hooks; publish and play are answered with the handler's own statuses; the
 * room calls reach every member. The server runs as Server.main starts it, behind the test licence.
 */
public class WebSocketApiTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WsTestSupport.startServer(20360, 44800);
        // Only chatApp gets the WCS4 handlers and these hooks. The other tests use defaultApp.
        WsTestSupport.addApp("chatApp", "ChatApp", WCS4Handler.class.getName(), WCS4CallbackHandler.class.getName(),
                "connect", "ConnectionStatusEvent", "OnDataEvent");
    }

    private static Client connect(boolean secure, String appKey, String login) throws Exception {
        // The appKey and login are pasted in unescaped, so they must hold no quotes or
        // backslashes.
        return new Client(secure, "{\"appKey\":\"" + appKey + "\",\"mediaProviders\":[\"WebRTC\"],\"login\":\"" + login + "\"}");
    }

    /** sendData of one client reaches the other through the chat app; the sender gets ACCEPTED; an answer comes back. */
    @Test
    public void dataGoesFromOneClientToAnother() throws Exception {
        Client alice = connect(false, "chatApp", "alice");
        // One secure and one plain connection, so the data has to cross between the two kinds.
        Client bob = connect(true, "chatApp", "bob");
        alice.send("sendData", "{\"operationId\":\"op1\",\"payload\":{\"to\":\"bob\",\"body\":\"hello bob\"}}");
        JsonNode status = alice.expect("DataStatusEvent");
        assertEquals("op1", status.path("operationId").getTextValue());
        assertEquals("ACCEPTED", status.path("status").getTextValue());
        JsonNode data = bob.expect("OnDataEvent");
        assertEquals("alice", data.path("payload").path("from").getTextValue());
        assertEquals("hello bob", data.path("payload").path("body").getTextValue());
        // an answer at once is hooked over a new connection, not over the one the server closed
        bob.send("sendData", "{\"operationId\":\"op2\",\"payload\":{\"to\":\"alice\",\"body\":\"hello alice\"}}");
        assertEquals("hello alice", alice.expect("OnDataEvent").path("payload").path("body").getTextValue());
        alice.close();
        bob.close();
    }

    private static String stream(String id, String name, boolean published) throws Exception {
        // The SDP goes through Jackson, which escapes the quotes and line breaks in the offer.
        return "{\"mediaSessionId\":\"" + id + "\",\"name\":\"" + name + "\",\"published\":" + published
                + ",\"hasVideo\":true,\"hasAudio\":false,\"mediaProvider\":\"WebRTC\",\"status\":\"PUBLISHING\",\"sdp\":"
                + WsTestSupport.JSON.writeValueAsString(WsTestSupport.OFFER) + "}";
    }

    /**
     * A publish is answered with the server's SDP; a second publish under the same name and a play
     * of an unknown stream are refused with the handler's statuses; unpublish ends the first.
     */
    @Test
    public void publishAndPlayStatuses() throws Exception {
        Client alice = connect(false, "defaultApp", "alice");
        Client bob = connect(false, "defaultApp", "bob");
        alice.send("publishStream", stream("p1", "stream1", true));
        JsonNode answer = alice.expect("setRemoteSDP");
        assertEquals("p1", answer.getTextValue());

        // Still under the name stream1, because p1 has not been unpublished yet, which is what
        // triggers the refusal.
        bob.send("publishStream", stream("p2", "stream1", true));
        JsonNode refused = bob.expect("notifyStreamStatusEvent");
        assertEquals("FAILED", refused.path("status").getTextValue());
        assertEquals("Stream name is already in use", refused.path("info").getTextValue());

        bob.send("playStream", stream("v1", "nosuchstream", false));
        JsonNode unknown = bob.expect("notifyStreamStatusEvent");
        assertEquals("FAILED", unknown.path("status").getTextValue());
        assertEquals("Session does not exist", unknown.path("info").getTextValue());

        alice.send("unPublishStream", stream("p1", "stream1", true));
        JsonNode stopped;
        // Other status events for p1 may arrive before the final one. Stopping on FAILED as well
        // lets the assertion below report a failure instead of reading on.
        do {
            stopped = alice.expect("notifyStreamStatusEvent");
        } while (!"UNPUBLISHED".equals(stopped.path("status").getTextValue()) && !"FAILED".equals(stopped.path("status").getTextValue()));
        assertEquals("UNPUBLISHED", stopped.path("status").getTextValue());
        alice.close();
        bob.close();
    }

    /** With an SDP bitrate limit set, a publish whose H.264 has no fmtp line is still answered. */
    @Test
    public void publishWithBitrateLimitAndNoH264FmtpIsAnswered() throws Exception {
        Settings.WEBRTC_SDP_MAX_BITRATE_BPS.setValue(2500000L);
        try {
            Client alice = connect(false, "defaultApp", "alice");
            // The offer's line endings are already JSON-escaped here, so the match uses a literal
            // backslash-r backslash-n. If OFFER lacks this exact line, nothing is removed and the
            // test no longer covers the missing fmtp case.
            alice.send("publishStream", stream("p3", "stream3", true).replace(
                    "a=fmtp:99 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42001f\\r\\n", ""));
            assertEquals("p3", alice.expect("setRemoteSDP").getTextValue());
            alice.close();
        } finally {
            // The setting is shared by the whole server and outlives this test, so it is reset to
            // 0 even when an assertion fails.
            Settings.WEBRTC_SDP_MAX_BITRATE_BPS.setValue(0L);
        }
    }

    /** subscribeRoom tells each member of the other; sendRoomData reaches every member with the sender. */
    @Test
    public void roomMembersSeeEachOtherAndTheData() throws Exception {
        Client alice = connect(false, "defaultApp", "alice");
        Client bob = connect(false, "defaultApp", "bob");
        alice.send("subscribeRoom", "{\"name\":\"room1\"}");
        // Alice is the only member, yet she still receives her own data, so the sender counts as a
        // member.
        alice.send("sendRoomData", "{\"name\":\"room1\",\"data\":{\"text\":\"first\"}}");
        assertEquals("SENT_DATA", alice.expect("notifyRoomStatusEvent").path("status").getTextValue());
        bob.send("subscribeRoom", "{\"name\":\"room1\"}");
        // Each side is told of the other: Alice learns Bob joined, and Bob is told Alice is
        // already there.
        JsonNode joined = alice.expect("notifyRoomStatusEvent");
        assertEquals("JOINED", joined.path("status").getTextValue());
        assertEquals("bob", joined.path("owner").path("login").getTextValue());
        assertEquals("alice", bob.expect("notifyRoomStatusEvent").path("owner").path("login").getTextValue());
        bob.send("sendRoomData", "{\"name\":\"room1\",\"data\":{\"text\":\"hi room\"}}");
        JsonNode sent = alice.expect("notifyRoomStatusEvent");
        assertEquals("SENT_DATA", sent.path("status").getTextValue());
        assertEquals("hi room", sent.path("data").path("text").getTextValue());
        assertEquals("bob", sent.path("owner").path("login").getTextValue());
        bob.close();
        // Closing a member's connection is reported to the rest of the room.
        assertEquals("DISCONNECTED", alice.expect("notifyRoomStatusEvent").path("status").getTextValue());
        alice.close();
    }

    /** A call without a callee is refused with a fail that names its status event, as the hook returned it. */
    @Test
    public void callWithoutCalleeFailsWithItsEvent() throws Exception {
        Client alice = connect(false, "defaultApp", "alice");
        // An empty callee is reported as CALLEE_NAME_IS_NULL, so an empty name counts the same as
        // a missing one.
        alice.send("call", "{\"callId\":\"c1\",\"callee\":\"\",\"msrp\":false}");
        JsonNode fail = alice.expect("fail");
        assertEquals("CALLEE_NAME_IS_NULL", fail.path("status").getTextValue());
        assertEquals("ErrorStatusEvent", fail.path("apiMethod").getTextValue());
        alice.close();
    }
}
