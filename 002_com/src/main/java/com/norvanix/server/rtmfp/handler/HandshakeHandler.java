package com.norvanix.server.rtmfp.handler;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.crypto.KeyExchange;
import com.norvanix.server.rtmfp.handshake.Cookie;
import com.norvanix.server.rtmfp.handshake.request.EndpointRequest;
import com.norvanix.server.rtmfp.handshake.request.RequestMessage;
import com.norvanix.server.rtmfp.handshake.response.CertificateResponse;
import com.norvanix.server.rtmfp.handshake.response.KeyringResponse;
import com.norvanix.server.rtmfp.handshake.response.ResponseMessage;
import com.norvanix.server.rtmfp.session.SessionManager;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input handler for the RTMFP handshake
 * 
 * <p>
 * Request: {@link RequestMessage}
 * 
 * <p>
 * Response: {@link ResponseMessage}
 */
public class HandshakeHandler extends SimpleChannelUpstreamHandler {
	private static final Logger logger = LoggerFactory.getLogger("HandshakeHandler");
	/**
	 * Cookie cleanup runs at most once per this interval, so an expired cookie can stay in the map
	 * for up to about twice this long.
	 */
	private static final long COOKIE_TIMEOUT_MS = 1000 * 60; // 1 minute
	private static final long KEYRING_TIMEOUT_MS = 95000; // slightly more than 1 minute
	/**
	 * Keyed by the hex form of the cookie nonce; an entry is removed once the client returns it in
	 * a keying request.
	 */
	private final HashMap<String, Cookie> cookies = new HashMap<String, Cookie>();
	/**
	 * Keeps sent keying responses by cookie key so a repeated keying request gets the same answer
	 * instead of a second session.
	 */
	private final HashMap<String, KeyringResponse> keyringCache = new HashMap<String, KeyringResponse>();
	private final Object cookieLock = new Object();
	private final Object cacheLock = new Object();
	private final Object clientLock = new Object();
	private final byte[] responseTemplate;
	private long lastCookieCleanup;
	private long lastKeyringCleanup;
	
	
	/**
	 * Constructor
	 */
	public HandshakeHandler() {
		lastCookieCleanup = System.currentTimeMillis();
		lastKeyringCleanup = System.currentTimeMillis();

		// Laid out as 4 fixed leading bytes, 64 bytes read from HexUtil's stream at offset 4, then
		// 9 fixed bytes at offset 68: 4 + 64 + 9 = 77.
		responseTemplate = new byte[77];

		byte[] firstFour = new byte[] {
				0x01, 0x0A, 0x41, 0x0E
		};

		System.arraycopy(firstFour, 0, responseTemplate, 0, firstFour.length);
		try {
			// The return value of read is not checked, so fewer than 64 bytes read leaves zeros in
			// that part of the template.
			HexUtil.getInputStream().read(responseTemplate, 4, 64);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		byte[] lastBytes = new byte[] { 0x02, 0x15, 0x02, 0x02, 0x15, 0x05, 0x02, 0x15, 0x0e
		};

		System.arraycopy(lastBytes, 0, responseTemplate, 68, lastBytes.length);

	}

	/**
	 * Answers a handshake request with a certificate or a keying response.
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		RequestMessage received = (RequestMessage) e.getMessage();
		SocketAddress clientAddress = e.getRemoteAddress();
		ResponseMessage response = received.createResponse();
		response.setSessionId(received.getSessionId());
		response.setTime(HandshakeCrypto.currentTime());

		// Age of the request in milliseconds; over 30 seconds the reply gets marker 11 and no echo
		// time.
		long diff = new Date().getTime() - received.getTimestamp();

		if (diff > 30000) {
			response.setMarker((byte) 11);
		} else {
			response.setMarker((byte) 15);
			// Echo time is the client's 16-bit time plus the request age in RTMFP time units,
			// truncated back to a short.
			response.setEchoTime((short) ((received.getTime() & 0xFFFF) + (HandshakeCrypto.toRtmfpTime(diff) & 0xFFFF)));
		}

		response.setFarId(received.getFarId());

		if (response instanceof CertificateResponse) {
			if (logger.isDebugEnabled()) {
				logger.debug("Starting handshake with " + clientAddress);
			}
			
			// first part of handshake negotiation, reply with certificate and
			// cookie which just echoes tag and sets a timeout.

			response.setTag(received.getTag());
			
			// The cast assumes every request whose response is a CertificateResponse is an
			// EndpointRequest.
			Cookie cookie = new Cookie(received.getTag(), ((EndpointRequest)received).getEndpoint());

			response.setCookie(cookie.getNonce());
			
			String cookieKey = HexUtil.bytesToHex(cookie.getNonce());
			if (logger.isDebugEnabled()) {
				logger.debug("Created cookie " + cookieKey);
			}
			synchronized (cookieLock) {
				cookies.put(cookieKey, cookie);
				// Runs while cookieLock is already held; the nested synchronized on the same lock
				// is reentrant.
				removeExpiredCookies();
			}

			// Cookie size is fixed at 64 here, regardless of the actual nonce length.
			response.setCookieSize(64);
			((CertificateResponse) response).setCertificate(responseTemplate);
			
		} else if (response instanceof KeyringResponse) {
			// second part of handshake, client has sent cookie back and we
			// reply with handshake

			if (logger.isDebugEnabled()) {
				logger.debug("Received keying from " + clientAddress);
			}
			
			String cookieKey = HexUtil.bytesToHex(received.getCookie());

			// multiple threads could receive the cookie back from the client at
			// once, so synchronize.
			Cookie cookie = null;
			// Looking up and removing the cookie under one lock means only one thread can take a
			// given cookie and create a session for it.
			synchronized (cookieLock) {
				cookie = cookies.get(cookieKey);
				if (cookie != null) {
					cookies.remove(cookieKey);
					if (logger.isDebugEnabled()) {
						logger.debug("Found cookie for client " + clientAddress + ", cookie " + cookieKey);
					}
				}
			}

			// if cookie is null then this could an extra IKeying packet sent
			// after a cookie has already been created and sent
			if (cookie == null) {
				synchronized (cacheLock) {
					// A cached hit reuses the earlier keyring ID and nonce, so a resent keying
					// request maps to the already created session.
					KeyringResponse r = keyringCache.get(cookieKey);
					if (r != null) {
						// Previously received request, resend the response so
						// the client can continue
						((KeyringResponse) response).setKeyringId(r.getKeyringId());
						response.setNonceSize(r.getNonceSize());
						response.setNonce(r.getNonce());
						if (logger.isDebugEnabled()) {
							logger.debug("Found keying response in cashe for " + clientAddress + " cookie " + cookieKey);
						}
					} else {
						logger.warn("Received IKeying from " + clientAddress + " with unrecognized cookie " + cookieKey); 
						// An unknown cookie with no cached response gets no reply at all.
						return;
					}
				}
			}else
			{
				/*
				 * Create new client and save
				 */
				String clientId = clientAddress.toString() + "/" + Settings.IP_LOCAL.getValue() + ":" + Settings.RTMFP_PORT.getValue();
				RtmfpClient client = new RtmfpClient();
				client.setClientId(clientId);
				client.setAddress(clientAddress);
				// When bound to the wildcard address, the configured local IP is used in the
				// context session ID, since the bound address is not a usable host.
				if(Settings.RTMFP_ADDRESS.getValue()[0].isAnyLocalAddress()){
					String ip = Settings.IP_LOCAL.getValue();
					client.setContextSessionId(clientAddress.toString() + "/" + ip + ":" + Settings.RTMFP_PORT.getValue());
				}else {
					client.setContextSessionId(clientAddress.toString() + "/" + Settings.RTMFP_ADDRESS.getValue()[0] + ":" + Settings.RTMFP_PORT.getValue());
				}
				client.getAddresses().add(clientAddress.toString());


				// at this point we have found a cookie so now we derive the
				// keys from the keying data and create a session.
				KeyExchange keyExchange = cookie.deriveKeys(received.getPublicKey(), received.getNonce(), received.getCertificate());

				synchronized (clientLock) {
					// Session creation is serialized across threads; the new session ID becomes
					// the keyring ID sent back to the client.
					cookie.setSequence(SessionManager.getInstance().createSession(received.getFarId(), keyExchange.getDecryptKey(), keyExchange.getEncryptKey(), client).getSessionId());
				}

				((KeyringResponse) response).setKeyringId(cookie.getSequence());
				response.setNonceSize(cookie.getPayload().length);
				response.setNonce(cookie.getPayload());
			}

