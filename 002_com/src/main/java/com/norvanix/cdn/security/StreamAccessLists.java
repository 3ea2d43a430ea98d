/*
 * Keeps per-stream allow lists keyed by stream name, plus a master map from IP to id. Ids in the
 * master map pass every list. Mutations and reads run under one lock object. Results returned to
 * callers are copies with the master ids merged in, and CDNSecurityService forwards them to its
 * listener. A stream with no list is open to every id.
 */
package com.norvanix.cdn.security;

import com.norvanix.cdn.message.StreamAccessListRefresh;
import com.norvanix.cdn.message.StreamAccessListUpdate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StreamAccessLists {

	private static final Logger log = LoggerFactory.getLogger(StreamAccessLists.class);

	/**
	 * Guards compound updates across both maps. The concurrent maps alone do not make these
	 * multi-step changes atomic.
	 */
	private final Object lock = new Object();
	
	private final ConcurrentHashMap<String, AccessList> lists = new ConcurrentHashMap<>();
	
	/**
	 * Maps a node IP to its master id. Only the values are used for access checks.
	 */
	private final ConcurrentHashMap<String, String> masterAcl = new ConcurrentHashMap<>();

	Map<String, Set<String>> updateListBulk(StreamAccessListRefresh lists, String node) {
		synchronized (lock) {
			Map<String, Set<String>> updates = new HashMap<>();
			// on lists refresh - clear all node lists
			removeListFromNode(node);
			for (StreamAccessListUpdate listUpdate : lists.getAccessLists()) {
				String listName = listUpdate.getName();
				// Reentrant on lock. Each entry holds the joined content of the list after its
				// additions.
				updates.put(listName, addToList(listName, node, listUpdate.getAdd().toArray(new String[0])));
			}
			return updates;
		}
	}

	/**
	 * Returns the joined content whether the list is newly created or already existed, so every
	 * addition is notified.
	 */
	Set<String> addToList(String name, String from, String... ids) {
		if (log.isDebugEnabled()) log.debug("Add to list " + name + " " + Arrays.asList(ids));
		synchronized (lock) {
			AccessList accessList = lists.get(name);
			if (accessList == null) {
				// The node that first adds to a name owns the list. Later additions from other
				// nodes keep the first owner.
				accessList = new AccessList(name, from);
				lists.put(name, accessList);
			}
			accessList.addAll(ids);
			return getJoinedContent(accessList);
		}
	}

	Set<String> removeFromList(String name, String... ids) {
		synchronized (lock) {
			AccessList accessList = lists.get(name);
			if (accessList == null) return null;
			accessList.removeAll(ids);
			return getJoinedContent(accessList);
		}
	}

	boolean removeList(String name) {
		synchronized (lock) {
			return lists.remove(name) != null;
		}
	}

	private void removeListFromNode(String node) {
		// Called only from updateListBulk while the lock is held.
		lists.values().removeIf((al) -> al.getNode().equals(node));
	}

	Set<StreamAccessListUpdate> getAclTable() {
		// The set is sized before taking the lock, so the size is only a capacity hint.
		Set<StreamAccessListUpdate> accesLists = new HashSet<>(lists.size());
		synchronized (lock) {
			for (AccessList list : lists.values()) {
				StreamAccessListUpdate update = new StreamAccessListUpdate();
				update.setName(list.getName());
				update.setRemoveList(false);
				update.setAdd(list.getContent());
				accesLists.add(update);
			}
		}
		return accesLists;
	}

	Set<String> getAclEntries(String name) {
		synchronized (lock) {
			AccessList accessList = lists.get(name);
			if (accessList != null) {
				return accessList.getContent(); 
			} else {
				return null;
			}
		}
	}

	boolean idMatchesStream(String name, String id) {
		synchronized (lock) {
			AccessList list = lists.get(name);
			// No list means the stream is unrestricted. A null id is only rejected once a list
			// exists.
			if (list == null) return true;
			if (id == null) return false;
			// A master id passes any list, even one that does not contain it.
			if (masterAcl.containsValue(id)) return true;
			return list.isAllowed(id);
		}

	}
	
	void updateMasterAcl(String ip, String id) {
		synchronized (lock) {
			masterAcl.put(ip, id);
		}
	}
	
	private Set<String> getJoinedContent(AccessList accessList) {
		Set<String> content = accessList.getContent();
		content.addAll(masterAcl.values());
		return content;
	}

}
