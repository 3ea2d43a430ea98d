/*
 * Tracks the users and streams of one named room and pushes events to participants through the
 * node API. A join first checks for a live login clash, then sends JOINED to the existing
 * participants and a STATE snapshot to the newcomer before adding it; a removal sends LEFT. Stream
 * status changes are broadcast to everyone except the stream's own session, and any status other
 * than PUBLISHING drops the stream from the set. Both sets are plain HashSets with no locking
 * here; RoomApp serialises only room creation and joins.
 */
package com.norvanix.rest.server.apps.room;

import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.Server;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.ws.client.WSClient;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Room {
	private static Logger log = LoggerFactory.getLogger(Room.class);
	
	/**
	 * Membership is by session id, because User equality and hashing use only the session id.
	 */
	private Set<User> participants = new HashSet<>();
	/**
	 * Filled by addStream; updateStream removes a stream once its status is anything other than
	 * PUBLISHING or RESIZE.
	 */
	private Set<Stream> streams = new HashSet<>();
	private String name;
	private Date createDate;
	/**
	 * Set by the first updateFirstPublishDate call and never reset; publish time shifts are
	 * measured from it.
	 */
	private Date firstPublishDate;
	
	public Room(String name) {
		this.name = name;
		createDate = new Date();
	}
	
	/**
	 * The order matters: JOINED goes only to the existing participants and the STATE snapshot is
	 * built before the add, so the newcomer never receives its own JOINED and is not listed in its
	 * own snapshot.
	 */
	public void addUser(User user) {
		log.info("Add user " + user.getConnection().getSessionId());
		if (log.isDebugEnabled()) {
			log.debug("Add user, name: "+user.getCredentials().getLogin());
		}
		// A clash with a dead session removes the old entry instead of throwing, so a user
		// reconnecting with the same login can rejoin.
		if (usernameConflict(user)) {
			throw new ConflictException("Room already has user with such login");
		}
		Event event = new Event("JOINED", name, user.getCredentials().getLogin());
		for (User participant : participants) {
			sendEvent(participant, event);
		}
		sendRoomState(user);
		participants.add(user);
	}
	
	/**
	 * Only the first participant with a matching login is checked; true means that participant's
	 * session is still live.
	 */
	private boolean usernameConflict(User user) {
		String login = user.getCredentials().getLogin();
		if (log.isDebugEnabled()) {
			log.debug("Checking username conflict, name: "+login);
		}
		for (User participant : participants) {
			if (participant.getCredentials().getLogin().equals(login)) {
				return isUserAlive(participant);
			}
		}
		return false;
	}
	
	/**
	 * Has a side effect: a session that is unknown to WCSClients or closed is removed from the
	 * room, with a LEFT broadcast, before false is returned. Clients that are not WSClient count
	 * as alive once found.
	 */
	private boolean isUserAlive(User user) {
		WCSClient wcsClient = WCSClients.getInstance().findByClientId(user.getConnection().getSessionId());
		if (wcsClient == null) {
			removeUser(user);
			log.warn("User wcsClient not found, remove " + user);
			return false;
		}
		boolean isClosed = false;
		if (wcsClient.getClient() instanceof WSClient) {
			isClosed = ((WSClient) wcsClient.getClient()).isClosed();
		}
		if (isClosed) {
			removeUser(user);
			log.warn("User wsClient closed, remove " + user);
			return false;
		}
		return true;
	}
	
	/**
	 * The snapshot mixes two element types: a StreamInfo for each PUBLISHING stream whose session
	 * matches the participant, and otherwise the bare login. For example, alice publishing two
	 * streams gives two StreamInfo entries and no "alice" string, while bob with no streams gives
	 * "bob".
	 */
	private void sendRoomState(User user) {
		Set<Object> userListState = new HashSet<>();
		for (User participant : participants) {
			StreamInfo streamInfo = null;
			for (Stream stream : streams) {
				if (stream.getStatus().equals(StreamStatus.PUBLISHING) && 
						participant.getConnection().getSessionId().equals(stream.getSessionId())) {
					streamInfo = new StreamInfo(participant.getCredentials().getLogin(), stream.getName());
					userListState.add(streamInfo);
				}
			}
			if (streamInfo == null) {
				userListState.add(participant.getCredentials().getLogin());
			}
		}
		Event roomState = new Event("STATE", name, userListState);
		sendEvent(user, roomState);
		
	}
	
	public boolean containsUser(User user) {
		return participants.contains(user);
	}
	
	/**
	 * LEFT is sent only when the user was actually a member, so repeated removals stay silent; any
	 * exception is logged and swallowed so callers looping over rooms keep going.
	 */
	public void removeUser(User user) {
		try {
			log.info("Remove user " + user.getConnection().getSessionId());
			if (participants.remove(user)) {
				if (log.isDebugEnabled()) {
					log.debug("Remove, user name: "+user.getCredentials().getLogin());
				}
				Event event = new Event("LEFT", name, user.getCredentials().getLogin());
				for (User participant : participants) {
					sendEvent(participant, event);
				}
			}
		} catch (Exception e) {
			log.error("Error on remove user: " + user, e);
		}
	}

	public String getName() {
		return name;
	}
	
	public boolean isEmpty() {
		return participants.isEmpty();
	}
	
	public void addStream(Stream stream) {
		streams.add(stream);
	}

	/**
	 * RESIZE is ignored entirely. PUBLISHING is broadcast as PUBLISHED; any other status is
	 * broadcast under its own name and the stream then leaves the set. The login shown is the
	 * caller's, and the session owning the stream is skipped.
	 */
	public void updateStream(User user, Stream stream) {
		if (stream.getStatus().equals(StreamStatus.RESIZE)) return;
		updateStreamObject(stream);
		if (stream.getStatus().equals(StreamStatus.PUBLISHING)) {
			StreamInfo streamInfo = new StreamInfo(user.getCredentials().getLogin(), stream.getName());
			Event event = new Event("PUBLISHED", name, streamInfo);
			for (User participant : participants) {
				if (!participant.getConnection().getSessionId().equals(stream.getSessionId())) {
					sendEvent(participant, event);
				}
			}
		} else {
			StreamInfo streamInfo = new StreamInfo(user.getCredentials().getLogin(), stream.getName());
			Event event = new Event(stream.getStatus().toString(), name, streamInfo);
			for (User participant : participants) {
				if (!participant.getConnection().getSessionId().equals(stream.getSessionId())) {
					sendEvent(participant, event);
				}
			}
			streams.remove(stream);
		}
	}

	/**
	 * Copies status and info onto the stored equal instance, so sendRoomState later sees the
	 * current status of the registered stream.
	 */
	private void updateStreamObject(Stream stream) {
		for (Stream str : streams) {
			if (str.equals(stream)) {
				str.setStatus(stream.getStatus());
				str.setInfo(stream.getInfo());
			}
		}
	}

	/**
	 * Delivers only to participants whose login equals the recipient, stamping the sender's login
	 * as from; with no match nothing is sent and no error is raised.
	 */
	public void sendMessage(User user, TextMessage message) {
		for (User participant : participants) {
			if (message.getTo().equals(participant.getCredentials().getLogin())) {
				message.setFrom(user.getCredentials().getLogin());
				Event event = new Event("MESSAGE", name, message);
				sendEvent(participant, event);
			}
		}
	}
	
	public boolean containsStream(Stream stream) {
		return streams.contains(stream);
	}
	
	/**
	 * Send failures are logged and dropped, so one failing recipient does not abort a broadcast
	 * loop.
	 */
	private void sendEvent(User user, Event event) {
		log.info("sendEvent to user " + user.getConnection().getSessionId());
		Data data = new Data();
		data.setSessionId(user.getConnection().getSessionId());
		// each event gets its own operation id
		data.setOperationId(UUID.randomUUID().toString());
		data.setPayload(event);
		try {
			Server.getNodeApi().sendData(data);
		} catch (Exception e) {
			log.warn("Failed to send event to user id " + user.getConnection().getSessionId(), e);
		}
	}

	/**
	 * The argument is stored only on the first call, and the stored date is always returned: a
	 * first call at t=1000 ms returns 1000, and a later call at t=6000 still returns 1000, which
	 * gives that publisher a shift of 5000.
	 */
	public Date updateFirstPublishDate(Date date) {
		if (firstPublishDate == null) {
			firstPublishDate = date;
		}
		return firstPublishDate;
	}
	
	public Date getCreateDate() {
		return createDate;
	}
}
