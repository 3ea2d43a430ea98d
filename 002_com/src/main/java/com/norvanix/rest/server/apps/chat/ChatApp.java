/*
 * Relays one-to-one chat messages between connected clients. A connect request registers the
 * connection twice, once by its login custom field and once by its session id, and both maps are
 * shared across requests. A data event from a known session is parsed into a Message and stamped
 * with the sender's login. It is then sent through the node API to the connection registered under
 * the recipient's login. A DISCONNECTED status removes the session from both maps.
 */
package com.norvanix.rest.server.apps.chat;

import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.RestRequestContext;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.google.common.base.Strings;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example Chat Application.
 */
@RestMapping("/apps/ChatApp")
public class ChatApp {

	private static final String FIELD_LOGIN = "login";

	private static Logger log = LoggerFactory.getLogger(ChatApp.class);

	private static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * A later connect with the same login replaces the earlier entry, so only the newest
	 * connection receives messages for that login.
	 */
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
			return objectMapper.convertValue(connection, Map.class);
		}

		/**
		 * Handle DataEvents and ConnectionStatusEvents
		 */
		String sessionId = (String) data.get("sessionId");
		// Events from sessions that never connected are ignored and echoed back.
		Connection connection = sessionIdClients.get(sessionId);
		if (connection != null) {
			if (method.equals("OnDataEvent")) {
				/**
				 * Parse message
				 */
				Data dataEvent = objectMapper.convertValue(data, Data.class);
				Message message = objectMapper.convertValue(dataEvent.getPayload(), Message.class);
				log.info("Received message: " + message);
				/**
				 * Find recipient
				 */
				String to = message.getTo();
				if (!Strings.isNullOrEmpty(to)) {
					message.setFrom(getLogin(connection));
					// The sender is taken from the stored connection, not from the client's
					// payload, and the recipient field is cleared before delivery.
					message.setTo(null);
					/**
					 * Send data
					 */
					Connection recipientConnection = loginClients.get(to);
					// Messages to logins with no current connection are dropped without error.
					if (recipientConnection != null) {
						log.info("Send message: " + message);
						Server.getNodeApi().sendData(createData(recipientConnection.getSessionId(), message));
					}
				}
			} else if (method.equals("ConnectionStatusEvent")) {
				String status = (String) data.get("status");
				if (status.equals("DISCONNECTED")) {
					log.info("DISCONNECTION:" + connection);
					sessionIdClients.remove(sessionId);
					// Removes the login entry only if it still maps to this connection, so a newer
					// connection under the same login keeps receiving messages.
					loginClients.remove(getLogin(connection), connection);
				}
			}
		}
		return data;
	}

	private String getLogin(Connection connection) {
		return connection.getCustomAsString(FIELD_LOGIN, "default");
	}

	private Data createData(String sessionId, Message message) {
		Data data = new Data();
		data.setSessionId(sessionId);
		data.setOperationId(UUID.randomUUID().toString());
		data.setPayload(message);
		return data;
	}
}
