/*
 * Handles the room application's REST callbacks, dispatching on the method path variable. connect
 * registers a User keyed by session id and returns the connection with a per-method REST config;
 * later calls find their User by the request's sessionId field. OnDataEvent carries the join,
 * leave and sendMessage commands, while publishStream and subscribe succeed only for members of
 * the resolved room. StreamStatusEvent forwards stream changes and ConnectionStatusEvent removes
 * users whose connection ended. Rooms live in a concurrent map and are created lazily on join
 * under a single lock.
 */
package com.norvanix.rest.server.apps.room;

import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.RestRequestContext;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestOnError;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/apps/RoomApp")
public class RoomApp {
    private static Logger log = LoggerFactory.getLogger(RoomApp.class);
    /**
     * Shared mapper set to skip null fields when serialising, so the maps it returns carry only
     * populated properties.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Filled on connect; every later call resolves its caller here by sessionId.
     */
    private Map<String, User> users = Collections.synchronizedMap(new HashMap<String, User>());
    /**
     * Rooms keyed by name.
     */
    private Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
    /**
     * Guards get-or-create together with addUser, so two concurrent joins for a new name cannot
     * create two rooms.
     */
    private Object createRoomLock = new Object();

    static {
    	objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }
	
	@RestMapping("/{method}")
	public Map<String, Object> handleRequest(Map<String, Object> requestData) {
		String method = RestRequestContext.getPathVariable("method");
		log.debug("handleRequest method: "+method+" params:"+requestData);
		if ("connect".equals(method)) {
			Connection connection = objectMapper.convertValue(requestData, Connection.class);
			log.info("Connect client, id "+connection.getSessionId());
			UserCredentials credentials;
			// Credentials come from the custom object when one is present, otherwise from a bare
			// login custom field; with neither, connect fails.
			if (connection.getCustomAsObject("custom", null) != null) {
				Object custom = connection.getCustomAsObject("custom", null);
				credentials = objectMapper.convertValue(custom, UserCredentials.class);
			} else if (connection.getCustomAsString("login", null) != null){
				String login = connection.getCustomAsString("login", null);
				credentials = new UserCredentials();
				credentials.setLogin(login);
			} else {
				throw new InternalErrorException("No login field");
			}
			users.put(connection.getSessionId(), new User(connection, credentials));
			
			// Each of the three listed callbacks gets RestOnError.FAIL and RestPolicy.OVERWRITE,
			// and all three entries share a single config object.
			Map<String, RestMethodConfig> config = new HashMap<>();
			RestMethodConfig value = new RestMethodConfig();
			value.setRestOnError(RestOnError.FAIL);
			value.setRestPolicy(RestPolicy.OVERWRITE);
			config.put("OnDataEvent", value);
			config.put("publishStream", value);
			config.put("subscribe", value);
			connection.setRestClientConfig(config);
			
			return objectMapper.convertValue(connection, Map.class);
		}
		
		// For a session that never connected this lookup yields null.
		User user = users.get(requestData.get("sessionId"));
		
		if (method.equals("OnDataEvent")) {
			Data data = objectMapper.convertValue(requestData, Data.class);
			Command command = objectMapper.convertValue(data.getPayload(), Command.class);
			String commandName = command.getCommand();
			if (commandName.equals("join")) {
				// This login forces the join to fail with an internal error.
				if (user.getCredentials().getLogin().equals("throw_join_exception")) {
					throw new InternalErrorException("throw_join_exception");
				}
				RoomConfig roomConfig = objectMapper.convertValue(command.getOptions(), RoomConfig.class);
				synchronized(createRoomLock) {
					Room room = rooms.get(roomConfig.getName());
					if (room == null) {
						log.info("Create new room with name " + roomConfig.getName());
						room = new Room(roomConfig.getName());
						rooms.put(room.getName(), room);
					}
					log.info("Add user id " + user.getConnection().getSessionId() + " to room " + room.getName());
					// addUser throws ConflictException when a live participant already uses this
					// login.
					room.addUser(user);
				}
			} else if (commandName.equals("leave")) {
				if (log.isDebugEnabled()) {
					log.debug("User live, user name: "+user.getCredentials().getLogin());
				}
				RoomConfig roomConfig = objectMapper.convertValue(command.getOptions(), RoomConfig.class);
				// Empty rooms are dropped after a leave, so the next join with that name creates a
				// new room with a new create date and no first publish date.
				Room room = rooms.get(roomConfig.getName());
				if (room != null) {
						log.info("Remove user id " + user.getConnection().getSessionId() + " from room " + room.getName());
						room.removeUser(user);
						if (room.isEmpty()) {
							rooms.remove(room.getName());
						}
				} 						
			} else if (commandName.equals("sendMessage")) {
				if (user.getCredentials().getLogin().equals("throw_message_exception")) {
					throw new InternalErrorException("throw_message_exception");
				}
				TextMessage message = objectMapper.convertValue(command.getOptions(), TextMessage.class);
				// The room comes from the message's own room config; a message for an unknown room
				// is dropped without an error.
				Room room = rooms.get(message.getRoomConfig().getName());
				if (room != null) {
					room.sendMessage(user, message);
				}
			}
		} else if (method.equals("publishStream")){
			if (user.getCredentials().getLogin().equals("throw_publish_exception")) {
				throw new InternalErrorException("throw_publish_exception");
			}
			//Let's create the stream
			Stream stream = objectMapper.convertValue(requestData, Stream.class);
			
			RoomConfig roomConfig;
			// The room name comes from the custom object, or else from the stream name up to its
			// first hyphen: "lobby-alice" resolves to "lobby", and a name with no hyphen is used
			// whole.
			if (stream.getCustomAsObject("custom", null) != null) {
				Object custom = stream.getCustomAsObject("custom", null);
				roomConfig = objectMapper.convertValue(custom, RoomConfig.class);
			} else {
				String streamName = stream.getName();
				String tryRoomName = streamName.split("-")[0];
				log.info("Try to use room name "+tryRoomName);
				roomConfig = new RoomConfig();
				roomConfig.setName(tryRoomName);
			}
			
			Room room = rooms.get(roomConfig.getName());
			if (room != null) {
				if (room.containsUser(user)) {
					// The shift is the time elapsed since the room's first publish: the first
					// publisher gets 0, and one publishing 5000 ms later gets 5000.
					Date now = new Date();
					stream.setTimeShift(now.getTime()
							- room.updateFirstPublishDate(now).getTime());
					room.addStream(stream);
					// The stream is registered in the room and returned with timeShift filled in.
					return objectMapper.convertValue(stream, Map.class);
				} else {
					throw new InternalErrorException("User is not joined to room");
				}
			} else {
				throw new InternalErrorException("Room not found");
			}			
		} else if (method.equals("subscribe")) {
			if (user.getCredentials().getLogin().equals("throw_subscribe_exception")) {
				throw new InternalErrorException("throw_subscribe_exception");
			}
			//Let's create the stream
			Stream stream = objectMapper.convertValue(requestData, Stream.class);
			
			RoomConfig roomConfig;
			if (stream.getCustomAsObject("custom", null) != null) {
				Object custom = stream.getCustomAsObject("custom", null);
				roomConfig = objectMapper.convertValue(custom, RoomConfig.class);
			} else {
				String streamName = stream.getName();
				String tryRoomName = streamName.split("-")[0];
				log.info("Try to use room name "+tryRoomName);
				roomConfig = new RoomConfig();
				roomConfig.setName(tryRoomName);
			}
			
			Room room = rooms.get(roomConfig.getName());
			if (room != null) {
				if (room.containsUser(user)) {
					// Subscribe only checks membership and echoes the request; no stream is
					// registered.
					return requestData;
				} else {
					throw new InternalErrorException("User is not joined to room");
				}
			} else {
				throw new InternalErrorException("Room not found");
			}
		} else if(method.equals("StreamStatusEvent")) {
			// Only the first room holding an equal stream is updated.
			Stream stream = objectMapper.convertValue(requestData, Stream.class);
			for (Room room : rooms.values()) {
				if (room.containsStream(stream)) {
					room.updateStream(user, stream);
					break;
				}
			}
		} else if(method.equals("ConnectionStatusEvent")) {
			if (log.isDebugEnabled()) {
				log.debug("Remove after ConnectionStatusEvent, user name: "+user.getCredentials().getLogin());
			}
			Connection connection = objectMapper.convertValue(requestData, Connection.class);
			// Only DISCONNECTED and FAILED statuses remove the user, and they remove it from every
			// room that holds it.
			if (connection.getStatus().equals(ConnectionStatus.DISCONNECTED.toString()) ||
					connection.getStatus().equals(ConnectionStatus.FAILED.toString())) {
				for (Room room : rooms.values()) {
					if (room.containsUser(user)) {
						room.removeUser(user);
					}
				}
			}
		}
		// Methods that return nothing of their own echo the request data back.
		return requestData;
	}
}
