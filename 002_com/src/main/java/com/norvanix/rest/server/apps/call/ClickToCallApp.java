/*
 * Hands each new connection an account from a fixed, preconfigured pool and tracks that account's
 * state from later events. A connect request is converted to a Connection and bound by
 * AccountManager to an available CALL account. The reply is that account's own connection data,
 * carrying the caller's media providers. Later events look up the account by sessionId: a
 * REGISTERED status marks it REGISTERED, and a DISCONNECTED status marks it FREE again.
 */
package com.norvanix.rest.server.apps.call;

import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.RestRequestContext;
import com.norvanix.rest.server.account.Account;
import com.norvanix.rest.server.account.AccountManager;
import com.norvanix.rest.server.account.AccountState;
import com.norvanix.rest.server.account.AccountType;
import com.norvanix.server.commons.rmi.data.impl.Connection;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example click-to-call application. Number of allowed connections is
 * limited so developer must predefine allowed connections and
 * registration data of that connections in the accounts file
 * conf/apps/click-to-call/accounts.xml.
 */
@RestMapping("/apps/ClickToCallApp")
public class ClickToCallApp{

	private static Logger log = LoggerFactory.getLogger("ClickToCallApp");

	private static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Stays null if loading the accounts file fails in the static block, which only logs the
	 * error.
	 */
	private static AccountManager accountManager;

	static {
		objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		try {
			accountManager = new AccountManager("conf/apps/click-to-call/accounts.xml");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private Connection handleConnect(Connection connection) {
		log.info("CONNECTION:" + connection.toString());

		// Null here means no CALL account is available, which is reported as an
		// IllegalStateException below.
		Account account = accountManager.getAccountForNewConnection(AccountType.CALL);
		if (account != null) {
			// Records the incoming connection against the chosen account.
			accountManager.updateAccount(account.getId(), connection);
			Connection account_connection = account.createConnection();
			// The reply carries the account's registration data but keeps the media providers the
			// client offered.
			account_connection.setMediaProviders(connection.getMediaProviders());
			return account_connection;
		} else {
			throw new IllegalStateException("No accounts found");
		}
	}

	@RestMapping("/{method}")
	public Map<String, Object> handleRequest(Map<String, Object> data) {
		String method = RestRequestContext.getPathVariable("method");

		log.debug("handleRequest method: " + method + " params:" + data);

		if ("connect".equals(method)) {
			Connection connection = objectMapper.convertValue(data, Connection.class);
			connection = handleConnect(connection);

			// Serialized without null fields because of the NON_NULL inclusion set in the static
			// block.
			return objectMapper.convertValue(connection, Map.class);
		} else {
			String sessionId = (String) data.get("sessionId");

			// May be null for an unknown session id; each branch checks for that before changing
			// any state.
			Account account = accountManager.findAccountBySessionId(sessionId);
			if ("RegistrationStatusEvent".equals(method)) {

				String status = (String) data.get("status");
				if(status.equals("REGISTERED")) {
					if(account != null) {
						accountManager.setAccountState(account.getId(), AccountState.REGISTERED);
					}
				}
			} else if ("ConnectionStatusEvent".equals(method)) {

				String status = (String) data.get("status");
				if(status.equals("DISCONNECTED")) {
					if(account != null) {
						accountManager.setAccountState(account.getId(), AccountState.FREE);
					}
				}
			}

			return data;
		}
	}
}
