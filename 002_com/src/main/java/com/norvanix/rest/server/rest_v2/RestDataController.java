/*
 * Handles /rest-api/data/send by binding the request map to a Data object and passing it to the
 * node's sendData.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Data;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/data")
public class RestDataController {
	private static Logger log = LoggerFactory.getLogger(RestCallController.class);
	private static ObjectMapper objectMapper = new ObjectMapper();

    static
	{
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}
	
	
	
	/** Send data to client.
	 * 
	 * 
	 * @param params request
	 *
	 */
	@RestMapping("/send")
	public void send(Map<String, Object> params)
	{
		
		log.info("handleRequest /rest-api/data/send params:" + params );
	    
		try
		{
            // Binding sits inside the try, so a parameter map that cannot become Data is reported
            // the same way as a failed send.
            Data data = objectMapper.convertValue(params, Data.class);
            nodeApi.sendData(data);
		}

		catch (Throwable e)
		{
			// Unlike the other handlers, failures here are logged at error level with the stack
			// trace. The client receives an internal error with no message.
			log.error("Got remote exception while sending data to client!", e);
			throw new InternalErrorException();
		}
	}
	
	
	
	/**
	 * Nms API
	 */
	
	
	private final NodeApi nodeApi = Server.getNodeApi();
}
