/*
 * Answers every REST callback under /apps/EchoApp by logging the method path variable and the
 * params at info level, then returning the params unchanged as the response.
 */
package com.norvanix.rest.server.apps.echo_apps;

import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.RestRequestContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/apps/EchoApp")
public class EchoApp {

	private static Logger log = LoggerFactory.getLogger("EchoApp");

	@RestMapping("/{method}")
	public Map<String, Object> handleRequest (Map<String, Object> params) {
		String method = RestRequestContext.getPathVariable("method");
		log.info("handleRequest method: " + method + " params:" + params);
		return params;
	}
}
