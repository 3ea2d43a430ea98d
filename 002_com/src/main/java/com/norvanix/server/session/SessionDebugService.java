/*
 * Switches the log4j level of connected WCSClients between DEBUG and OFF, keyed by an IP parsed
 * out of each client's session id. enable, disable and disableAll change the set of enabled keys
 * and apply the level at once to matching clients from WCSClients. applyIfEnabled lets one client
 * pick up DEBUG if its parsed key is already enabled. Every public method apart from getInstance
 * is synchronized on the singleton, so set changes and level changes happen together.
 */
package com.norvanix.server.session;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.client.WCSClients;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionDebugService {


    private static final Logger log = LoggerFactory.getLogger("SessionDebugService");

    public static final Level debugLevel = org.apache.log4j.Level.DEBUG;

    public static final Level offLevel = org.apache.log4j.Level.OFF;

    private static final SessionDebugService instance = new SessionDebugService();

    // sessions to enable logging
    private final Set<String> enabledSessions = new LinkedHashSet<String>();

    private static final String hlsSuffix = "-HLS";

    public static SessionDebugService getInstance() {
        return instance;
    }

    /**
     * Set logging for session
     */
    public synchronized void enable(String sessionId) {
        // Enabling a key that is already present still re-applies DEBUG to every matching client.
        enabledSessions.add(sessionId);
        applyDebugLevel(findClientsBySession(sessionId));
    }

    /**
     * Disable logging for session
     */
    public synchronized boolean disable(String sessionId) {
        // Clients are switched off only when the key was actually enabled; an unknown key returns
        // false and changes nothing.
        boolean result = enabledSessions.remove(sessionId);
        if (result) {
            applyOffLevel(findClientsBySession(sessionId));
        }
        return result;
    }

    /**
     * Disable logging for all sessions
     */
    public synchronized void disableAll() {
        // The keys are copied before clearing so each formerly enabled key can still be turned off
        // after the set is empty.
        List<String> tempList = new ArrayList<String>(enabledSessions);
        enabledSessions.clear();
        for (String sessionId : tempList) {
            applyOffLevel(findClientsBySession(sessionId));
        }
    }

    /**
     * Get sessions to enable logging
     */
    public synchronized List<String> getEnabledSessions() {
        // A copy is returned so callers cannot change the enabled set without going through enable
        // or disable.
        return new ArrayList<String>(enabledSessions);
    }

    public synchronized boolean applyIfEnabled(WCSClient client) {
        // The client's full session id is reduced with parseIp before the lookup, so enabling
        // applies to every client whose session id yields that key.
        if (enabledSessions.contains(parseIp(client.getConnection().getSessionId()))) {
            setClientDebug(client);
            return true;
        }
        return false;
    }

    private void applyDebugLevel(List<WCSClient> clientList) {
        // Null entries are skipped and only counted; the debug message is logged only when some
        // entries were null.
        int size = clientList.size();
        int count = 0;
        for (WCSClient client : clientList) {
            if (client != null) {
                setClientDebug(client);
                count++;
            }
        }
        String msg = "Logging disabled for only " + count + "/" + size + "clients";
        if ((count != size) && log.isDebugEnabled()) {
            log.debug(msg);
        }
    }

    private void setClientDebug(WCSClient client) {
        client.setLoggerLevel(debugLevel);
    }

    private void applyOffLevel(List<WCSClient> clientList) {
        int size = clientList.size();
        int count = 0;
        for (WCSClient client : clientList) {
            if (client != null) {
                setClientOff(client);
                count++;
            }
        }
        String msg = "Logging disabled for only " + count + "/" + size + "clients";
        if ((count != size) && log.isDebugEnabled()) {
            log.debug(msg);
        }
    }

    private void setClientOff(WCSClient client) {
        client.setLoggerLevel(offLevel);
    }

    /**
     * Find clients connected from ip
     *
     * @param ip - ip
     * @return list of clients
     */
    private List<WCSClient> findClientsBySession(String ip) {
        List<WCSClient> result = new ArrayList<WCSClient>();
        for (WCSClient client : WCSClients.getInstance().list()) {
            String clientIp = parseIp(client.getConnection().getSessionId());
            if (ip.equals(clientIp)) {
                result.add(client);
            }
        }
        return result;
    }

    /**
     * Get ip from client session id string.
     *
     * @param sid - session id of the connection
     * @return ip or "" if not valid string or is HLS session
     */
    private String parseIp(String sid) {
        if (isHlsSession(sid)) {
            return "";
        }
        // substring(4) drops "ws:/" but keeps the second slash, so the host:port part lands in
        // element 1 of the split below.
        if (sid.startsWith("ws://")) {
            sid = sid.substring(4);
        }
        String[] sidFirstSplit = sid.split("/");
        if (sidFirstSplit.length < 2) {
            log.warn("Failed to parse ip from session id: " + sid);
            return "";
        }
        String[] sidSecondSplit = sidFirstSplit[1].split(":");
        // A second segment with no colon, such as "a/host/x", cannot be parsed and gives "" with a
        // warning.
        if (sidSecondSplit.length < 2) {
            log.warn("Failed to parse ip from session id: " + sid);
            return "";
        }
        return sidSecondSplit[0];
    }

    /**
     * Checks session id on HLS signature
     *
     * @param sid is session id
     * @return true if session id is HLS
     */
    private boolean isHlsSession(String sid) {
        // Compared against the "-HLS" suffix; such ids give "" from parseIp.
        return sid.endsWith(hlsSuffix);
    }
}
