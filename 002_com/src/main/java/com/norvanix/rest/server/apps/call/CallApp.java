/*
 * Echo handler: each request under /apps/CallApp/{method} is logged with its method path variable
 * and body, and the same map is returned unchanged.
 */
package com.norvanix.rest.server.apps.call;

import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.RestRequestContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example Application that handle all requests.
 */
@RestMapping("/apps/CallApp")
public class CallApp {

	private static Logger log = LoggerFactory.getLogger(CallApp.class);

	@RestMapping("/{method}")
	public Map<String, Object> handleRequest(Map<String, Object> data) {
		String method = RestRequestContext.getPathVariable("method");

		log.info("handleRequest method: " + method + " params:" + data);

		return data;
	}
}
