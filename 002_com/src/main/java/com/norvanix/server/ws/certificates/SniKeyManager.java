/*
 * Wraps another extended X.509 key manager so a TLS server built on SSLEngine can pick its
 * certificate by the host name the client sent through SNI. When that name has no usable alias,
 * the choice falls back to the wrapped manager. Chain and key lookups and server alias listing go
 * straight to the delegate, and the SNI path uses those same lookups to test an alias. Client-side
 * selection and socket-based server selection throw UnsupportedOperationException, so the wrapper
 * serves only engine-based server handshakes.
 */
package com.norvanix.server.ws.certificates;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.StandardConstants;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Allows to hint the server of requested server's hostname 
 * (more than one host can be hosted on the same IP address)
 * This key manager extends API {@link X509ExtendedKeyManager}
 */
public class SniKeyManager extends X509ExtendedKeyManager {

	private final X509ExtendedKeyManager delegate;

	public SniKeyManager(X509ExtendedKeyManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public String[] getClientAliases(String s, Principal[] principals) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String chooseClientAlias(String[] strings, Principal[] principals, Socket socket) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] getServerAliases(String s, Principal[] principals) {
		return delegate.getServerAliases(s, principals);
	}

	@Override
	public String chooseServerAlias(String s, Principal[] principals, Socket socket) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		// Reads the names from the handshake in progress; the cast assumes the engine hands out an
		// ExtendedSSLSession.
		ExtendedSSLSession session = (ExtendedSSLSession) engine.getHandshakeSession();
		String requestedHostName = null;
		// Only the first host-name entry counts; other SNI name types are skipped.
		for (SNIServerName name : session.getRequestedServerNames()) {
			if (name.getType() == StandardConstants.SNI_HOST_NAME) {
				requestedHostName = ((SNIHostName) name).getAsciiName();
				break;
			}
		}
		// The requested name is used directly as an alias, so it wins only when the delegate holds
		// both a chain and a key under exactly that name. A keystore alias "node1" matches only a
		// request for "node1"; otherwise the delegate picks by key type and issuers.
		if (requestedHostName != null && getCertificateChain(requestedHostName) != null &&
				getPrivateKey(requestedHostName) != null) {
			return requestedHostName;
		} else {
			return delegate.chooseEngineServerAlias(keyType, issuers, engine);
		}

	}

	@Override
	public X509Certificate[] getCertificateChain(String s) {
		return delegate.getCertificateChain(s);
	}

	@Override
	public PrivateKey getPrivateKey(String s) {
		return delegate.getPrivateKey(s);
	}
}
