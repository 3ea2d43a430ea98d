/*
 * Exposes connection lookup, termination and log-level changes under /rest-api/connection. Each
 * handler binds the request map to ConnectionFilter or Connection and calls the shared NodeApi.
 * Handlers catch any throwable and log it at debug level. ConnectionNotFoundException becomes a
 * not-found response and other failures an internal error without a message, except in
 * set_log_level, which reports every failure as an internal error.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.ConnectionFilter;
import com.norvanix.server.commons.rmi.operations.exception.ConnectionNotFoundException;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/connection")
public class RestConnectionController {
	private static Logger log = LoggerFactory.getLogger(RestConnectionController.class);
	private static ObjectMapper objectMapper = new ObjectMapper();
	
	static
	{
		// Configured once at class load, so the shared mapper leaves out null-valued properties
		// when writing.
		objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}
	
	
	
	/** Looks for connections suiting given specifications.
	 * 
	 * 
	 * @param params request
	 * 
	 * @return list of such connections
	 * 
	 */
	@RestMapping("/find")
	public List<Connection> find(Map<String, Object> params)
	{
		
		log.info("handleRequest /rest-api/connection/find params:" + params );
	    
		// Binding runs outside the try, so a map that does not fit ConnectionFilter fails here and
		// bypasses the mapping below.
		ConnectionFilter connectionFilter = objectMapper.convertValue(params, ConnectionFilter.class);
		
		try
		{
			
			return nodeApi.findConnections(connectionFilter);
		}
		
		catch (Throwable e) 
		{
			// The stack trace is logged only at debug level; at info level only the request line
			// is kept.
			if (log.isDebugEnabled()) log.debug("/rest-api/connection/find, got exception", e);
			 
			if (e != null)
			{
				// If the node throws ConnectionNotFoundException, the client gets NOT FOUND; any
				// other throwable gives an internal error with no text.
				if (e instanceof ConnectionNotFoundException)
				{
					throw new NotFoundException("NOT FOUND");
				}
				
				else
				{
					throw new InternalErrorException();
				}
			}
			
			else
			{
				throw new InternalErrorException();
			}
		}
	}
	
	
	
	/** Looks for all connections.
	 * 
	 * 
	 * 
	 * @return list of all connections
	 * 
	 */
	@RestMapping("/find_all")
	public List<Connection> findAll()	{
		
		log.info("handleRequest /rest-api/connection/find_all" );
	    
		try
		{
			return nodeApi.getConnections();
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/connection/find_all, got exception", e);
			 
			if (e instanceof ConnectionNotFoundException)
			{
				throw new NotFoundException("NOT FOUND");
			}
			
			else
			{
				throw new InternalErrorException();
			}
		}
	}
	
	
	
	/** Terminates connection.
	 * 
	 * 
	 * 
	 * @param params request
	 * 
	 */
	@RestMapping("/terminate")
	public void terminate(Map<String, Object> params)
	{		
		 
		log.info("handleRequest /rest-api/connection/terminate params:" + params );
		 
		ConnectionFilter connectionFilter = objectMapper.convertValue(params, ConnectionFilter.class);
								
		try
		{
			
			// Only the filter's sessionId selects the connection to end.
			nodeApi.terminateConnection(connectionFilter.getSessionId());
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/connection/terminate, got exception", e);
			
			if (e instanceof ConnectionNotFoundException)
			{
				throw new NotFoundException("NOT FOUND");
			}
			
			else
			{
				throw new InternalErrorException();
			}
		}
	}
	
	
	
	/** Sets logging level for connection.
	 * 
	 * 
	 * 
	 * @param params request
	 * 
	 */
	@RestMapping("/set_log_level")
	public void setLogLevel(Map<String, Object> params)
	{
				
		
		log.info("handleRequest /rest-api/connection/set_log_level params:" + params );
		 
		// Both sessionId and logLevel are read from the bound Connection; its other fields are
		// ignored.
		Connection connection = objectMapper.convertValue(params, Connection.class);
		
		try
		{
			nodeApi.setLogLevelForConnection(connection.getSessionId(), connection.getLogLevel());
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/connection/set_log_level, got exception", e);
			
			// Even a ConnectionNotFoundException ends up here as an internal error, unlike in the
			// other handlers.
			throw new InternalErrorException();
			
		}
	}
	
	
	
	
	/**
	 * Nms API
	 */
	
	
	private final NodeApi nodeApi = Server.getNodeApi();
}
