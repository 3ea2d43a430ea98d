/*
 * Serves as a minimal IWSClient that only watches for a registered callback. call sets the
 * registered flag when the method name is "registered" and ignores everything else; the setters
 * are no-ops and most getters return null.
 */
package com.norvanix.watchdog.tests;

import com.norvanix.server.client.IWSClient;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationClient implements IWSClient {

	private static Logger log = LoggerFactory
			.getLogger(RegistrationClient.class);

	/**
	 * volatile so a write made in call() from any thread is seen by the polling loop in
	 * SIPRegDoesNotWorkTest.
	 */
	public volatile boolean registered = false;

	@Override
	public void call(String method, Object... args) {

		if ("registered".equals(method)) {
			registered = true;
			if (log.isDebugEnabled())
				log.debug("state is changed to REGISTERED");
		}

	}

	@Override
	public String getClientIp() {
		return null;
	}

	@Override
	public String getPageUrl() {
		return null;
	}

	@Override
	public String getClientId() {
		return "RegistrationClientFromWatchDog";
	}

	@Override
	public void setClientId(String clientId) {

	}

	@Override
	public String getInternalUrl() {
		return null;
	}

	@Override
	public void setPageUrl(String pageUrl) {

	}

	@Override
	public void disconnect(int flag, String message) {

	}

	@Override
	public <T extends IContext> T injectRestContext(T ctx) {
		// The session id is the fixed client id, and the app key is "defaultApp".
		ctx.setAppKey(getAppKey());
		ctx.setSessionId(getClientId());
		return ctx;
	}

	@Override
	public String getAppKey() {
		return "defaultApp";
	}

	@Override
	public void setAppKey(String appKey) {
	}

	@Override
	public Map<String, RestMethodConfig> getRestClientConfig() {
		return null;
	}

	@Override
	public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig) {

	}

	@Override
	public void binaryCall(byte[] data) {
		
	}
	
}
