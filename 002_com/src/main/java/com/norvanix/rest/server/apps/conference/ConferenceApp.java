/*
 * Runs chat-and-stream conferences over REST callbacks, routing each call to handleRequest by its
 * path method. "connect" places a session in a named room. "ConnectionStatusEvent" either replays
 * the room roster on ESTABLISHED or removes the participant on DISCONNECTED. "StreamStatusEvent"
 * records or clears a participant's published stream, and "OnDataEvent" relays chat text. The
 * shared state is two maps, rooms by name and participants by session id, while each Room keeps
 * its own members by login. Every notification is a ConferenceStatusMessage wrapped by createData
 * and pushed through the node API by send, either to one participant or to a whole room via
 * broadcast.
 */
package com.norvanix.rest.server.apps.conference;

import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.RestRequestContext;
import com.norvanix.rest.server.apps.chat.Message;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example implementation of a conference application.
 * Conference allows participants to exchange messages and streams in a room.
 * 
 * @see Room
 * @see Participant
 */
@RestMapping("/apps/ConferenceApp")
public class ConferenceApp {

	private static Logger log = LoggerFactory.getLogger(ConferenceApp.class);
	private static final String FIELD_LOGIN = "login";
	private static final String FIELD_ROOM = "room";
	
	/**
	 * Contains registered rooms. 
	 */
	Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();

	/**
	 * Contains registered participants.  
	 */
	Map<String, Participant> participants = new ConcurrentHashMap<String, Participant>();

	/**
	 * Shared by all instances. With NON_NULL set in the static block, fields left null are left
	 * out of the JSON, so a JOINED message, which never sets a stream name, carries no streamName
	 * key.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();
	static {
		objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}
	
	public ConferenceApp() {
	}

	
	/**
	 * Declared synchronized, so requests on one instance run one at a time; this is why Room can
	 * keep a plain HashMap, which is read and changed only from here and from the broadcast and
	 * send calls made here. Unless a branch returns earlier, the incoming params are returned
	 * unchanged.
	 */
	@RestMapping("/{method}")
	public synchronized Map<String, Object> handleRequest(Map<String, Object> params) {
		String method = RestRequestContext.getPathVariable("method");
		log.debug("handleRequest method: " + method + " params:" + params);

		if ("connect".equals(method) ){
			Connection connection = objectMapper.convertValue(params, Connection.class);
			log.info("CONNECTION:" + connection.toString());
			String login = getLogin(connection);
			String roomName = getRoomName(connection);
			// A room is created and registered on the first connect that names it.
			Room room = rooms.get(roomName);
			if (room == null) {
				room = new Room(roomName);
				rooms.put(roomName, room);
			}
			// Logins must be unique within a room because Room keys its members by login; a second
			// connection that also falls back to the "default" login is refused here.
			if (room.getParticipant(login) != null) {
				throw new IllegalStateException("User with login '" + login + "' already joined");
			}

			// The cap comes from a JVM system property read on every connect, with 6 as the
			// default; with 6 members already present, 6 >= 6 throws, so the seventh is refused.
			String maxParticipants = System.getProperty("com.norvanix.server.manager.apps.conference.ConferenceApp.max_participants", "6");

			if (room.getParticipants().size() >= Integer.parseInt(maxParticipants)) {
				throw new IllegalStateException("Room already have maximum of participant");
			}

			// when participant joined - notify all participants
			ConferenceStatusMessage message = new ConferenceStatusMessage();
			message.setLogin(login);
			message.setBody("joined");
			message.setStatus("JOINED");
			// This broadcast goes out before the newcomer is added, so only existing members get
			// this JOINED message; the newcomer learns the roster later from the ESTABLISHED
			// branch.
			broadcast(room, message);

			Participant participant = new Participant(login, connection, room);

			room.addParticipant(participant);
			// Later events find the participant only by session id, so this entry is what ties
			// them to their room.
			participants.put(connection.getSessionId(), participant);
			// The reply is the parsed Connection turned back into a map.
			return objectMapper.convertValue(connection, Map.class);
		}

		// For every method other than connect, the caller is looked up by sessionId; an unknown id
		// leaves participant null.
		String sessionId = (String) params.get("sessionId");
		Participant participant = participants.get(sessionId);

		if ("ConnectionStatusEvent".equals(method)) {
			String status = (String) params.get("status");
			if (status.equals("DISCONNECTED")) {
				if (participant != null) {
					Room room = participant.getRoom();

					// Both indexes are cleared before notifying, so the leaving participant is not
					// among the broadcast recipients.
					participants.remove(sessionId);
					room.removeParticipant(participant.getLogin());

					// remove room if empty
					if (room.getParticipants().size() == 0) {
						// Once the last member leaves, the room is dropped by name; the broadcast
						// below then finds no members and sends nothing.
						rooms.remove(room.getName());
					}

					// when participant leave - notify all participants
					ConferenceStatusMessage message = new ConferenceStatusMessage();
					message.setLogin(participant.getLogin());
					message.setBody("disconnected");
					message.setStatus("DISCONNECTED");
					broadcast(room, message);
				}
			} else if (status.equals("ESTABLISHED")) {
				// Sends only to the participant whose connection was established. It gets one
				// JOINED per current member, itself included since connect already added it, plus
				// a PUBLISHING notice for each member holding a stored stream.
				Map<String, Participant> allParticipants = participant.getRoom().getParticipants();
				for (Participant roomParticipant : allParticipants.values()) {
					ConferenceStatusMessage message = new ConferenceStatusMessage();
					message.setLogin(roomParticipant.getLogin());
					message.setBody("joined");
					message.setStatus("JOINED");
					send(participant, message);
                    if (null != roomParticipant.getStream()) {
                        Stream stream = roomParticipant.getStream();
                        ConferenceStatusMessage streamMessage = new ConferenceStatusMessage();
                        streamMessage.setStreamName(stream.getName());
                        streamMessage.setLogin(roomParticipant.getLogin());
                        streamMessage.setBody("started a stream");
                        streamMessage.setStatus("PUBLISHING");
                        send(participant, streamMessage);
                    }
				}
			}

		} else if ("StreamStatusEvent".equalsIgnoreCase(method)) {
			// This branch matches its method name ignoring case, unlike the others; the params are
			// read as a Stream whose status decides the action.
			Stream stream = objectMapper.convertValue(params, Stream.class);
			StreamStatus status = stream.getStatus();
			// Events for sessions with no registered participant are returned unchanged and
			// trigger no notification.
			if (participant == null) {
				return params;
			}
			Room room = participant.getRoom();
			// Only events for published streams change state. UNPUBLISHED or FAILED clear the
			// stored stream and announce UNPUBLISHED, while PUBLISHING stores it so the
			// ESTABLISHED roster can report it to later joiners; other statuses do nothing.
			if (stream.isPublished()) {
				if (status.equals(StreamStatus.UNPUBLISHED) || status.equals(StreamStatus.FAILED)) {
					participant.setStream(null);

					ConferenceStatusMessage message = new ConferenceStatusMessage();
					message.setStreamName(stream.getName());
					message.setLogin(participant.getLogin());
					message.setBody("stopped a stream");
					message.setStatus("UNPUBLISHED");
					broadcast(room, message);
				} else if (status.equals(StreamStatus.PUBLISHING)) {
					participant.setStream(stream);

					ConferenceStatusMessage message = new ConferenceStatusMessage();
					message.setStreamName(stream.getName());
					message.setLogin(participant.getLogin());
					message.setBody("started a stream");
					message.setStatus("PUBLISHING");
					broadcast(room, message);
				}

			}

		} else if ("OnDataEvent".equals(method)) {
			Data data = objectMapper.convertValue(params, Data.class);
			// The data payload is read as a chat Message; only its body is relayed, tagged with
			// the sender's login, to every room member including the sender.
			Message chatMessage = objectMapper.convertValue(data.getPayload(), Message.class);
			Room room = participant.getRoom();
			log.info("Received message: " + chatMessage);
			ConferenceStatusMessage message = new ConferenceStatusMessage();
			message.setLogin(participant.getLogin());
			message.setBody(chatMessage.getBody());
			message.setStatus("MESSAGE");
			broadcast(room, message);
		}

		return params;
	}


