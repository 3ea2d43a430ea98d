/*
 * Front for node and stream access control. Node IPs are checked against NodesAllowedList.
 * Per-stream allow lists are kept in StreamAccessLists. Each list change is pushed to the listener
 * under the list name and under the name joined with every configured profile. At construction the
 * service creates an id for this process and registers this node's configured IP against it in the
 * master ACL. Any id in the master ACL is allowed on every stream.
 */
package com.norvanix.cdn.security;

import com.norvanix.cdn.config.ProfilesConfig;
import com.norvanix.cdn.message.StreamAccessListRefresh;
import com.norvanix.cdn.message.StreamAccessListUpdate;
import com.norvanix.sdk.setting.Settings;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNSecurityService {

	private static final Logger log = LoggerFactory.getLogger(CDNSecurityService.class);

	private final NodesAllowedList nodesAccess;

	private final StreamAccessLists streamAccess;

	private final ICDNSecurityListener listener;
	
	private final String aclMasterId;

	public CDNSecurityService(List<String> allowedIps, ICDNSecurityListener listener) {
		nodesAccess = new NodesAllowedList(allowedIps);
		streamAccess = new StreamAccessLists();
		this.listener = listener;
		// generate master id - only for this process
		aclMasterId = UUID.randomUUID().toString();
		// always add self ip to master ACL
		updateMasterAcl(Settings.CDN_IP.getValue(), aclMasterId);
	}

	/**
	 * Replaces all lists owned by the node with the refreshed ones and notifies each refreshed
	 * list. Lists the node no longer sends are dropped without a notification.
	 */
	public void updateListBulk(StreamAccessListRefresh lists, String node) {
		Map<String, Set<String>> updates = streamAccess.updateListBulk(lists, node);
		for (Map.Entry<String, Set<String>> entry : updates.entrySet()) {
			notifyAclChanged(entry.getKey(), entry.getValue());
		}
	}

	public boolean checkAllowedIp(String nodeIp) {
		return nodesAccess.checkAllowedIp(nodeIp);
	}

	public void correctNodeRefreshSet(Set<String> nodeRefreshSet) {
		nodesAccess.correctNodeRefreshSet(nodeRefreshSet);
	}

	public boolean removeList(String name) {
		return streamAccess.removeList(name);
	}

	/**
	 * Returns true when no list exists for the stream. Returns false for a null id when a list
	 * does exist.
	 */
	public boolean allowedToPlay(String name, String from) {
		return streamAccess.idMatchesStream(name, from);
	}
	
	/**
	 * The second argument is stored as the id value for that IP. A later call with the same IP
	 * replaces the earlier id.
	 */
	public void updateMasterAcl(String nodeIp, String masterIp) {
		streamAccess.updateMasterAcl(nodeIp, masterIp);
	}
	
	public String getAclMasterId() {
		return aclMasterId;
	}

	public void addToList(String name, String from, String... ids) {
		// The returned set already includes the master ids, so listeners receive them along with
		// the list entries.
		Set<String> updatedList = streamAccess.addToList(name, from, ids);
		if (updatedList != null) {
			notifyAclChanged(name, updatedList);
		}
	}

	public boolean removeFromList(String name, String... ids) {
		Set<String> removeResult = streamAccess.removeFromList(name, ids);
		// An unknown list name returns false and notifies nothing.
		if (removeResult == null) return false;
		notifyAclChanged(name, removeResult);
		return true;
	}

	public Set<String> getAclEntries(String name) {
		return streamAccess.getAclEntries(name);
	}

	public Set<StreamAccessListUpdate> getAclTable() {
		return streamAccess.getAclTable();
	}

	/**
	 * Example: a list "cam" with profiles "P1" and "P2" is applied three times, as "cam", "camP1"
	 * and "camP2".
	 */
	private void notifyAclChanged(String name, Set<String> list) {
		listener.applyAccessList(name, list);
		for (String profile : ProfilesConfig.getInstance().getProfilesNames()) {
			listener.applyAccessList(name + profile, list);
		}
	}

}
