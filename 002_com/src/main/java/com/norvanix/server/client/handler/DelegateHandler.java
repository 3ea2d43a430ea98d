/*
 * Stands between a transport client and the application handler named in the connection data.
 * connect and connection first go through the management REST API or event logger, then load the
 * application class reflectively into invoker, and also into flashHandler when that class
 * implements FlashHandler. All later calls forward to those fields. Until initialization succeeds,
 * stream callbacks do nothing or report false. The media-transport methods attach and detach a
 * websocket transport on a client already held in WCSClients.
 */
package com.norvanix.server.client.handler;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.listeners.SessionFailureException;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.ConnectionState;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.FlashHandler;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.filter.Filtered;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.util.RestUtils;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.client.AbstractFlashClient;
import com.norvanix.server.rtmfp.client.IStreamPromise;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.util.AmfConverter;
import com.google.common.base.Strings;

import java.util.Iterator;
import java.util.concurrent.CompletableFuture;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegate connections to ApplicationHandlers
 */
public class DelegateHandler implements FlashHandler {
	private final static Logger log = LoggerFactory.getLogger("DelegateHandler");
	
	/**
	 * Set only by initialize, so it stays null until a connect or connection call succeeds.
	 */
	protected Invoker invoker;
    protected FlashHandler flashHandler;
    
    static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Returns itself before initialization so callers always get a non-null parent.
     */
    @Override
    public Invoker getParent() {
		if (invoker != null) return invoker;
		return this;
	}

	/**
	 * Check application availability using REST method /connect and delegate connection to ApplicationHandler
	 * 
	 * @param IClient client, CallArguments arguments containing REST client config and context for /connect request.
	 * Result returns future of boolean if connection is accepted or refused to further processing
	 */
	@Override
	public CompletableFuture<Boolean> connect(IClient client, CallArguments arguments) {
		// Argument 0 carries the connection settings as a transfer object and is mapped field by
		// field onto Connection through Jackson.
		TransferObject transferObject = arguments.getArgumentAsTransferObject(0);
		Connection connection = objectMapper.convertValue(transferObject.getData(), Connection.class);
		//important step - create context session id here
		if (client instanceof AbstractFlashClient) {
			connection.setSessionId(((AbstractFlashClient)client).getContextSessionId());
		} else {
			connection.setSessionId(client.getClientId());
		}
		// An empty or missing app key falls back to "wcs3App".
		if (Strings.isNullOrEmpty(connection.getAppKey())) connection.setAppKey("wcs3App");
        return ManagerApiConnection.instance().queryApiAsync(null, "connect", connection, true)
            .handleAsync((context, e) -> {
            	// A failed REST call sends the client a "fail" status and closes it with code
            	// 1000, so connect completes with false.
            	if (e != null) {
            		Status status = RestUtils.exceptionToStatus(e);
        			client.call("fail", AmfConverter.convert(status));
        			client.disconnect(1000, "Disconnected by error on REST method /connect");
        			return false;
            	} else {
                    try {
            			initialize(client, connection);
                    } catch (Exception err) {
                        log.error("Can't create handler", err);
                        return false;
                    }
                	// The REST reply supplies the callback class, which is added to the original
                	// argument before it is passed on to the application's connect.
                	TransferObject argument = arguments.getArgumentAsTransferObject(0);
                	argument.setString("appCallbackClass", context.getAppCallbackClass());
            		// join blocks this async stage until the application's own connect future
            		// completes, and its boolean becomes the result.
            		return invoker.connect(client, arguments).join();
                }
        });
	}

	/**
	 * The Filtered annotation routes this call through the REST "connect" method first; connection
	 * receives the REST result and logs a CONNECTED event before loading the application class.
	 */
	@Filtered("connect")
	@Override
	public boolean connection(IClient client, Connection connection) {
		RemoteEventLogger.getInstance().logConnectionEvent(connection.getSessionId(), ConnectionState.CONNECTED, connection);
		
		try {
			initialize(client, connection);
		} catch (Exception e) {
			log.error("Can't create handler", e);
			return false;
		}

		return invoker.connection(client, connection);
	}
	
	/**
	 * Attaches a second transport to an already registered client whose id equals the auth token.
	 * Returns true once attached, even for a non-websocket transport. Returns false without
	 * disconnecting when no token is given, and disconnects with code 1000 when no client matches
	 * the token.
	 */
	public boolean connectMediaTransport(IClient client, Connection connection) {
        boolean res = false;
		if (connection.getAuthToken() != null) {
			WCSClient wcsClient = WCSClients.getInstance().findByClientId(connection.getAuthToken());	
		    if (wcsClient != null) {
		    	wcsClient.setWSTransport(client);
		    	if (client instanceof WSClient) {
		    		((WSClient)client).setParent(wcsClient.getClient());
		    	
		    		MediaSession wsMediaSession = wcsClient.getWCSClient().getWsMediaSession();
		    		if (wsMediaSession != null) {
		    	
		    	            SessionListener sessionListener;
		    	            Iterator<SessionListener> listeners = wsMediaSession.getSessionEventListeners().iterator();
		    	            while (listeners.hasNext()) {
		    	            	sessionListener = listeners.next();
		    	            
		    	            	try {
			    	            	sessionListener.onSessionEstablished(wsMediaSession);
								} catch (SessionFailureException e) {
		    	            		log.info("Session is already terminated: " + e.getDetail());
			    					// The transport stays attached even when a listener reports
			    					// the session has ended, but the call reports false.
			    					return false;
								}
		    	            }
			    		}
		    	} else {
		    		log.warn("WS transport is not websocket type!");
		    	}
		    	log.info("Added ws transport " + client + " to client " + wcsClient);
		    	res = true;
		    } else {
		    	client.disconnect(1000, "");
	        }
		}
		return res;
	}

