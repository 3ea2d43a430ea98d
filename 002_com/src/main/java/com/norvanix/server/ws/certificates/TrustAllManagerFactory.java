/*
 * Supplies one shared X.509 trust manager whose check methods return without throwing for any
 * chain, so every peer certificate is accepted, and whose accepted-issuer list is empty.
 * SslContextManager passes it to the client context. As a TrustManagerFactorySpi, it returns the
 * same manager and ignores both init calls.
 */
package com.norvanix.server.ws.certificates;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Creates a trust manager that trusts all certificates. It is used only
 * for the client side of the WSS connection.
 */
public class TrustAllManagerFactory extends TrustManagerFactorySpi {
	/**
	 * One instance is shared by every array getTrustManagers returns; each call builds a new
	 * one-element array.
	 */
	private static final TrustManager TRUST_ALL = new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};

	public static TrustManager[] getTrustManagers() {
		return new TrustManager[] { TRUST_ALL };
	}

	@Override
	protected TrustManager[] engineGetTrustManagers() {
		return getTrustManagers();
	}

	@Override
	protected void engineInit(KeyStore keystore) throws KeyStoreException {
	}

	@Override
	protected void engineInit(ManagerFactoryParameters managerFactoryParameters)
			throws InvalidAlgorithmParameterException {
	}
}
