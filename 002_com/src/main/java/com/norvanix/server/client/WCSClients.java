/*
 * Keeps a single registry of connected clients, keyed by client id, plus a two-way token and
 * client id lookup. The registry is also a background thread, started on first access, that every
 * five minutes releases and drops clients whose authorization is older than the configured timeout
 * and which have no client connection attached.
 */
package com.norvanix.server.client;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.session.SessionDebugService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WCSClients extends Thread{
	private static Logger log = LoggerFactory.getLogger(WCSClients.class);
	private static WCSClients wcsClients;

    private final Map<String, WCSClient> wcsClientMap = new ConcurrentHashMap<String, WCSClient>();
    /**
     * One map holds both directions: each add puts clientId to token and token to clientId.
     */
    private final Map<String, String> tokenClientIdMap = Collections.synchronizedMap(new HashMap<String, String>());
	
	private WCSClients() {
		setName("WCSClients");
	}

	/**
	 * Synchronized so that concurrent first calls create and start only one thread.
	 */
	public static synchronized WCSClients getInstance() {
		if (wcsClients == null) {
			wcsClients = new WCSClients();
			wcsClients.start();
		}
		return wcsClients;
	}
	
	@Override
	public void run() {
        // Read once when the thread starts, so later changes to the setting are not picked up. It
        // is compared with elapsed milliseconds.
        long timeout = Settings.CLIENT_TIMEOUT.getValue().intValue();
		while (true) {
			try {
				//Clear map from old clients
				sleep(5 * 60 * 1000);
				// Removing through the iterator of the ConcurrentHashMap is allowed while other
				// threads add or remove entries.
				Iterator<Map.Entry<String, WCSClient>> iterator = wcsClientMap.entrySet().iterator();
    			while(iterator.hasNext()) {
    				Map.Entry<String, WCSClient> entry = iterator.next();
    				WCSClient wcsClient = entry.getValue();
                    // Release expired clients without connection
                    long alive = System.currentTimeMillis() - wcsClient.getClientConfig().getAuthDate().getTime();
                    // Example: with a timeout of 600000, a client authorized 700000 ms ago is
                    // released only if getClient() returns null. A client that is still connected
                    // is kept, however old it is.
                    if (alive > timeout) {
                        if (wcsClient.getClient() == null) {
                            log.info("Release wcsClient by timeout - " + wcsClient);
                            wcsClient.release();
                            iterator.remove();
                        }
                    }
                }
			} catch (InterruptedException e) {
				// Interruption is the only way out of the loop. Any other exception is logged and
				// the sweep runs again after the next sleep.
				log.info("WCSClients interrupted");
				break;
			} catch (Exception e) {
				log.error("Error in WCSClients",e);
			}
		}
	}

    public Collection<WCSClient> list() {
        return Collections.unmodifiableCollection(wcsClientMap.values());
    }

    public void add(String clientId, String token, WCSClient wcsClient) {
        wcsClientMap.put(clientId, wcsClient);
        tokenClientIdMap.put(clientId, token);
        tokenClientIdMap.put(token, clientId);

        SessionDebugService.getInstance().applyIfEnabled(wcsClient);
        // debug level logging for client
        if (Settings.CLIENT_LOG_FORCE_DEBUG.getValue().booleanValue()) {
            wcsClient.forceLoggerLevel(Level.DEBUG);
        }
    }

    public String getClientIdByToken(String token) {
        return tokenClientIdMap.get(token);
    }

    /**
     * Clears both directions of the token lookup before removing the client, and returns null if
     * the id was not registered.
     */
    public WCSClient remove(String clientId) {
        String token = tokenClientIdMap.remove(clientId);
        if (token != null) {
            tokenClientIdMap.remove(token);
        }
        return wcsClientMap.remove(clientId);
    }

    public WCSClient findByClientId(String clientId) {
        return wcsClientMap.get(clientId);
    }

    /**
     * Case-insensitive, and returns the first match in the map's iteration order, or null if none
     * matches.
     */
    public WCSClient findByLogin(String login) {
        for (WCSClient wcsClient : list()) {
            if (login.equalsIgnoreCase(wcsClient.getClientConfig().getLogin())) {
                return wcsClient;
            }
        }
        return null;
    }
}
