/*
 * Turns on or off the forwarding of websocket message logs to a client. The client is picked by
 * the sessionId of a ConnectionFilter bound from the request map. Failures from the node are
 * logged at debug level and passed to processRemoteException. That helper reports
 * ClientNotFoundException as not found with the node's message and anything else as an internal
 * error without text.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.ConnectionFilter;
import com.norvanix.server.commons.rmi.operations.exception.ClientNotFoundException;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/logger")
public class RestLoggerController {
	private static Logger log = LoggerFactory.getLogger(RestLoggerController.class);
	private static ObjectMapper objectMapper = new ObjectMapper();
	
	static
	{
		objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}
	
	
	
	/** Enables sending of websocket messages log to client via websocket.
	 * 
	 * 
	 * 
	 * @param params request
	 * 
	 */
	@RestMapping("/enable_client_log")
	public void enableLogging(Map<String, Object> params)
	{
				
		
		// Unlike the other handlers, this one leaves the request parameters out of its log line.
		log.info("handleRequest /rest-api/logger/enable" );
		 
		// Conversion happens before the try, so a map that does not fit ConnectionFilter does not
		// pass through processRemoteException.
		ConnectionFilter connectionFilter = objectMapper.convertValue(params, ConnectionFilter.class);
		
		try
		{
			
			// Both sessionId and logLevel come from the same bound filter; disable_client_log
			// reads only sessionId.
			nodeApi.enableLogging(connectionFilter.getSessionId(), connectionFilter.getLogLevel());
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/logger/enable, got exception", e);
			
			 
			processRemoteException(e, e.getMessage());
			
		}
	}
	
	
	
	/** Disables sending of websocket messages log to client via websocket.
	 * 
	 * 
	 * 
	 * @param params request
	 * 
	 */
	@RestMapping("/disable_client_log")
	public void disableLogging(Map<String, Object> params)
	{
				
		
		log.info("handleRequest /rest-api/logger/disable" );
		 
		ConnectionFilter connectionFilter = objectMapper.convertValue(params, ConnectionFilter.class);
								
		try
		{
			nodeApi.disableLogging(connectionFilter.getSessionId());
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/logger/disable, got exception", e);
			
			processRemoteException(e, e.getMessage());
		}
	}
	
	
	
	/** Tries to process remote exceptions thrown by nms.
	 * 
	 * 
	 * 
	 * @param e exception
	 * 
	 * @param additionalMessage message passed to client along with exception
	 * 
	 */
	private void processRemoteException(Throwable e, String additionalMessage)
	{
		if (e != null)
		{
			// Only ClientNotFoundException becomes a not-found response. Both callers pass
			// e.getMessage() as additionalMessage, so the client sees the node's own text.
			if (e instanceof ClientNotFoundException)
			{
				throw new NotFoundException(additionalMessage);
			}
			else
			{
				// Other failures lose their message and cause and produce a bare internal error.
				throw new InternalErrorException();
			}
		}
		
		else
		{
			throw new InternalErrorException();
		}
	}
	
	
	
	/**
	 * Nms API
	 */
	
	
	private final NodeApi nodeApi = Server.getNodeApi();
}
