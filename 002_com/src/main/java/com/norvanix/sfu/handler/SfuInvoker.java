/*
 * Handles one SFU client connection from connect to teardown. connection() filters by allowed
 * domains, pairs a media connection with its main connection through the auth token or creates a
 * new WCS client, has the REST API approve the ConnectionStatusEvent, and stores room name, pin
 * and nick name from the custom params. handleOffer creates a SfuSession on the first SDP,
 * attaches it to a room through RouteManager and drives renegotiation from session state changes,
 * while later SDP goes to the existing session. Fields hold per-connection state, so connection()
 * must run before handleOffer, which uses roomName, pin, nickName and roomContext; disconnect
 * closes the session and then releases or detaches the WCS client.
 */
package com.norvanix.sfu.handler;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.routing.RouteManager;
import com.norvanix.routing.logging.LogProvider;
import com.norvanix.sfu.room.Room;
import com.norvanix.routing.session.SfuSession;
import com.norvanix.routing.session.Session;
import com.norvanix.routing.session.SessionListener;
import com.norvanix.routing.session.SessionState;
import com.norvanix.track.model.Track;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.MainWCSClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.session.SessionManager;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.server.ws.json.JsonUtil;
import com.norvanix.util.AmfConverter;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFU implementation
 *
 */
public class SfuInvoker implements Invoker {

	/**
	 * Shared by all instances and used only when ASYNC_DISCONNECT is on, so client teardown then
	 * runs off the caller's thread.
	 */
	private static final ExecutorService DISCONNECT_EXECUTOR = ExecutorFactory.create("DISCONNECT-CLIENT");
	/**
	 * Read once when the class loads, since it is static final; later changes to the setting do
	 * not affect running instances.
	 */
	private static final boolean ASYNC_DISCONNECT = Settings.HANDLER_ASYNC_DISCONNECT.getValue();

	/**
	 * Client-side method that every message produced by SfuSession is delivered to.
	 */
	private static final String CALLBACK_METHOD = "sfuCallback";

	private static Logger LOG =  LoggerFactory.getLogger("SFUHandler");

	/**
	 * Per-room logger, null until connection() reads the custom params; handleOffer's outer error
	 * path checks it for null before use.
	 */
	private Logger logger;

	private LogProvider roomContext;
	private String roomName;
	private String pin;
	private String nickName;

	private SfuSession sfuSession = null;
	private Room roomController;

	/**
	 * No separate parent invoker: returns itself.
	 */
	@Override
	public Invoker getParent() {
		return this;
	}

    /**
     * Always completes with false without touching the client or the arguments.
     */
    @Override
    public CompletableFuture<Boolean> connect(IClient client, CallArguments params) {
        return CompletableFuture.completedFuture(false);
    }

