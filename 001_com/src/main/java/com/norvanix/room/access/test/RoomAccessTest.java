/*
 * Tests room joining, PIN checks and the events RoomManager sends to participants, all through the
 * shared RoomManager.getInstance() object. Each test starts from createRoom, joins stub sessions
 * into ROOM1, then checks either the participant count or a flag set by a stub MediaEndpoint. The
 * event tests join Bob first with an endpoint that records one event type, then join John with a
 * silent endpoint and act on John, so only Bob's callback can set the flag.
 */
package com.norvanix.room.access.test;

import com.norvanix.sfu.session.MediaEndpoint;
import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.RoomManager;
import com.norvanix.sfu.room.event.EvictedEvent;
import com.norvanix.sfu.room.event.JoinedEvent;
import com.norvanix.sfu.room.event.LeftEvent;
import com.norvanix.sfu.room.exception.RestrictedAccessException;
import com.norvanix.sfu.transport.MessageListener;
import com.norvanix.testsuite.ice.StubPeerConnection;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Ignore
public class RoomAccessTest {

    /**
     * Lets rejectWrongPin declare the exception type and message it expects; JUnit builds a new
     * instance per test, so the rule starts as none each time and other tests still fail on any
     * RestrictedAccessException.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    private static final String ROOM_ID = "ROOM1";
    private static final String PIN = "1234";
    private static final String BOB = "Bob";
    private static final String JOHN = "John";
    private static final String WRONG_PIN_MESSAGE = "Wrong pin";

    /**
     * Runs before every test so ROOM1 exists before any join; join, leave and evict all name the
     * room by ROOM_ID.
     */
    @Before
    public void createRoom() {
        RoomManager.getInstance().createRoom(ROOM_ID);
    }

    @Test
    public void joinRoomWithNullPin() throws RestrictedAccessException {
        final SfuSession peerConnection = new StubPeerConnection();
        // A null PIN is accepted on the freshly created room, and this one join is expected to
        // leave exactly one participant.
        RoomManager.getInstance().join(peerConnection, ROOM_ID, null);
        assertEquals(1, RoomManager.getInstance().getParticipants().size());
    }

    @Test
    public void joinRoomWithPin() throws RestrictedAccessException {
        final SfuSession peerConnection = new StubPeerConnection();
        RoomManager.getInstance().join(peerConnection, ROOM_ID, PIN);
        assertEquals(1, RoomManager.getInstance().getParticipants().size());
    }

    @Test
    public void rejectWrongPin() throws RestrictedAccessException {
        final SfuSession bobPeerConnection = new StubPeerConnection();
        // Bob joins with PIN first; the test then expects a null PIN from John to be refused, so
        // the room is expected to require the PIN given at the first join.
        RoomManager.getInstance().join(bobPeerConnection, ROOM_ID, PIN);
        assertEquals(1, RoomManager.getInstance().getParticipants().size());
        final SfuSession johnPeerConnection = new StubPeerConnection();
        // Both expectations must be set before the failing join, because the rule only checks the
        // exception that leaves the test method; the message has to contain WRONG_PIN_MESSAGE.
        expectedException.expect(RestrictedAccessException.class);
        expectedException.expectMessage(WRONG_PIN_MESSAGE);
        RoomManager.getInstance().join(johnPeerConnection, ROOM_ID, null);
        assertEquals(1, RoomManager.getInstance().getParticipants().size());
    }

    @Test
    public void joinedEventSentToFirstUser() throws RestrictedAccessException {
        // AtomicBoolean gives the anonymous endpoint a final holder whose value it can change; a
        // plain boolean local could not be assigned from inside the anonymous class.
        AtomicBoolean joinEventReceived = new AtomicBoolean(false);
        final MediaEndpoint bobEndpoint = new MediaEndpoint() {
            @Override
            public void send(final Object message) {
                if (message instanceof JoinedEvent) {
                    joinEventReceived.set(true);
                }
            }

            @Override
            public void setListener(final MessageListener listener) {

            }
        };
        final SfuSession bobPeerConnection = new StubPeerConnection(bobEndpoint, BOB);
        RoomManager.getInstance().join(bobPeerConnection, ROOM_ID, PIN);
        final MediaEndpoint johnEndpoint = new MediaEndpoint() {
            @Override
            public void send(final Object message) {

            }

            @Override
            public void setListener(final MessageListener listener) {

            }
        };
        final SfuSession johnPeerConnection = new StubPeerConnection(johnEndpoint, JOHN);
        RoomManager.getInstance().join(johnPeerConnection, ROOM_ID, PIN);
        // The flag is read right after John's join with no waiting, so the test passes only if
        // Bob's endpoint got the JoinedEvent before join returned.
        assertTrue(joinEventReceived.get());

    }

    @Test
    public void leftEventSentWhenUserLeaves() throws RestrictedAccessException {

        AtomicBoolean leftEventReceived = new AtomicBoolean(false);
        final MediaEndpoint bobEndpoint = new MediaEndpoint() {
            @Override
            public void send(final Object message) {
                if (message instanceof LeftEvent) {
                    leftEventReceived.set(true);
                }
            }

            @Override
            public void setListener(final MessageListener listener) {

            }
        };

        final SfuSession bobPeerConnection = new StubPeerConnection(bobEndpoint, BOB);
        RoomManager.getInstance().join(bobPeerConnection, ROOM_ID, PIN);
        final MediaEndpoint johnEndpoint = new MediaEndpoint() {
            @Override
            public void send(final Object message) {

            }

            @Override
            public void setListener(final MessageListener listener) {

            }
        };
        final SfuSession johnPeerConnection = new StubPeerConnection(johnEndpoint, JOHN);
        RoomManager.getInstance().join(johnPeerConnection, ROOM_ID, PIN);

        // Only John leaves; Bob stays in the room, and his endpoint is the one expected to see the
        // LeftEvent.
        RoomManager.getInstance().leave(johnPeerConnection, ROOM_ID);

        assertTrue(leftEventReceived.get());
    }

    @Test
    public void evictedEventSentOnEvict() throws RestrictedAccessException {
        AtomicBoolean evictEventReceived = new AtomicBoolean(false);
        final MediaEndpoint bobEndpoint = new MediaEndpoint() {
            @Override
            public void send(final Object message) {
                if (message instanceof EvictedEvent) {
                    evictEventReceived.set(true);
                }
            }

            @Override
            public void setListener(final MessageListener listener) {

            }
        };

        final SfuSession bobPeerConnection = new StubPeerConnection(bobEndpoint,  BOB);
        RoomManager.getInstance().join(bobPeerConnection, ROOM_ID, PIN);
        final MediaEndpoint johnEndpoint = new MediaEndpoint() {
            @Override
            public void send(final Object message) {

            }

            @Override
            public void setListener(final MessageListener listener) {

            }
        };

        final SfuSession johnPeerConnection = new StubPeerConnection(johnEndpoint, JOHN);
        RoomManager.getInstance().join(johnPeerConnection, ROOM_ID, PIN);

        // evict is given the name taken from John's session rather than the session itself; the
        // flag then checks that Bob, who stays, was sent the EvictedEvent.
        RoomManager.getInstance().evict(johnPeerConnection.getName(), ROOM_ID);

        assertTrue(evictEventReceived.get());
    }
}