	/**
	 * Clears the transport only if this client is the one currently attached. This keeps a
	 * disconnect from an older transport from removing a newer one. Returns true only in that
	 * case.
	 */
	public boolean disconnectMediaTransport(IClient client) {
		if (client instanceof WSClient) {
			String wsClientId = ((WSClient)client).getParent().getClientId();
			WCSClient wcsClient = WCSClients.getInstance().findByClientId(wsClientId);
			if (wcsClient != null) {
				if (client.equals(wcsClient.getWSTransport())) {
					wcsClient.setWSTransport(null);
					log.info("Media transport disconnected, client " + wcsClient);
					
					return true;
				}
			}
		}
		return false;
	}
	
    public void pong(IClient client, CallArguments arguments) {
    	if (client instanceof WSClient) {
    	 	WSClients.getInstance().handlePong(((WSClient) client).getChannel());
    	}
    }

	@Override
	public void fail(IClient client, String error) {
	}	

    private void initialize(IClient client, Connection connection) throws Exception{
    	// Loads the class without running its static initializers, using this class's loader. A
    	// class that is not an Invoker fails with ClassCastException, and one without a usable
    	// no-argument constructor fails in newInstance. Callers turn any failure into false.
    	Class<? extends Invoker> invokerClass = Class.forName(connection.getAppMainClass(), false, DelegateHandler.class.getClassLoader())
    			.asSubclass(Invoker.class);
    	Object obj = invokerClass.newInstance();
		invoker = (Invoker) obj;

	    if (obj instanceof FlashHandler) {
			flashHandler = (FlashHandler) obj;
		}
	    
	    // The client receives the app key and REST config only after the handler was created
	    // without error.
	    client.setAppKey(connection.getAppKey());
    	client.setRestClientConfig(connection.getRestClientConfig());
	}

	/**
	 * Before initialization there is no application to notify, so the result is false.
	 */
	@Override
	public CompletableFuture<Boolean> disconnect(IClient client, String reason) {
		if (invoker != null) {
			return invoker.disconnect(client, reason);
		} else {
			return CompletableFuture.completedFuture(false);
		}
	}

	@Override
	public void initStream(IClient client, CallArguments arguments) {
		if (flashHandler != null) {
			flashHandler.initStream(client, arguments);
		}
	}

	@Override
	public CompletableFuture<Boolean> onPublish(IClient client, StreamDescriptor streamDescriptor) {
		if (flashHandler != null) {
			return flashHandler.onPublish(client, streamDescriptor);
		} else {
			return CompletableFuture.completedFuture(false);
		}
	}

	@Override
	public void onUnpublish(IClient client, StreamDescriptor streamDescriptor) {
		if (flashHandler != null) {
			flashHandler.onUnpublish(client, streamDescriptor);
		}
	}

	@Override
	public CompletableFuture<Boolean> onSubscribe(IClient client, IStreamPromise streamPromise) {
		// With no stream handler, the promise is failed so the subscriber is not left waiting.
		if (flashHandler != null) {
			return flashHandler.onSubscribe(client, streamPromise);
		} else {
			streamPromise.failed();
			return CompletableFuture.completedFuture(false);
		}
	}

	@Override
	public void onUnsubscribe(IClient client, IStreamPromise streamDescriptor) {
		if (flashHandler != null) {
			flashHandler.onUnsubscribe(client, streamDescriptor);
		}
	}

    @Override
	public void onDataPacket(IClient client, StreamDescriptor streamDescriptor, String name, byte[] data) {
		if (flashHandler != null) {
			flashHandler.onDataPacket(client, streamDescriptor, name, data);
		}
	}

	@Override
	public void onAudioPacket(IClient client, StreamDescriptor streamDescriptor, int codecId, byte[] data) {
		if (flashHandler != null) {
			flashHandler.onAudioPacket(client, streamDescriptor, codecId, data);
		}
	}

	@Override
	public void onVideoPacket(IClient client, StreamDescriptor streamDescriptor, int codecId, byte[] data) {
		if (flashHandler != null) {
			flashHandler.onVideoPacket(client, streamDescriptor, codecId, data);
		}
	}

}