	@Override
	public boolean connection(IClient client, Connection params) {
		LOG.info("onConnect client: " + client + "; params: " + params);
		IWSClient iWSClient = (IWSClient) client;

        String domain = client.getInternalUrl();
        String domainList = Settings.ALLOW_DOMAINS.getValue();
		if (domainList != null && !"".equals(domainList)) {
			String[] domains = domainList.split(",");
			Boolean allowedDomain = false;
			for (String allowed : domains) {
				int location = domain.indexOf(allowed);
				int end = location + allowed.length();
				if (location >= 0 && location < 7
						&& (location == 0 || domain.startsWith("//", location - 2))
						&& (end == domain.length() || ":/?".indexOf(domain.charAt(end)) >= 0)) allowedDomain = true;
			}
			if (!allowedDomain) {
                LOG.info("THIS DOMAIN IS NOT ALLOWED!!!");
				return false;
			}
		}

		//main and media connections
		if (params == null) {
			// A null Connection is accepted without creating a WCS client or reading room data, so
			// roomName, pin, nickName and roomContext stay unset.
			LOG.info("Connect's transferData are NULL");
			return true;
		}
		WCSClient wcsClient;
		String authToken;
		// A present auth token marks a media connection: the main client's WCSClient is moved from
		// the main id to this client's id under the same token, and its stored Connection replaces
		// params. Otherwise this is a main connection and its own client id becomes the token.
		if (params.getAuthToken() != null) {
			//media controller
			authToken = params.getAuthToken();
			// An unknown or empty token rejects the media connection before any registry change is
			// made.
			String mainClientId = WCSClients.getInstance().getClientIdByToken(authToken);
			if (Strings.isNullOrEmpty(mainClientId)) {
				return false;
			}
			wcsClient = WCSClients.getInstance().remove(mainClientId);
			params = wcsClient.getConnection();
			WCSClients.getInstance().add(client.getClientId(), authToken, wcsClient);
		} else {
			authToken = client.getClientId();
			wcsClient = WcsClientFactory.createClient(client, params, authToken);
		}
		// Class names are cleared and the token and ESTABLISHED status are stamped before params
		// are sent to the REST API.
		params.setAppMainClass(null);
		params.setAppCallbackClass(null);
		params.setAuthToken(authToken);
		params.setStatus(ConnectionStatus.ESTABLISHED.toString());


		// Needs a "custom" map inside params; if it is absent this throws NullPointerException,
		// while absent keys just leave the fields null.
		Map<String, Object> custom = (Map<String,Object>) params.getCustom().get("custom");
		roomName = (String) custom.get("roomName");
		pin = (String) custom.get("pin");
		nickName = (String) custom.get("nickName");
		roomContext = LogProvider.create(roomName, nickName);
		logger = roomContext.getLogger(SfuInvoker.class);

		try {
			if (params.getRestClientConfig() != null) {
				LOG.info("RestClientConfig for client " + params.getSessionId() + ":\n" +
						JsonUtil.getInstance().toPrettyJson(params.getRestClientConfig()));
			}
			// The REST config and urlServer are stripped from params before the REST call, so
			// neither reaches the client in getUserData.
			params.setRestClientConfig(null);
			params.removeCustom("urlServer");

			iWSClient.injectRestContext(params);
			// A RestResponseException or RemoteFilterException refuses the connection, so
			// getUserData, getVersion and client binding are then skipped.
			Connection apiResult = ManagerApiConnection.instance().
					getApiMethodResult(iWSClient.getRestClientConfig(), "ConnectionStatusEvent", params, true);

			client.call("getUserData", AmfConverter.convert(apiResult));
		} catch (RestResponseException | RemoteFilterException e) {
			LOG.error("ConnectionStatusEvent rejected for client " + client.getClientId(), e);
			return false;
		}

		if (LOG.isDebugEnabled()) {
			LOG.info("Version - " + Config.getInstance().getVersion());
		}
		client.call("getVersion", Config.getInstance().getVersion());

		// The transport client is bound to the WCS client only after REST approval and version
		// delivery.
		wcsClient.setClientAndSendNotification(client);

		if (LOG.isDebugEnabled()) {
			LOG.info("getRtmpClients " + WCSClients.getInstance());
		}
		LOG.info("Connected client: " + wcsClient.getClientConfig());
		return true;
	}

	/**
	 * The first call builds the session, attaches it to the room named in connection(), adds the
	 * listener and then applies the SDP; later calls only pass new SDP to the existing session. If
	 * building fails the client gets "failed" with the exception message and is disconnected with
	 * code 1000.
	 */
	public void handleOffer(IClient client, String sdp) {
		if (sfuSession != null) {
			try {
				sfuSession.setRemoteSdp(sdp);
			} catch (Exception e) {
				logger.error("Failed miserably", e);
			}
		} else {
			try {
				sfuSession = new SfuSession(m -> client.call(CALLBACK_METHOD, m), nickName, roomContext);
				roomController = RouteManager.getInstance().attachSession(sfuSession, roomName, pin);
				sfuSession.addListener(new SessionListener() {
					
					@Override
					public void onTracksRemoved(Session session, List<Track> tracks) {
					}
					
					@Override
					public void onTracksAdded(Session session, List<Track> track) {}
					
					// Local offers and answers go to the client as setRemoteSdp tagged "offer" or
					// "answer"; a received offer triggers createAnswer; reaching STABLE starts a
					// new offer at once, and a failure to create it closes the session.
					@Override
					public void onStateChanged(Session session, SessionState state) {
						logger.info("Negotiation needed " + state + " " + session.getId() + " tracks " + session.getTracks().size());
						String sdp = session.getLocalSdp();
						switch (state) {
							case OFFER_CREATED:
								client.call("setRemoteSdp", new StringPair(sdp, "offer"));
								break;
							case ANSWER_CREATED:
								client.call("setRemoteSdp", new StringPair(sdp, "answer"));
								break;
							case OFFER_RECEIVED:
								try {
									sfuSession.createAnswer();
								} catch (Exception e) {
									logger.error("Failed to create answer", e);
								}
								break;
							case STABLE:
								try {
									session.createOffer();
								} catch (Exception e) {
									logger.error("Failed to create offer", e);
									session.close();
								}
								break;
							default:
								break;
						}
					}

					@Override
					public void onStable(Session session) {}

					// Disposal of the session disconnects the client with code 1000 and reason
					// SFU_SESSION_CLOSED.
					@Override
					public void onDisposed(Session session) {
						client.disconnect(1000, "SFU_SESSION_CLOSED");
					}
				});
				sfuSession.setRemoteSdp(sdp);
			} catch (Exception e) {
				if (logger != null) {
					logger.error("Failed to process client's offer", e);
				}
				LOG.error("Failed to process client's offer", e);
				client.call("failed", e.getMessage());
				client.disconnect(1000, e.getMessage());
			}
		}
	}
	
