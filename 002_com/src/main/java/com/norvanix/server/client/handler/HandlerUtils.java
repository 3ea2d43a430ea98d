/*
 * Dispatches a named client request to a public two-argument method on the application invoker
 * found by reflection. Argument 0 is converted to the method's second parameter type. If the
 * method, or the same method in the direct superclass, carries Filtered, the converted Context
 * goes to the REST method named by the annotation, and the handler runs only with the REST result.
 * REST errors become status objects that are passed through the API, tagged with the originating
 * context's id, and sent to the client as failure events.
 */
package com.norvanix.server.client.handler;

import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.commons.filter.Filtered;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.Context;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.norvanix.server.commons.rmi.data.impl.Message;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.operations.exception.AppLookupException;
import com.norvanix.server.commons.util.RestUtils;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.ws.json.JsonUtil;
import com.norvanix.util.AmfConverter;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerUtils {
    private static final Logger log = LoggerFactory.getLogger("HandlerUtils");

    private static final JsonUtil jsonUtil = JsonUtil.getInstance();

    public static void processRequest(final IClient client, Invoker invoker, String methodName, CallArguments arguments)
            throws Exception {
        log.trace("Invoker class " + invoker.getClass().getName());
        // Throws NoSuchMethodException when no method with this name takes IClient as its first
        // parameter.
        Method method = findMethod(invoker, methodName);
        if (method != null) {
        	Object arg;
        	// findMethod only returns methods with exactly two parameters, so index 1 always
        	// exists.
        	Class argClass = method.getParameterTypes()[1];        	
    		// Handlers that take CallArguments get the raw arguments and skip conversion and REST
    		// filtering entirely.
    		if (argClass.equals(CallArguments.class)) {
    			method.invoke(invoker, client, arguments);
    		} else {
	        	//TODO: argClass may be primitive and must be handled in other way
	    		if (argClass.equals(String.class)) {
	    			arg = arguments.getArgumentAsString(0);
	    		} else {
	    			// Any other parameter type is built from argument 0 read as a map, through
	    			// JsonUtil.
	    			arg = jsonUtil.fromMap(arguments.getArgumentAsMap(0), argClass);
	    		}
	        	Filtered filtered = getFiltered(invoker, method);
	            if (filtered != null) {
	                if (arg instanceof Context) {
	                    Context context = (Context) arg;
	                    
	                    // The client's app key, when it has one, and its client id as session id
	                    // overwrite whatever the client sent, so REST sees the server-side
	                    // identity.
	                    if (client.getAppKey() != null) context.setAppKey(client.getAppKey());
	                    context.setSessionId(client.getClientId());
	                    processThroughREST(client, context, filtered, invoker, method);
	                } else {
	                    throw new IllegalArgumentException("Object from client should be child of Context class");
	                }
	            } else {
	                method.invoke(invoker, client, arg);
	            }
    		}
        } else {
            throw new NoSuchMethodException(methodName);
        }
    }

    /**
     * The response is asynchronous, so exceptions thrown by the handler are only logged and never
     * reach processRequest's caller.
     */
    private static <T extends Context> void processThroughREST(final IClient client, final T context, Filtered filtered, final Invoker invoker, final Method method) {
        ManagerApiConnection.instance().queryApiAsyncThenDo(client.getRestClientConfig(), filtered.value(), context, false, (res, err) -> {
        	if (err == null) {
                try {
					Object object = res;
					// The handler receives the REST response object, not the context sent, so its
					// parameter type must accept what the REST method returns.
					method.invoke(invoker, client, object);
                } catch (Exception e) {
                    log.error("Failed to invoke method " + (method != null ? method.getName() : null) + " for client " + client, e);
                    if (res instanceof Stream) {
                        log.error("Stream " + (Stream) res);
                    }
                }
        	} else if (err instanceof AppLookupException) {
                log.error("App not found", err);
                Status status = new Status();
                status.setStatus(ConnectionStatus.FAILED.toString());
                status.setInfo("App not found");
                status.setApiMethod("ConnectionStatusEvent");
    			client.call("fail", AmfConverter.convert(status));
    			client.disconnect(1000, "Disconnected by error on REST method /connect");
        	} else {
                // Chooses the status event name from the REST method name. Unlisted names fall to
                // ErrorStatusEvent.
                switch (filtered.value()) {
                	case "call":
                	case "hangup":
                	case "hold":
                	case "unhold":
                	case "sendDtmf":
                		processRestException(client, err, "CallStatusEvent", context);
                        break;
                	case "transfer":
                		processRestException(client, err, "TransferStatusEvent" , context);
                        break;
                	case "subscribe":
                		processRestException(client, err, "SubscriptionStatusEvent" , context);
                        break;
                	case "sendMessage":
                		//TODO: check message status payload processing
                		String eventName = "MessageStatusEvent";
                		Status status = RestUtils.exceptionToStatus(err);
                		if (context instanceof Message) status.setId(((Message) context).getId());
                        status.setApiMethod(eventName);
                        try {
                        	// If the API call fails, the locally built status, already carrying
                        	// the message id, is sent unchanged. A returned status replaces it and
                        	// may drop that id.
                        	status = ManagerApiConnection.instance().getApiMethodResult(client.getRestClientConfig(), eventName, status, true);
                        } catch (Exception excp) {}
            			client.call("fail", AmfConverter.convert(status));
                        break;
                	case "connect":
                		// A filter rejection goes to the client without the API round trip. Any
                		// other error records the context's app key on the client first. Both
                		// paths end in a disconnect.
                		if (err instanceof RemoteFilterException) {
                			status = RestUtils.exceptionToStatus(err);
                            status.setApiMethod("ConnectionStatusEvent");
        			        client.call("fail", AmfConverter.convert(status));
                		} else {
		                	client.setAppKey(context.getAppKey());
	                		processRestException(client, err, "ConnectionStatusEvent" , context);
                		}
			        	//disconnects in case of REST method call fail
                		client.disconnect(1000, "Disconnected by error on REST method /connect");
                        break;
                	case "publishStream":
                	case "playStream":
                	case "stopStream":
                	case "pauseStream":
                	case "unPublishStream":
                	case "snapshot":
                		processRestException(client, err, "StreamStatusEvent" , context);
                        break;
                	case "sendXcapRequest":
                		processRestException(client, err, "XcapStatusEvent" , context);
                        break;
                	// Data errors are sent as a DataStatusEvent call carrying only the operation
                	// id, status and info, not as "fail".
                	case "OnDataEvent":
                		//TODO: check data status payload processing
                		Status st = RestUtils.exceptionToStatus(err);
                		Data dataStatus = new Data();
                		if (context instanceof Data) dataStatus.setOperationId(((Data) context).getOperationId());
                		dataStatus.setStatus(st.getStatus());
                		dataStatus.setInfo(st.getInfo());
            			client.call("DataStatusEvent", AmfConverter.convert(dataStatus));
                		break;
                	case "submitBugReport":
                		processRestException(client, err, "BugReportStatusEvent" , context);
                        break;                        
                	case "sessionDebug":
                		processRestException(client, err, "SessionDebugStatusEvent" , context);
                        break;
                	default:
                		processRestException(client, err, "ErrorStatusEvent" , context);
                		break;
                }
        	}
        });
    }

    /**
     * Turns an error into a status, adds the client's REST context, and lets the API method named
     * by eventName rewrite it; if that call fails, the local status is kept. The id and event name
     * are set afterwards, so they survive whatever the API returns. Example: a failed hangup on a
     * Call yields a CallStatusEvent with that call's id.
     */
    public static void processRestException(IClient client, Throwable err, String eventName, Object context) {
		Status status = RestUtils.exceptionToStatus(err);
		client.injectRestContext(status);
        try {
        	status = ManagerApiConnection.instance().getApiMethodResult(client.getRestClientConfig(), eventName, status, true);
        } catch (Exception excp) {}
		if (context != null) {
			// Only Call, Message and Stream contexts carry an id here; other contexts leave the
			// status id as it came back.
			if (context instanceof Call) status.setId(((Call) context).getCallId());
			else if (context instanceof Message) status.setId(((Message) context).getId());
	        else if (context instanceof Stream) status.setId(((Stream) context).getMediaSessionId());
		}
		status.setApiMethod(eventName);
        client.call("fail", AmfConverter.convert(status));
    }

    /**
     * Uses public methods only, including inherited ones, and returns the first name match whose
     * two parameters start with exactly IClient. If several overloads match, which one wins
     * depends on the order getMethods returns.
     */
    private static Method findMethod(Invoker invoker, String methodName) {
    	Method[] methods = invoker.getClass().getMethods();
    	for (int i=0; i<methods.length; i++) {
    		Method method = methods[i];
    		if (methodName.equals(method.getName())) {
    			Class[] classes = method.getParameterTypes();
    			//possible arg types: (IClient, CallArguments) or (IClient, arg.class)
    			if (classes.length == 2 && classes[0].equals(IClient.class)) return method;
    		}
        }
        return null;
    }

    /**
     * Looks only at the method itself and then at the direct superclass's public method with the
     * same signature; deeper ancestors and interfaces are not searched.
     */
    private static Filtered getFiltered(Invoker invoker, Method method) {
        if (method.isAnnotationPresent(Filtered.class)) {
            return method.getAnnotation(Filtered.class);
        } else {
            // search for annotation if method defined in superclass
            Class superclass = invoker.getClass().getSuperclass();
            if (superclass != null) {
                try {
                    // getMethod throws rather than returning null when the superclass lacks the
                    // method, and that case is logged at debug and treated as unfiltered.
                    Method superMethod = superclass.getMethod(method.getName(), method.getParameterTypes());
                    if (superMethod != null && superMethod.isAnnotationPresent(Filtered.class)) {
                        return superMethod.getAnnotation(Filtered.class);
                    }
                } catch (NoSuchMethodException e) {
                    log.debug("Failed to find method " + method.getName() + " in superclass");
                }
            }
        }
        return null;
    }
}
