/*
 * Supplies digest credentials to the NIST SIP stack's authentication helper from the ClientConfig.
 * Each call builds a new UserCredentials whose getters read the config at the moment they are
 * called. The challenged transaction and the realm are ignored.
 */
package com.norvanix.sip;

import com.norvanix.sdk.client.ClientConfig;

import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import javax.sip.ClientTransaction;

public class ClientCredentialsManager implements AccountManager {

	private ClientConfig config;

	public ClientCredentialsManager(ClientConfig clientConfig) {
		this.config = clientConfig;
	}

	public UserCredentials getCredentials(ClientTransaction challengedTransaction, String realm) {

		// The anonymous credentials keep a reference to the config instead of copies, so a
		// password or domain changed on it later is what the next challenge sees.
		return new UserCredentials() {
			@Override
			public String getPassword() {
				return config.getPassword();
			}

			//The domain of the SIP realm at the server
			public String getSipDomain() {
				return config.getDomain();
			}

			@Override
			public String getUserName() {
				return config.getAuthenticationName();
			}
		};
	}

	public ClientConfig getClientConfig() {
		return config;
	}
}
