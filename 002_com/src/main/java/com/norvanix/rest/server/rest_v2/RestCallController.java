/*
 * Exposes call operations under /rest-api/call. Each handler logs the request, binds the parameter
 * map to a call-related value or reads string keys from it, and hands the result to the shared
 * NodeApi. Any throwable from the node is caught, logged at debug level, and rethrown as a REST
 * exception. startup maps its errors itself; the other handlers go through processRemoteException.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.CallStartup;
import com.norvanix.server.commons.rmi.data.impl.DTMF;
import com.norvanix.server.commons.rmi.data.impl.SipCallFilter;
import com.norvanix.server.commons.rmi.operations.exception.CallNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.SoundFileNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamAlreadyInjectedException;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/call")
public class RestCallController {
	private static Logger log = LoggerFactory.getLogger(RestCallController.class);
	private static ObjectMapper objectMapper = new ObjectMapper();
	
	static
	{
		// Runs once at class load, so the shared mapper leaves out null-valued properties whenever
		// it writes a value.
		objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}
	
	
	
	/** Starts new call.
	 * 
	 * 
	 * @param params request
	 * 
	 */
	@RestMapping("/startup")	
	public void startup(Map<String, Object> params)	{

		
		log.info("handleRequest /rest-api/call/startup params:" + params );
	    
		// Binding runs before the try, so a map that cannot become a CallStartup fails here and is
		// not turned into a conflict or internal error by the handler below.
		CallStartup callStartup = objectMapper.convertValue(params, CallStartup.class);
		
		try
		{
			nodeApi.createCall(callStartup);
		}
		catch (Throwable e) 
		{
			// The stack trace reaches the log only when debug logging is on; at info level only
			// the request line above is kept.
			if (log.isDebugEnabled()) log.debug("/rest-api/call/startup, got exception", e);
			
			// Only URL and stream conflicts become a conflict response. Every other failure,
			// including a not-found from the node, becomes an internal error carrying the original
			// message.
			if (e instanceof UrlConflictException || e instanceof StreamConflictException)
			{
				throw new ConflictException(e.getMessage());
			}
			
			else
			{
			
				throw new InternalErrorException(e.getMessage());
			}
		}
	}
	
	
	
	/** Looks for calls suiting given specifications.
	 * 
	 * 
	 * @param params request
	 * 
	 * @return list of such calls
	 * 
	 */
	@RestMapping("/find")
	public List<Call> find(Map<String, Object> params)
	{
		
		log.info("handleRequest /rest-api/call/find params:" + params );
	    
		SipCallFilter callFilter = objectMapper.convertValue(params, SipCallFilter.class);
		
		try
		{
			
			return nodeApi.findCalls(callFilter);
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/call/find, got exception", e);
			
			// A CallNotFoundException from the node becomes a not-found response with the text NO
			// SUCH CALL. The helper throws on every path, so the return below is not reached.
			processRemoteException(e, "NO SUCH CALL");
			
			return null;
		}
	}
	
	
	
	/** Looks for all calls.
	 * 
	 * 
	 * 
	 * @return list of all calls
	 * 
	 */
	@RestMapping("/find_all")
	public List<Call> findAll()	{
		
		log.info("handleRequest /rest-api/call/find_all" );
	    
		try
		{
			return nodeApi.getCalls();
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/call/find_all, got exception", e);
			
			// Here a not-found from the node is reported with the text NO CALLS FOUND.
			processRemoteException(e, "NO CALLS FOUND");
			
			return null;
		}
	}
	
	
	
	/** Terminates call.
	 * 
	 * 
	 * 
	 * @param params request
	 * 
	 */
	@RestMapping("/terminate")
	public void terminate(Map<String, Object> params)
	{		
		 
		log.info("handleRequest /rest-api/call/terminate params:" + params );
		 
		// Only the callId of the bound Call is used; other fields in the request are bound and
		// then ignored.
		Call call = objectMapper.convertValue(params, Call.class);
								
		try
		{
			
			nodeApi.hangup(call.getCallId());
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/call/terminate, got exception", e);
			
			processRemoteException(e, "NOT FOUND");
		}
	}
	
	
	
	/** Injects sound file to call.
	 * 
	 * 
	 * 
	 * @param params request
	 * 
	 */
	@RestMapping("/inject_sound")
	public void injectSound(Map<String, Object> params)
	{
				
		
		log.info("handleRequest /rest-api/call/inject_sound params:" + params );
		 
		
		try
		{
			
			// The casts run inside the try, so a non-string callId or fileName raises a
			// ClassCastException, which the helper reports as an internal error. A missing key
			// passes null on to the node. The third argument is always false.
			nodeApi.injectSound((String) params.get("callId"), (String) params.get("fileName"), false);
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/call/inject_sound, got exception", e);
			
			// The node's own message is forwarded, so a SoundFileNotFoundException, for example,
			// gives a not-found response carrying that exception's text.
			processRemoteException(e, e.getMessage());
		}
	}
	
	
	
	/** Injects stream to call.
	 * 
	 * 
	 * 
	 * @param params request
	 * 
	 */
	@RestMapping("/inject_stream/startup")
	public void injectStream(Map<String, Object> params)
	{
				
		
		log.info("handleRequest /rest-api/call/inject_stream/startup params:" + params );
		 
		
		try
		{
			// As with inject_sound, the casts happen inside the try. A
			// StreamAlreadyInjectedException becomes a conflict and a StreamNotFoundException
			// becomes a not-found, both carrying the node's message.
			nodeApi.injectStream((String) params.get("callId"), (String) params.get("streamName"));
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/call/inject_stream/startup, got exception", e);
			
			processRemoteException(e, e.getMessage());
		}
	}
	
	
	
	/** Detaches stream from call.
	 * 
	 * 
	 * 
	 * @param params request
	 * 
	 */
	@RestMapping("/inject_stream/terminate")
	public void terminateInjectStream(Map<String, Object> params)
	{
				
		
		log.info("handleRequest /rest-api/call/inject_stream/terminate params:" + params );
		 
		
		try
		{
			nodeApi.terminateInjectStream((String) params.get("callId"));
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/call/inject_stream/terminate, got exception", e);
			
			processRemoteException(e, e.getMessage());
		}
	}
	
	
	
	
	/** Sends DTMFs via call.
	 * 
	 * 
	 * 
	 * @param params request
	 * 
	 */
	@RestMapping("/send_dtmf")
	 public void sendDTMF(Map<String, Object> params)
	 {
		 
		log.info("handleRequest /rest-api/call/send_dtmf params:" + params );
		 
		DTMF dtmf = objectMapper.convertValue(params, DTMF.class);
		
		try
		{
			nodeApi.sendDTMF(dtmf);
		}
		
		catch (Throwable e) 
		{
			if (log.isDebugEnabled()) log.debug("/rest-api/call/send_dtmf, got exception", e);
			
			// Any of the three not-found exceptions is reported with the fixed text NOT FOUND
			// rather than the node's message.
			processRemoteException(e, "NOT FOUND");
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
			// Never returns normally. The three not-found exceptions give a not-found response
			// with additionalMessage, a StreamAlreadyInjectedException gives a conflict, and
			// anything else is wrapped as an internal error.
			if (e instanceof CallNotFoundException || e instanceof SoundFileNotFoundException || e instanceof StreamNotFoundException)
			{
				throw new NotFoundException(additionalMessage);
			}
			
			else if (e instanceof StreamAlreadyInjectedException)
			{
				throw new ConflictException(additionalMessage);	
			}
			
			else
			{
				// Unlike the other branches, this one passes the throwable itself rather than
				// additionalMessage.
				throw new InternalErrorException(e);
			}
		}
		
		else
		{
			throw new InternalErrorException(additionalMessage);
		}
	}
	
	
	
	/**
	 * Nms API
	 */
	
	
	private final NodeApi nodeApi = Server.getNodeApi();
	
}
