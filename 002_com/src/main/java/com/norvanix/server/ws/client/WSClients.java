package com.norvanix.server.ws.client;

import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebSocket clients by channel. A keep-alive thread sends "ping" to every client each
 * keep_alive_server ms (when keep_alive_protocols names websocket); a client that leaves more than
 * keep_alive_probes pings unanswered, or whose channel is closed, is disconnected.
 */
public class WSClients extends Thread {

	/**
	 * Created lazily by getInstance under the class lock, so there is one registry per class
	 * loader.
	 */
	private static final Logger logger = LoggerFactory.getLogger(WSClients.class);
	private static final int MIN_INTERVAL_MS = 2000;
	private static WSClients instance;

	private final Map<Channel, WSClient> clients = new HashMap<>();

	public static synchronized WSClients getInstance() {
		if (instance == null) {
			instance = new WSClients();
			// The keep-alive thread starts only when keep_alive_protocols contains "websocket".
			// Otherwise clients are still registered, but this thread never pings or drops them.
			if (Settings.KEEP_ALIVE_PROTOCOLS.getValue().contains("websocket")) {
				instance.start();
			}
		}
		return instance;
	}

	private WSClients() {
		setName("WSClientsKeepaliveThread");
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			try {
				// The interval has a 2000 ms floor and is reread every round. For example,
				// keep_alive_server 500 sleeps 2000 ms and 5000 sleeps 5000 ms.
				sleep(Math.max(MIN_INTERVAL_MS, Settings.KEEP_ALIVE_SERVER.getValue()));
				checkClients(Settings.KEEP_ALIVE_PROBES.getValue());
			} catch (InterruptedException e) {
				logger.info(e.getMessage());
				// An interrupt ends the loop for good. Any other exception is logged and the next
				// round still runs.
				break;
			} catch (Exception e) {
				logger.error("Error in WebSocket keep-alive checking. Continue.", e);
			}
		}
	}

	/**
	 * One keep-alive round: clients with a closed channel or more than probes unanswered pings
	 * are disconnected and removed, the others get a ping.
	 */
	void checkClients(int probes) {
		Map<WSClient, String> forRemoving = new HashMap<>();
		List<WSClient> forPing = new ArrayList<>();
		// Only the decisions are made under the lock. Pings and disconnects run after it is
		// released, so network calls do not block addClient, removeClient or handlePong.
		synchronized (clients) {
			for (WSClient client : clients.values()) {
				if (!client.getChannel().isOpen()) {
					forRemoving.put(client, "Channel closed");
				} else if (client.getCountUnansweredPing() > probes) {
					logger.info("WebSocket keep-alive timeout, client " + client + " unanswered pings " + client.getCountUnansweredPing());
					forRemoving.put(client, "Keep-alive");
				} else {
					client.setCountUnansweredPing(client.getCountUnansweredPing() + 1);
					forPing.add(client);
				}
			}
		}
		for (WSClient client : forPing) {
			client.call("ping");
		}
		for (Map.Entry<WSClient, String> entry : forRemoving.entrySet()) {
			WSClient client = removeClient(entry.getKey().getChannel());
			// A null result means the channel was removed meanwhile, so that client is not
			// disconnected again here.
			if (client != null) {
				client.disconnect(1000, entry.getValue());
				client.onDisconnection(entry.getValue());
			}
		}
	}

	public void addClient(WSClient client) {
		synchronized (clients) {
			clients.put(client.getChannel(), client);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Added client " + client);
		}
	}

	/**
	 * @return the client that was registered for the channel, null if none was
	 */
	public WSClient removeClient(Channel channel) {
		synchronized (clients) {
			return clients.remove(channel);
		}
	}

	public WSClient getClient(Channel channel) {
		synchronized (clients) {
			return clients.get(channel);
		}
	}

	/**
	 * The client answered: its unanswered ping count starts again from zero.
	 */
	public void handlePong(Channel channel) {
		synchronized (clients) {
			WSClient client = clients.get(channel);
			if (client != null) {
				client.setCountUnansweredPing(0);
			}
		}
	}

	public Collection<WSClient> getClients() {
		synchronized (clients) {
			return new ArrayList<>(clients.values());
		}
	}

	/**
	 * Disconnects every client, for the server's shutdown.
	 */
	public void shutdown() {
		for (WSClient client : getClients()) {
			removeClient(client.getChannel());
			client.disconnect(1001, "Server shutdown");
			client.onDisconnection("Server shutdown");
		}
	}
}
