package com.norvanix.server.ws.json;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json utility class provides convenient methods for marshalling and
 * unmarshalling objects to and from json.
 * Errors are logged; null or an empty string is returned instead.
 */
public class JsonUtil {
	private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);

	/**
	 * One ObjectMapper is shared by all callers through this instance.
	 */
	private static final JsonUtil instance = new JsonUtil();

	private ObjectMapper mapper = new ObjectMapper();

	public static JsonUtil getInstance() {
		return instance;
	}

	/**
	 * Returns null on any parse or mapping error, after logging it.
	 */
	public <T> T fromJson(String json, Class<T> clazz) {
		try {
			return mapper.readValue(json, clazz);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}
	
	public <T> T fromMap(Map<String,Object> map, Class<T> clazz) {
		try {
			return mapper.convertValue(map, clazz);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns an empty string on failure, so callers cannot tell it from a successful empty result
	 * by type.
	 */
	public <T> String toJson(T obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return "";
	}

	public <T> String toPrettyJson(T obj) {
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return "";
	}
}
