/*
 * Tracks the members of one named room by client id and keeps them informed through
 * notifyRoomStatusEvent calls carrying AMF-serialized events. When a client joins, it and the
 * existing members learn of each other. When a client leaves, the remaining members hear about its
 * streams and its departure.
 */
package com.norvanix.server.room;

import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.commons.rmi.data.impl.RoomStatusEvent;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.util.AmfConverter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Room {

	private String roomName;
	private Map<String, MediaWCSClient> clients = new ConcurrentHashMap<>();

	public Room(String name, MediaWCSClient client) {
		roomName = name;
		addClient(client);
	}

	public void addClient(MediaWCSClient client) {
		// Notifications go out before the put, so the newcomer is never told about itself.
		// Example: with two members, one publishing two streams, the newcomer gets two JOINED and
		// two PUBLISHING events, and each member gets one JOINED.
		for (MediaWCSClient c : clients.values()) {
			RoomStatusEvent evt = new RoomStatusEvent(roomName,
					"JOINED", client.getClientConfig()
							.getCustomConfig());
			c.getClient().call("notifyRoomStatusEvent",
					AmfConverter.serialize(evt));
			evt = new RoomStatusEvent(roomName, "JOINED", c
					.getClientConfig().getCustomConfig());
			client.getClient().call("notifyRoomStatusEvent",
					AmfConverter.serialize(evt));
			for (Stream s : c.getPublishStreams()) {
				evt = new RoomStatusEvent(roomName,
						"PUBLISHING", c.getClientConfig()
								.getCustomConfig());
				evt.setStreamName(s.getName());
				client.getClient().call("notifyRoomStatusEvent",
						AmfConverter.serialize(evt));
			}
		}
		clients.put(client.getClient().getClientId(), client);
		client.addRoom(this);
	}

	public void removeClient(MediaWCSClient client) {
		// A client that is not a member returns early, and no events are sent.
		MediaWCSClient removed = clients.remove(client.getClient()
				.getClientId());
		if (removed == null) {
			return;
		}
		// The leaver was removed first, so only the remaining members receive UNPUBLISHED for each
		// of its streams, then DISCONNECTED.
		for (MediaWCSClient c : clients.values()) {
			for (Stream s : client.getPublishStreams()) {
				RoomStatusEvent evt = new RoomStatusEvent(roomName,
						"UNPUBLISHED", client
								.getClientConfig().getCustomConfig());
				evt.setStreamName(s.getName());
				c.getClient().call("notifyRoomStatusEvent",
						AmfConverter.serialize(evt));
			}
			RoomStatusEvent evt = new RoomStatusEvent(roomName,
					"DISCONNECTED", client.getClientConfig()
							.getCustomConfig());
			c.getClient().call("notifyRoomStatusEvent",
					AmfConverter.serialize(evt));
		}
		client.removeRoom(getName());
	}

	public void broadcast(RoomStatusEvent evt) {
		for (MediaWCSClient c : clients.values()) {
			c.getClient().call("notifyRoomStatusEvent",
					AmfConverter.serialize(evt));
		}
	}

	public boolean isEmpty() {
		return clients.size() == 0;
	}

	public String getName() {
		return roomName;
	}

}
