/*
 * Process-wide singleton mapping user ids to Participant objects in a ConcurrentHashMap. register
 * and add do the same thing, find guards against a null id, and the list getters return copies
 * taken from the map.
 */
package com.norvanix.sfu.participant;

import com.norvanix.server.client.IWSClient;
import com.norvanix.sfu.aaa.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connected SFU participants by user id; a user registered again replaces the earlier connection.
 */
public class ParticipantRegistry {
    private static final ParticipantRegistry INSTANCE = new ParticipantRegistry();

    private final Map<String, Participant> participants = new ConcurrentHashMap<>();

    public static ParticipantRegistry getInstance() {
        return INSTANCE;
    }

    public void register(IWSClient client, User user) {
        // put replaces any earlier Participant under the same id; user.getId() must not be null,
        // because ConcurrentHashMap rejects null keys.
        participants.put(user.getId(), new Participant(user, client));
    }

    public void add(IWSClient client, User user) {
        register(client, user);
    }

    public Participant remove(String userId) {
        return participants.remove(userId);
    }

    public Participant find(String userId) {
        // ConcurrentHashMap.get throws on a null key, so a null id is answered with null here, and
        // isRegistered returns false for it.
        return userId == null ? null : participants.get(userId);
    }

    public boolean isRegistered(String userId) {
        return find(userId) != null;
    }

    public List<IWSClient> getClients() {
        // A new list filled from the current values; later changes to the registry do not show in
        // it, and its order follows the map, not the order of registration.
        List<IWSClient> clients = new ArrayList<>(participants.size());
        for (Participant participant : participants.values()) {
            clients.add(participant.getConnection());
        }
        return clients;
    }

    public List<String> getUserIds() {
        return new ArrayList<>(participants.keySet());
    }
}