			// if we made it this far, we should cache the request to cover the
			// client re-sending the cookie after the handshake has been sent
			synchronized (cacheLock) {
				// Both the new and the resent response are cached, overwriting any earlier entry
				// for the key.
				keyringCache.put(cookieKey, (KeyringResponse) response);
				removeExpiredKeyrings();
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Handshake done for " + clientAddress);
			}
		}

		e.getChannel().write(response, e.getRemoteAddress());
	}

	/**
	 * Remove expired cookies
	 */
	private void removeExpiredCookies() {
		synchronized (cookieLock) {
			// Skips the scan if the last one was less than COOKIE_TIMEOUT_MS ago.
			if (System.currentTimeMillis() - lastCookieCleanup < COOKIE_TIMEOUT_MS) {
				return; // throttle
			}

			Iterator<Map.Entry<String, Cookie>> itr = cookies.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Cookie> cookie = itr.next();
				if (cookie.getValue().isExpired()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Removing expired cookie " + cookie.getKey());
					}
					itr.remove();
				}
			}
			lastCookieCleanup = System.currentTimeMillis();
		}
	}

	/**
	 * Remove any KeyringResponses which have expired from the cache
	 */
	private void removeExpiredKeyrings() {
		synchronized (cacheLock) {
			// Skips the scan if the last one was less than KEYRING_TIMEOUT_MS ago.
			if (System.currentTimeMillis() - lastKeyringCleanup < KEYRING_TIMEOUT_MS) {
				return; // throttle
			}

			Iterator<Map.Entry<String, KeyringResponse>> itr = keyringCache.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, KeyringResponse> kr = itr.next();
				if (kr.getValue().isExpired()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Removing expired keyring from cache " + kr.getKey());
					}
					itr.remove();
				}
			}
			lastKeyringCleanup = System.currentTimeMillis();
		}
	}

	/**
	 * Lists the stored cookie keys, each followed by a semicolon.
	 */
	private String getCookieKeys() {
		synchronized (cookieLock) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {
				sb.append(entry.getKey());
				sb.append(";");
			}
			return sb.toString();
		}
	}
}
