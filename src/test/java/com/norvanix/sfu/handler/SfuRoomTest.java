package com.norvanix.sfu.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.server.client.handler.WsTestSupport;
import com.norvanix.server.client.handler.WsTestSupport.Client;
import com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler;
import com.norvanix.sfu.sdp.SdpBuilder;
import com.norvanix.sfu.sdp.SdpConversions;
import com.norvanix.sfu.sdp.SdpParser;
import com.norvanix.sfu.session.MediaType;
import com.norvanix.sfu.stats.StatUtils;
import com.norvanix.sfu.stats.VideoCompositeTrackStats;
import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.track.TrackFactory;
import com.norvanix.sfu.transport.session.DefaultMediaTransport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SFU rooms, reached as the server creates their handlers: the handler class of an app
 * that WebSocket clients connect to. 002's SfuInvoker; 001's SFUHandler and SFUZClientHandler
 * (accounts from conf/zclient_users.yml, waiting room, roles).
 */
public class SfuRoomTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Path home = WsTestSupport.createHome(20380, 44600);
        Files.write(home.resolve("conf/zclient_users.yml"), ("users:\n  owner1:\n    id: owner1\n    nickName: Olga\n"
                + "    password: secret\n    permissions: [ROOM_CREATE, ROOM_JOIN, ROOM_UPDATE, USER_LIST]\n").getBytes());
        WsTestSupport.start();
        WsTestSupport.addApp("sfuApp", "EchoApp", SfuInvoker.class.getName(), WCS4CallbackHandler.class.getName());
        WsTestSupport.addApp("sfu1App", "EchoApp", SFUHandler.class.getName(), WCS4CallbackHandler.class.getName());
        WsTestSupport.addApp("zApp", "EchoApp", SFUZClientHandler.class.getName(), WCS4CallbackHandler.class.getName());
    }

    /** The test offer with its video sending three SSRCs in a SIM group, with no rids. */
    private static final String SIM_OFFER = WsTestSupport.OFFER.replace("a=ssrc:4201570201 cname:e3aea673\r\n",
            "a=ssrc-group:SIM 1111 2222 3333\r\na=ssrc:1111 cname:e3aea673\r\na=ssrc:2222 cname:e3aea673\r\na=ssrc:3333 cname:e3aea673\r\n");

    private static String offer() throws Exception {
        return WsTestSupport.JSON.writeValueAsString(WsTestSupport.OFFER);
    }

    private static Client join(String nickName) throws Exception {
        Client client = new Client(false, "{\"appKey\":\"sfuApp\",\"mediaProviders\":[\"WebRTC\"],\"custom\":"
                + "{\"roomName\":\"room1\",\"pin\":\"1234\",\"nickName\":\"" + nickName + "\"}}");
        client.send("handleOffer", offer());
        JsonNode answer = client.expect("setRemoteSdp");
        assertEquals("answer", answer.path("second").getTextValue());
        String sdp = answer.path("first").getTextValue();
        assertTrue(sdp, sdp.contains("a=fingerprint:"));
        // the codecs the server has of the offer's (H264 first, as the server ranks them), under the offer's numbers
        assertTrue(sdp, sdp.matches("(?s).*m=video \\d+ UDP/TLS/RTP/SAVPF 99 97\r\n.*"));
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

    private static JsonNode sfuEvent(Client client, String type) throws Exception {
        JsonNode event;
        do {
            event = client.expect("sfuCallback");
        } while (!type.equals(event.path("type").getTextValue()));
        return event;
    }

    /** 001's SFUHandler: a WebSocket client (ws:// address, no allowed domains set) joins and gets the answer. */
    @Test
    public void firstGenerationRoomAnswersTheJoin() throws Exception {
        Client carol = new Client(false, "{\"appKey\":\"sfu1App\",\"mediaProviders\":[\"WebRTC\"],\"custom\":"
                + "{\"roomName\":\"room2\",\"nickname\":\"carol\"}}");
        carol.send("joinRoom", "{\"name\":\"room2\",\"pin\":\"1\",\"sdp\":" + offer() + "}");
        JsonNode answer = sfuEvent(carol, "REMOTE_SDP").path("info");
        assertEquals("answer", answer.path("type").getTextValue());
        assertTrue(answer.path("sdp").getTextValue().contains("a=fingerprint:"));
        assertTrue(answer.path("sdp").getTextValue(), answer.path("sdp").getTextValue().matches("(?s).*m=video \\d+ \\S+ 99 97\r\n.*"));
        carol.close();
    }

    /**
     * SFUZClientHandler: a wrong password is refused; an account may create a room and owns it;
     * a guest may not create one, and its join waits in the owner's waiting list under its nickname.
     */
    @Test
    public void accountsWaitingRoomAndRoles() throws Exception {
        Client intruder = new Client(false, "{\"appKey\":\"zApp\",\"mediaProviders\":[\"WebRTC\"],\"custom\":"
                + "{\"username\":\"owner1\",\"nickname\":\"Olga\",\"password\":\"wrong\"}}", false);
        assertEquals("Wrong password", intruder.closed.get(20, TimeUnit.SECONDS));

        Client owner = new Client(false, "{\"appKey\":\"zApp\",\"mediaProviders\":[\"WebRTC\"],\"custom\":"
                + "{\"username\":\"owner1\",\"nickname\":\"Olga\",\"password\":\"secret\"}}");
        owner.send("createRoom", "{\"name\":\"zroom\",\"pin\":\"1\"}");
        assertTrue(sfuEvent(owner, "CREATED").path("info").getTextValue().startsWith("/zclient-invite/"));
        owner.send("joinRoom", "{\"name\":\"zroom\",\"pin\":\"1\",\"sdp\":" + offer() + "}");
        assertEquals("OWNER", sfuEvent(owner, "ROLE_ASSIGNED").path("role").getTextValue());

        Client guest = new Client(false, "{\"appKey\":\"zApp\",\"mediaProviders\":[\"WebRTC\"],\"custom\":{\"nickname\":\"Gus\"}}");
        guest.send("createRoom", "{\"name\":\"groom\",\"pin\":\"1\"}");
        assertEquals("ROOM_CREATE", sfuEvent(guest, "OPERATION_FAILED").path("operation").getTextValue());
        guest.send("joinRoom", "{\"name\":\"zroom\",\"pin\":\"1\",\"sdp\":" + offer() + "}");
        assertEquals("PARTICIPANT", sfuEvent(guest, "ROLE_ASSIGNED").path("role").getTextValue());
        JsonNode waiting = sfuEvent(owner, "SFU_WAITING_LIST").path("users").path(0);
        assertEquals("Gus", waiting.path("nickName").getTextValue());
        guest.close();
        owner.close();
    }

    /** A video section with three SSRCs and no rids keeps one layer per SSRC. */
    @Test
    public void simulcastBySsrcKeepsEveryLayer() {
        Track group = TrackFactory.createSimulcastTrack("v1", null, null, null, MediaType.VIDEO, "0",
                Collections.<String>emptyList(), Arrays.asList(1111L, 2222L, 3333L), new MediaStreamInfo(), null, null,
                SdpDirection.recvonly, null);
        assertEquals(3, group.getChildren().size());
        assertTrue(group.getChildIds().isEmpty());
        for (Track layer : group.getChildren()) {
            layer.setNegotiatedCodec(Codecs.create("", true, CodecMode.SFU).getVideoCodecs().get(0));
        }
        assertEquals(3, ((VideoCompositeTrackStats) StatUtils.videoTrackCompositeForVideoStats(group)).getTracks().size());
    }

    /**
     * 001's SFUHandler: an offer whose video sends three SSRCs in a SIM group, with no rids, is answered without rids,
     * and the answer's video sends under an SSRC of its own, not the offer's.
     */
    @Test
    public void firstGenerationRoomAnswersSimulcastBySsrc() throws Exception {
        Client dave = new Client(false, "{\"appKey\":\"sfu1App\",\"mediaProviders\":[\"WebRTC\"],\"custom\":"
                + "{\"roomName\":\"room3\",\"nickname\":\"dave\"}}");
        dave.send("joinRoom", "{\"name\":\"room3\",\"pin\":\"1\",\"sdp\":" + WsTestSupport.JSON.writeValueAsString(SIM_OFFER) + "}");
        JsonNode answer = sfuEvent(dave, "REMOTE_SDP").path("info");
        assertEquals("answer", answer.path("type").getTextValue());
        assertFalse(answer.path("sdp").getTextValue(), answer.path("sdp").getTextValue().contains("a=rid"));
        assertFalse(answer.path("sdp").getTextValue(), answer.path("sdp").getTextValue().contains("a=ssrc:1111 "));
        dave.close();
    }

    /**
     * 002's SfuInvoker: an offer whose video sends three SSRCs in a SIM group, with no rids, is answered without rids,
     * and the answer's video sends under an SSRC of its own, not the offer's.
     */
    @Test
    public void roomAnswersSimulcastBySsrc() throws Exception {
        Client erin = new Client(false, "{\"appKey\":\"sfuApp\",\"mediaProviders\":[\"WebRTC\"],\"custom\":"
                + "{\"roomName\":\"room4\",\"pin\":\"1234\",\"nickName\":\"erin\"}}");
        erin.send("handleOffer", WsTestSupport.JSON.writeValueAsString(SIM_OFFER));
        JsonNode answer = erin.expect("setRemoteSdp");
        assertEquals("answer", answer.path("second").getTextValue());
        assertFalse(answer.path("first").getTextValue(), answer.path("first").getTextValue().contains("a=rid"));
        assertFalse(answer.path("first").getTextValue(), answer.path("first").getTextValue().contains("a=ssrc:1111 "));
        erin.close();
    }

    /** 001's SFUHandler: a second joinRoom of a joined client is ignored; the client is not refused and disconnected. */
    @Test
    public void firstGenerationRoomIgnoresASecondJoin() throws Exception {
        Client frank = new Client(false, "{\"appKey\":\"sfu1App\",\"mediaProviders\":[\"WebRTC\"],\"custom\":"
                + "{\"roomName\":\"room5\",\"nickname\":\"frank\"}}");
        frank.send("joinRoom", "{\"name\":\"room5\",\"pin\":\"1\",\"sdp\":" + offer() + "}");
        assertEquals("answer", sfuEvent(frank, "REMOTE_SDP").path("info").path("type").getTextValue());
        frank.send("joinRoom", "{\"name\":\"room5\",\"pin\":\"1\",\"sdp\":" + offer() + "}");
        try {
            fail("closed: " + frank.closed.get(5, TimeUnit.SECONDS));
        } catch (TimeoutException stillOpen) {
            // not refused and disconnected
        }
        frank.close();
    }

    /** SFUZClientHandler: a second joinRoom of the owner is ignored; the owner stays and sees a guest wait. */
    @Test
    public void accountIgnoresASecondJoin() throws Exception {
        Client owner = new Client(false, "{\"appKey\":\"zApp\",\"mediaProviders\":[\"WebRTC\"],\"custom\":"
                + "{\"username\":\"owner1\",\"nickname\":\"Olga\",\"password\":\"secret\"}}");
        owner.send("createRoom", "{\"name\":\"zroom2\",\"pin\":\"1\"}");
        sfuEvent(owner, "CREATED");
        owner.send("joinRoom", "{\"name\":\"zroom2\",\"pin\":\"1\",\"sdp\":" + offer() + "}");
        assertEquals("OWNER", sfuEvent(owner, "ROLE_ASSIGNED").path("role").getTextValue());
        owner.send("joinRoom", "{\"name\":\"zroom2\",\"pin\":\"1\",\"sdp\":" + offer() + "}");
        Client guest = new Client(false, "{\"appKey\":\"zApp\",\"mediaProviders\":[\"WebRTC\"],\"custom\":{\"nickname\":\"Hal\"}}");
        guest.send("joinRoom", "{\"name\":\"zroom2\",\"pin\":\"1\",\"sdp\":" + offer() + "}");
        JsonNode waiting;
        do {
            waiting = sfuEvent(owner, "SFU_WAITING_LIST").path("users").path(0);
        } while (!"Hal".equals(waiting.path("nickName").getTextValue()));
        assertFalse(owner.closed.isDone());
        guest.close();
        owner.close();
    }

    /** An answer built straight from a parsed offer names a track of its own in its msid, and track settings apply to it. */
    @Test
    public void answerFromParsedOfferNamesItsTracks() throws Exception {
        SdpParser offer = new SdpParser(WsTestSupport.OFFER, Codecs.create("", true, CodecMode.SFU), "s1");
        offer.parse();
        DefaultMediaTransport transport = new DefaultMediaTransport("parsed1", new MockMediaClient("parsed1"), null, null);
        SdpBuilder.SessionInfo answer = SdpConversions.buildSessionInfoFromParsed(offer, transport, false, SdpBuilder.Direction.IN, null);
        String sdp = new SdpBuilder().buildSessionDescription(answer).toString();
        transport.close();
        assertFalse(sdp, sdp.contains(" null\r\n"));
        SdpConversions.applyTrackSettings(answer, TrackFactory.createTracks(offer));
    }
}