	/**
	 * Send ConferenceStatusMessage to all participants in room.
	 */
	private void broadcast(Room room, ConferenceStatusMessage message) {
		// Iterates the room's member map and sends the same message object to each member; a
		// failed send is logged inside send and does not stop the loop.
		Map<String, Participant> participants = room.getParticipants();
		for (Participant participant : participants.values()) {
			send(participant, message);
		}
	}

	/**
	 * Participants with no connection are skipped silently. Any Throwable from the node API is
	 * logged rather than rethrown, so a failed send never fails the request.
	 */
	private void send(Participant participant, ConferenceStatusMessage message) {
		Connection connection = participant.getConnection();
		if (connection != null) {
			try {
				log.info("Send message: " + message);
				Server.getNodeApi().sendData(createData(connection.getSessionId(), message));
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Parse login from custom parameters.
	 */
	private String getLogin(Connection connection) {
		// Passes "default" as the fallback to getCustomAsString for the "login" custom parameter.
		return connection.getCustomAsString(FIELD_LOGIN, "default");
	}

	/**
	 * Parse room name from custom parameters.
	 */
	private String getRoomName(Connection connection) {
		// Passes "main" as the fallback for the "room" custom parameter, so connections without
		// one share that room.
		return connection.getCustomAsString(FIELD_ROOM, "main");
	}

	private Data createData(String sessionId, ConferenceStatusMessage message) {
		Data data = new Data();
		data.setSessionId(sessionId);
		// Each outgoing Data gets a fresh random operation id, so the sends of one broadcast carry
		// different ids.
		data.setOperationId(UUID.randomUUID().toString());
		data.setPayload(message);
		return data;
	}


	/**
	 * Represent conference participant.
	 */
	private final class Participant {
		private String login;
		private Connection connection;
		private Room room;
		/**
		 * Set while the participant is publishing and cleared on UNPUBLISHED or FAILED; null means
		 * there is no stream to report on ESTABLISHED.
		 */
		private Stream stream;

		public Participant(String login, Connection connection, Room room) {
			this.login = login;
			this.connection = connection;
			this.room = room;
		}
		
		public String getLogin() {
			return login;
		}

		public Connection getConnection() {
			return connection;
		}

		public Room getRoom() {
			return room;
		}

        public Stream getStream() {
            return stream;
        }

        public void setStream(Stream stream) {
            this.stream = stream;
        }
	}


	/**
	 * Represent conference room.
	 */
	private final class Room {
		private String name;
		/**
		 * Keyed by login, unlike the app-level participants map, which is keyed by session id.
		 */
		private Map<String, Participant> participants = new HashMap<String, Participant>();

		public Room(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Participant getParticipant(String login) {
			return participants.get(login);
		}

		public void addParticipant(Participant participant) {
			participants.put(participant.getLogin(), participant);
		}

		public void removeParticipant(String login) {
			participants.remove(login);
		}

		/**
		 * Returns the field itself rather than a copy, so callers iterating it see the room's
		 * current members.
		 */
		public Map<String, Participant> getParticipants() {
			return participants;
		}

	}


}
