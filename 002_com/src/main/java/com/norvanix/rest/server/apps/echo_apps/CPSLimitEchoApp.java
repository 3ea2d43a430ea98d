package com.norvanix.rest.server.apps.echo_apps;

import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.RestRequestContext;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestOnError;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This application checks how many calls were received from client side
 * during every second since last call was received, if this value exceeds cpsLimit
 * then additional calls from the same IP address will be declined
 */

@RestMapping("/apps/CPSLimitEchoApp")
public class CPSLimitEchoApp {

	private static Logger log = LoggerFactory.getLogger(CPSLimitEchoApp.class);
	private HashMap<String,CPS> cpsmap = new HashMap<String,CPS>();

	private static ObjectMapper objectMapper = new ObjectMapper();
	static {
		objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}

    /**
     * CPS limit
     */
	private int cpsLimit = 999;

    /**
     * Method for configuring CPS limit
     * @param limit CPS limit
     */
	public void setCpsLimit(int limit) {
		cpsLimit = limit;
	}

	@RestMapping("/{method}")
	public Map<String, Object> handleRequest(Map<String, Object> params) {
		String method = RestRequestContext.getPathVariable("method");
		log.debug("handleRequest method: " + method + " params:" + params);

		if ("connect".equals(method) ){
			Connection connection = objectMapper.convertValue(params, Connection.class);
			Map<String, RestMethodConfig> config = new HashMap<>();
			RestMethodConfig mConfig = new RestMethodConfig();
			// With FAIL set for call and OnCallEvent, an exception thrown from this app makes the
			// server refuse the call instead of proceeding.
			mConfig.setRestOnError(RestOnError.FAIL);
			config.put("call", mConfig);
			config.put("OnCallEvent", mConfig);
			connection.setRestClientConfig(config);
			return objectMapper.convertValue(connection, Map.class);
		}
		
		// check that OnCall method
		if ("call".equals(method) || "OnCallEvent".equals(method)) {
			handleCall(params);
		}

		return params;
	}

	class CPS {
	    long time = 0;
	    int calls = 0;
	}

    /**
     * Checks number of calls from client during every second since last call
     * to handle situations when more calls per second appears after calls rate
     * was under limit for some time
     * @param params call request parameters
     */
	void handleCall(Map<String, Object> params) {
		// client IP parsed from the session id
		String clientIp = parseClientIP((String)params.get("sessionId"));
		// The per-IP map is a plain HashMap used without locking, so concurrent requests can race
		// on it.
		CPS cps;
		
		// get our cps object
		if( cpsmap.get(clientIp) == null ) {
			cps = new CPS();
			cpsmap.put(clientIp, cps);
		}
		else {
			cps = cpsmap.get(clientIp);
		}
		
		// increment calls received and check them against limit if one second expired		
		cps.calls++;
		long now = System.currentTimeMillis();
		long timeDifference = now - cps.time;
		log.debug("clientIp: " + clientIp + " cps.time: " + cps.time + " cps.calls: " + cps.calls + " timeDifference: " + timeDifference + " cpsLimit: " + cpsLimit);
		// Calls are counted from the first call onward and checked only once more than a second
		// has passed since the window start. For example, with limit 5, six calls spaced within
		// 1.2 s reject the sixth and reset the window.
		if ((timeDifference > 1000) && (cps.time != 0)) {
		    if (cps.calls > cpsLimit) {
                log.warn("Calls per second limit " + cpsLimit + " has been exceeded for client: " + clientIp);
                // Exceeded limit
                cps.time = now;
                cps.calls = 0;
                // Throwing means we dont allow this call
                throw new ForbiddenException();
            }
		    // Passed limit
            cps.time = now;
            cps.calls = 0;
        }
        else if (cps.time == 0) {
            cps.time = now;
        }
	}

	private String parseClientIP(String sessionId) {
		String res = sessionId;
		int colonIndex = sessionId.indexOf(":");
		if( colonIndex != -1) {
			res = res.substring(1, colonIndex);
		}
		return res;
	}
	
	void trace(String value) {
		System.out.println(value);
	}

	public class ForbiddenException extends RuntimeException {}
}
