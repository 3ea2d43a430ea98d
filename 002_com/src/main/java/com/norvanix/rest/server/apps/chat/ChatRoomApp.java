/*
 * Broadcasts chat messages to every participant of a room. A connect request registers the
 * connection by login and by session id, then appends the login to its room's participant list,
 * creating the list on first use. A data event from a known session is stamped with the sender's
 * login and sent to each participant's current connection, including the sender's. A DISCONNECTED
 * status removes the session, the login entry and the room membership, and drops a room once it is
 * empty.
 */
package com.norvanix.rest.server.apps.chat;

import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.RestRequestContext;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Data;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/apps/ChatRoomApp")
public class ChatRoomApp {

	private static final String FIELD_LOGIN = "login";
	private static final String FIELD_ROOM = "room";

	private static Logger log = LoggerFactory.getLogger(ChatApp.class);

	private static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Maps a room name to its logins; each list is a plain LinkedList, so every read and write of
	 * a list happens inside synchronized (rooms).
	 */
	Map<String, List<String>> rooms = new ConcurrentHashMap<String, List<String>>();
	Map<String, Connection> loginClients = new ConcurrentHashMap<String, Connection>();
	Map<String, Connection> sessionIdClients = new ConcurrentHashMap<String, Connection>();

	static {
		objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}

	@RestMapping("/{method}")
	public Map<String, Object> handleRequest(Map<String, Object> data) {
		String method = RestRequestContext.getPathVariable("method");

		log.debug("handleRequest method: " + method + " params:" + data);

		if ("connect".equals(method)) {
			Connection connection = objectMapper.convertValue(data, Connection.class);
			log.info("CONNECTION:" + connection.toString());
			String client = getLogin(connection);

			loginClients.put(client, connection);
			sessionIdClients.put(connection.getSessionId(), connection);

			String room = getRoom(connection);
			// Lookup and creation share one lock, so two connects to a new room cannot create
			// separate lists and lose a participant.
			synchronized (rooms) {
				List<String> participants = rooms.get(room);
				if (participants == null) {
					participants = new LinkedList<String>();
					rooms.put(room, participants);
				}
				// A login that connects twice is added twice, so it receives each room message
				// once per entry.
				participants.add(client);
			}
			return (Map<String, Object>) objectMapper.convertValue(connection, Map.class);
		}

		/**
		 * Handle DataEvents and ConnectionStatusEvents
		 */
		String sessionId = (String) data.get("sessionId");
		Connection connection = sessionIdClients.get(sessionId);
		// Events for unknown sessions are ignored
		if (connection == null) {
			return data;
		}
		String login = getLogin(connection);
		String room = getRoom(connection);

		if (method.equals("OnDataEvent")) {
			/**
			 * Parse message
			 */
			Data dataEvent = objectMapper.convertValue(data, Data.class);
			Message message = objectMapper.convertValue(dataEvent.getPayload(), Message.class);
			log.info("Received message: " + message);

			message.setFrom(login);
			message.setTo(null);
			/**
			 * Send data
			 */
			List<String> participants;
			synchronized (rooms) {
				// Copies the participant list under the lock so the network sends below run
				// without holding it.
				participants = new LinkedList<String>(rooms.get(room));
			}
			for (String participant : participants) {

				Connection participantConnection = loginClients.get(participant);
				if (participantConnection != null) {
					log.info("Send message: " + message);
					Server.getNodeApi().sendData(createData(participantConnection.getSessionId(), message));
				}
			}
		} else if ("ConnectionStatusEvent".equals(method)) {
			String status = (String) data.get("status");
			if (status.equals("DISCONNECTED")) {
				log.info("DISCONNECTION:" + connection);
				sessionIdClients.remove(sessionId);
				loginClients.remove(login, connection);

				synchronized (rooms) {
					List<String> participants = rooms.get(room);
					if (participants != null) {
						// Removes one occurrence of the login, so a duplicate entry from a second
						// connect remains.
						participants.remove(login);
						if (participants.size() == 0) {
							// Dropping empty rooms keeps the map from filling up with room names
							// that no one uses.
							rooms.remove(room);
						}
					}
				}
			}
		}
		return data;
	}

	private String getLogin(Connection connection) {
		return connection.getCustomAsString(FIELD_LOGIN, "default");
	}

	private String getRoom(Connection connection) {
		// Clients that send no room field all join the room named main.
		return connection.getCustomAsString(FIELD_ROOM, "main");
	}

	private Data createData(String sessionId, Message message) {
		Data data = new Data();
		data.setSessionId(sessionId);
		data.setOperationId(UUID.randomUUID().toString());
		data.setPayload(message);
		return data;
	}
}
