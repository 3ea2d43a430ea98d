/*
 * Starts, stops and lists HLS stream providers under /rest-api/hls. startup validates the stream
 * name, checks through NodeApi that the stream exists, then obtains a provider from the
 * HLSStreamManager singleton. terminate closes a provider only if the manager already holds one
 * for the name. find_all returns the node's provider map. Not-found cases and unsupported names or
 * formats become REST exceptions; other exceptions are not caught here.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.exception.UnsupportedStreamNameException;
import com.norvanix.server.hls.HLSStreamManager;
import com.norvanix.server.hls.HLSStreamProvider;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.StreamFilter;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/hls")
public class RestHLSController {
	private static Logger log = LoggerFactory.getLogger(RestHLSController.class);
	private static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The validator lets startup reject unsupported stream names before the node is queried.
     */
    private RestValidator validator = RestValidator.getInstance();
	
	static
	{
		objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}
	
	
	
	/** Starts new HLS provider.
	 * 
	 * 
	 * @param params request
	 *
	 */
	@RestMapping("/startup")	
	public void startup(Map<String, String> params)	{
		
		log.info("handleRequest /rest-api/hls/startup params: " + params);
	    
		// The manager calls use only the filter's name field, while findStreams receives the whole
		// filter.
		StreamFilter streamFilter = objectMapper.convertValue(params, StreamFilter.class);
		
		// The order matters: an invalid name stops before findStreams, and a missing stream stops
		// before a provider is obtained. That provider's handle is released at once rather than
		// kept.
		try
		{
            // validate streamName
            validator.validateStreamName(streamFilter.getName());

			// check media stream exists
			nodeApi.findStreams(streamFilter);
			
			// create HLS stream provider
			HLSStreamManager.getInstance().getProvider(streamFilter.getName()).release();
		}
		
		catch (StreamNotFoundException e) 
		{
			
			throw new NotFoundException("NOT FOUND");
			
		}

        catch (UnsupportedStreamNameException | FormatNotSupportedException e)
        {
            // A bad stream name and an unsupported format are both reported as illegal arguments,
            // carrying the original message.
            throw new IllegalArgumentsException(e.getMessage());
        }
	}
	
	
	
	/** Terminates HLS provider.
	 * 
	 * 
	 * 
	 * @param params request
	 * 
	 */
	@RestMapping("/terminate")
	public void terminate(Map<String, String> params)
	{		
		 
		log.info("handleRequest /rest-api/hls/terminate params: " + params );
		 
		StreamFilter streamFilter = objectMapper.convertValue(params, StreamFilter.class);
								
		// Checking hasProvider first means an unknown name gives NOT FOUND without getProvider
		// being called.
		if(HLSStreamManager.getInstance().hasProvider(streamFilter.getName())) {
			HLSStreamProvider provider = null;
			try {
				provider = HLSStreamManager.getInstance().getProvider(streamFilter.getName());
			} catch (FormatNotSupportedException e) {
				throw new NotFoundException(e.getMessage());
			}
			provider.close();
		}else
		{
			throw new NotFoundException("NOT FOUND");
		}
	}
	
	
	
	/** Looks for all HLS providers.
	 * 
	 * 
	 * 
	 * @return list of all HLS providers
	 * 
	 */
	@RestMapping("/find_all")
	public Map<String,Map<String, String>> findAll()	{
		
		Map<String, Map<String, String>> hlsProviders = nodeApi.getHLSProviders();

		// An empty map is reported as NOT FOUND instead of being returned as an empty result.
		if(!hlsProviders.isEmpty()) {
			return hlsProviders;
		}else
		{
			throw new NotFoundException("NOT FOUND");
		}
	}
	
	
	

	
	/**
	 * Nms API
	 */
	
	
	private final NodeApi nodeApi = Server.getNodeApi();
	

}
