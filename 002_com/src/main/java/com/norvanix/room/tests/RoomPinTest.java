/*
 * Exercises PIN-protected room joining through the shared RouteManager singleton: each test
 * attaches MediaSession objects to one room name and then checks the route count, a thrown
 * RtspException, or which message type a listener received. Because the singleton keeps its state
 * from one test to the next, setUp removes that room before each test. Listener checks set an
 * AtomicBoolean inside the callback and read it right after the attach, detach or update call, so
 * they expect delivery to finish before that call returns.
 */
package com.norvanix.room.tests;

import com.norvanix.routing.RouteManager;
import com.norvanix.rtsp.exception.RtspException;
import com.norvanix.rtsp.message.EvictedMessage;
import com.norvanix.rtsp.message.JoinedMessage;
import com.norvanix.rtsp.message.LeftMessage;
import com.norvanix.routing.session.Session;
import com.norvanix.ice.session.MediaSession;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class RoomPinTest {
    /**
     * Matched by expectMessage, which passes when the exception message contains this text.
     */
    private static final String WRONG_PIN = "Wrong pin";
    private static final String ROOM_NAME = "ROOM1";
    private static final String PIN = "1234";
    private static final String BOB_NAME = "Bob";
    private static final String JOHN_NAME = "John";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @Before
    public void setUp() {
        // Every test uses ROOM_NAME, so without this a room created by an earlier test, with its
        // PIN and members, would still exist and could change the route count or the PIN check.
        RouteManager.getInstance().removeRoute(ROOM_NAME);
    }

    @Test
    public void testJoinWithoutPin() throws RtspException {
        MediaSession session = new MediaSession();
        // A null PIN still lets the first attach create the room, which is the single route
        // counted below.
        RouteManager.getInstance().attachSession(session, ROOM_NAME, null);
        //Check room created and joined in
        assertEquals(1, RouteManager.getInstance().getAllRoutes().size());
    }

    @Test
    public void testJoinWithPin() throws RtspException {
        MediaSession session = new MediaSession();
        RouteManager.getInstance().attachSession(session, ROOM_NAME, PIN);
        //Check room created and joined in
        assertEquals(1, RouteManager.getInstance().getAllRoutes().size());
    }

    @Test
    public void testWrongPinRejected() throws RtspException {
        MediaSession session = new MediaSession();
        // This first attach creates the room with PIN, which later joiners are expected to match.
        RouteManager.getInstance().attachSession(session, ROOM_NAME, PIN);
        //Check room created and joined in
        assertEquals(1, RouteManager.getInstance().getAllRoutes().size());
        //Try to join without the pin
        MediaSession wrongJohn = new MediaSession();
        // The expectations must be set before the throwing call, because the exception ends the
        // method at that call.
        expectedException.expect(RtspException.class);
        expectedException.expectMessage(WRONG_PIN);
        // A null PIN against a room created with PIN is expected to fail with the Wrong pin
        // message.
        RouteManager.getInstance().attachSession(wrongJohn, ROOM_NAME, null);
        //Check no one else joined
        assertEquals(1, RouteManager.getInstance().getAllRoutes().size());
    }

    @Test
    public void testMessageDelivered() throws RtspException {
        // A lambda may only capture effectively final locals, so the flag lives in an
        // AtomicBoolean the callback can set.
        AtomicBoolean joinedMessageDelivered = new AtomicBoolean(false);

        MediaSession mediaSessionBob = new MediaSession(o -> {
            if(o instanceof JoinedMessage) {
                joinedMessageDelivered.set(true);
            }
        }, BOB_NAME);

        RouteManager.getInstance().attachSession(mediaSessionBob, ROOM_NAME, PIN);
        // John's listener is null, so only Bob's callback can set the flag; the check expects Bob
        // to be told that John joined.
        MediaSession mediaSession = new MediaSession(null, JOHN_NAME);
        RouteManager.getInstance().attachSession(mediaSession, ROOM_NAME, PIN);
        //Check joined message delivered
        assertTrue(joinedMessageDelivered.get());
    }

    @Test
    public void testEventNotified() throws RtspException {
        AtomicBoolean leftMessageDelivered = new AtomicBoolean(false);
        MediaSession mediaSessionBob = new MediaSession(o -> {
            if(o instanceof LeftMessage) {
                leftMessageDelivered.set(true);
            }
        }, BOB_NAME);

        RouteManager.getInstance().attachSession(mediaSessionBob, ROOM_NAME, PIN);
        MediaSession mediaSession = new MediaSession(null, JOHN_NAME);
        RouteManager.getInstance().attachSession(mediaSession, ROOM_NAME, PIN);
        // Detaching John while Bob is still attached is expected to send Bob a LeftMessage.
        RouteManager.getInstance().detachSession(mediaSession, ROOM_NAME);
        //Check left message delivered
        assertTrue(leftMessageDelivered.get());
    }

    @Test
    public void testDetachedParticipant() throws RtspException {
        AtomicBoolean evictedMessageDelivered = new AtomicBoolean(false);
        MediaSession mediaSessionBob = new MediaSession(o -> {
            if(o instanceof EvictedMessage) {
                evictedMessageDelivered.set(true);
            }
        }, BOB_NAME);

        RouteManager.getInstance().attachSession(mediaSessionBob, ROOM_NAME, PIN);
        // The variable is declared as Session; detaching by id goes through updateRoute, which kicks
        // the session.
        Session sessionJohn = new MediaSession(null, JOHN_NAME);
        RouteManager.getInstance().attachSession(sessionJohn, ROOM_NAME, PIN);
        // Bob's callback flags only an EvictedMessage, so this expects the eviction of John to
        // reach the participant who remains.
        RouteManager.getInstance().updateRoute(sessionJohn.getId(), ROOM_NAME);
        //Check evicted message delivered
        assertTrue(evictedMessageDelivered.get());
    }


}