	/**
	 * Messages that arrive before the session is attached to a room are dropped without notice.
	 */
	public void handleMessage(IClient client, String message) {
		if (roomController != null) {
			roomController.sendMessage(sfuSession, message);
		}
	}
	
    /**
     * Ignored until both room and session exist; the room name, pin and nick name come from the
     * request, not from the values stored by connection().
     */
    public void handleStreamRequest(IClient client, SfuJoinParams parameters) {
        if (roomController != null && sfuSession != null) {
            roomController.changeQuality(sfuSession, parameters.getRoomName(), parameters.getPin(), parameters.getNickName());
        }
    }

	/**
	 * The session is closed and cleared first whether or not a WCS client is registered; with none
	 * registered the result is false.
	 */
	@Override
	public CompletableFuture<Boolean> disconnect(IClient client, String reason) {
		if (sfuSession != null) {
			sfuSession.close();
			sfuSession = null;
		}
		WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
		if (wcsClient != null) {
			if (ASYNC_DISCONNECT) {
				return disconnectAsync(wcsClient, reason);
			} else {
				return closeClient(wcsClient, reason);
			}
		}
		return CompletableFuture.completedFuture(false);
	}

	/**
	 * Runs closeClient on DISCONNECT_EXECUTOR and wraps any failure in CompletionException, so the
	 * returned future completes exceptionally.
	 */
	private CompletableFuture<Boolean> disconnectAsync(WCSClient wcsClient, String reason) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return closeClient(wcsClient, reason).get();
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}, DISCONNECT_EXECUTOR);
	}

	/**
	 * Media clients are unregistered and closed. Main clients without keep-alive are unregistered
	 * and their softphone released, while keep-alive ones only have their calls cleared. A
	 * DISCONNECTED ConnectionStatusEvent is then sent for any non-null client.
	 */
	private CompletableFuture<Boolean> closeClient(WCSClient wcsClient, String reason) {
		LOG.info("Disconnect client: " + wcsClient);
		roomContext.shutdown();

		if (wcsClient != null) {
			if (wcsClient instanceof  MediaWCSClient) {
				WCSClients.getInstance().remove(wcsClient.getClient().getClientId());
				((MediaWCSClient) wcsClient).close();
			} else if (wcsClient instanceof MainWCSClient) {
				if (LOG.isDebugEnabled()) {
					LOG.info("Shutdown FlashClient: " + wcsClient.getClientConfig().getLogin());
				}
				ISoftphone softphone = wcsClient.getSoftphone();
				if (!wcsClient.getClientConfig().isKeepAlive()) {
					if (LOG.isDebugEnabled()) {
						LOG.info("Shutdown MainWCSClient: " + wcsClient.getClientConfig().getLogin());
					}
					WCSClients.getInstance().remove(wcsClient.getClient().getClientId());

					if (softphone != null) {
						try {
							softphone.release(reason);
						} catch (Exception e) {
							LOG.error("Can not release softphone! Possible leak", e);
						}
					}
					if (LOG.isDebugEnabled()) {
						LOG.info("Release sip account in pool: " + wcsClient.getClientConfig().getLogin());
					}
				} else {
					if (softphone != null) {
						softphone.getCalls().clearCalls(reason);
					}
				}
			}

			// send disconnected event to rest API
			IClient client = wcsClient.getClient();
			Status status = new Status();
			status.setAppKey(client.getAppKey());
			status.setSessionId(client.getClientId());
			status.setStatus(ConnectionStatus.DISCONNECTED.toString());
			ManagerApiConnection.instance().notifyApiAsync(client.getRestClientConfig(), "ConnectionStatusEvent", status, false);

			// Keep-alive clients are not removed from WCSClients; they are only unbound from their
			// transport, while others are released.
			if (wcsClient.getClientConfig().isKeepAlive()) {
				if (client instanceof WSClient) {
					WSClients.getInstance().removeClient(((WSClient)client).getChannel());
				}
				wcsClient.setClientAndSendNotification(null);
			} else {
				wcsClient.release();
			}

			return CompletableFuture.completedFuture(true);
		} else {
			return CompletableFuture.completedFuture(false);
		}
	}

	/**
	 * WebSocket pongs are passed to WSClients by channel, and RTMFP pongs reset the matching
	 * session's keep-alive; other client types are ignored.
	 */
	public void handlePong2(IClient client, CallArguments param) {
		if (client instanceof WSClient) {
			WSClients.getInstance().handlePong(((WSClient)client).getChannel());
		} else if (client instanceof RtmfpClient) {
			int sessionId = ((RtmfpClient)client).getSessionId();
			com.norvanix.server.rtmfp.session.Session session = SessionManager.getInstance().getSession(sessionId);
			if (session != null) {
				session.resetKeepAlive(false);
			} else {
				LOG.warn("Session not found with id " + sessionId + " for pong");
			}
		}
	}

}
