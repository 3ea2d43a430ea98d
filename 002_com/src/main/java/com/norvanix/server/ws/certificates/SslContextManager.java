/*
 * Builds and holds the process-wide TLS contexts for WebSocket connections. The server context
 * takes its keys from the configured JKS keystore through SniKeyManager, and the client context
 * uses the trust-all managers. The single instance builds both on first use, and reinit rebuilds
 * them under the same lock. Positive session cache size and timeout settings apply to both
 * contexts. getCertificateInfo reads from the keystore and key manager saved during the last
 * server-context build.
 */
package com.norvanix.server.ws.certificates;

import com.norvanix.oam.protocol.dto.CertificateInfoDto;
import com.norvanix.sdk.setting.Settings;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server SSL/TLS context.
 */
public class SslContextManager {
	private static final Logger log = LoggerFactory.getLogger("WSSslContext");

	private static final String PROTOCOL = "TLS";

	/**
	 * Serializes the constructor's build and every reinit, so two rebuilds never interleave their
	 * writes to keyStore and keyManager.
	 */
	private final Object lock = new Object();
	
	private SSLContext serverContext;
    private SSLContext clientContext;
    private X509KeyManager keyManager;
    private KeyStore keyStore;

    private SslContextManager() {
    	synchronized (lock) {
    		initContexts();
		}
    }

    /**
     * The holder's field is initialized only when getInstance first reads it, which gives a lazily
     * created singleton with no explicit locking.
     */
    private static interface InstanceHolder {
    	public SslContextManager INSTANCE = new SslContextManager();
    }
    
    public static SslContextManager getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
	private void initContexts() {
		SSLContext serverCtx = null;
		SSLContext clientCtx = null;
		try {
			try {
				serverCtx = createServerContext();
				clientCtx = createClientContext();
				// set session cache size
				if (Settings.SSL_SESSION_CACHE_SIZE.getValue() > 0) {
					serverCtx.getServerSessionContext().setSessionCacheSize(Settings.SSL_SESSION_CACHE_SIZE.getValue());
					clientCtx.getClientSessionContext().setSessionCacheSize(Settings.SSL_SESSION_CACHE_SIZE.getValue());
				}
				// set session timeout
				if (Settings.SSL_SESSION_TIMEOUT.getValue() > 0) {
					serverCtx.getServerSessionContext().setSessionTimeout(Settings.SSL_SESSION_TIMEOUT.getValue());
					clientCtx.getClientSessionContext().setSessionTimeout(Settings.SSL_SESSION_TIMEOUT.getValue());
				}
			} catch (Exception e) {
				// A failure while building or configuring either context is rethrown as an Error,
				// which leaves initContexts once the finally block has run.
				throw new Error("Failed to initialize the server-side SSLContext", e);
			}
		} catch (Exception e) {
			log.warn("Error initializing SslContextManager.", e);
		} finally {
			//set instance properties
			if (serverCtx != null && clientCtx != null) {
				serverContext = serverCtx;
				clientContext = clientCtx;
			}
		}
	}

    /**
     * Returns the server context with which to configure a server SSLEngine object.
     */
    public SSLContext getServerContext() {
        return serverContext;
    }

    /**
     * Returns the client context with which to configure a client SSLEngine object.
     */
    public SSLContext getClientContext() {
        return clientContext;
    }
    
    /**
     * Reinitializes SSL contexts. Contexts created anew. 
	 */
	public void reinit() {
		log.info("Reinit SSL context");
		synchronized (lock) {
			initContexts();
		}
	}

	private SSLContext createClientContext() throws Exception {
        SSLContext clientContext = SSLContext.getInstance(PROTOCOL);
        clientContext.init(null, TrustAllManagerFactory.getTrustManagers(), null);
        return clientContext;
    }

    private SSLContext createServerContext() throws Exception {
        // The JDK security property chooses the key-manager algorithm; SunX509 is used when it is
        // unset.
        String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
        if (algorithm == null) {
            algorithm = "SunX509";
        }
        
        //Use ExtendedX509KeyManager to handle SNI 
        X509ExtendedKeyManager defaultManager = null;
        keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new FileInputStream(com.norvanix.sdk.config.Config.getFullPath(Settings.WSS_KEYSTORE_FILE.getValue())), Settings.WSS_KEYSTORE_PASSWORD.getValue().toCharArray());
        
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
		kmf.init(keyStore, Settings.WSS_CERT_PASSWORD.getValue().toCharArray());
		// Keeps the last manager of each kind the factory returns: the plain one backs
		// getCertificateInfo, and the extended one is wrapped for SNI.
		for (KeyManager km: kmf.getKeyManagers()) {
			if (km instanceof X509KeyManager) {
				keyManager = (X509KeyManager) km;
			}
			if (km instanceof X509ExtendedKeyManager) {
				defaultManager = (X509ExtendedKeyManager) km;
			}
		}
		//Pass ExtendedX509KeyManager to SniKeyManager to support SNI
		SniKeyManager sniManager = new SniKeyManager(defaultManager);
		SSLContext context = SSLContext.getInstance(PROTOCOL);
		// With an extended manager the context gets only the SNI wrapper. Otherwise it takes the
		// factory's managers and no SNI selection happens. Null trust managers and random source
		// leave the provider defaults.
		context.init(defaultManager != null ? new KeyManager[]{sniManager} : kmf.getKeyManagers(), null, null);
        return context;
    }

	public CertificateInfoDto getCertificateInfo() {
		CertificateInfoDto info = null;
		try {
			Enumeration<String> aliases = keyStore.aliases();
			// Expects the keystore to hold at least one alias; only the first one listed is
			// reported.
			String alias = aliases.nextElement();
			info = new CertificateInfoDto();
			X509Certificate[] certificates = keyManager.getCertificateChain(alias);
			// Serial number and subject come from the leaf certificate at index 0. With no chain,
			// the returned object is left empty.
			if (certificates != null && certificates.length > 0) {
				X509Certificate serverCertificate = certificates[0];
				info.setSerialNumber(serverCertificate.getSerialNumber());
				info.setSubject(serverCertificate.getSubjectDN().getName());
			}
		} catch (KeyStoreException e) {
			log.error(e.getMessage(), e);
		}
		return info;
	}
}
