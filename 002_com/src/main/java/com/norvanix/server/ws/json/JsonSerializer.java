package com.norvanix.server.ws.json;

import java.util.Map;

/**
 * The JSON mapping of JsonUtil under the names the agents and SFU handlers use.
 */
public class JsonSerializer extends JsonUtil {

	/**
	 * One eagerly built shared instance. Both methods only delegate, so null and error handling
	 * are JsonUtil's.
	 */
	private static final JsonSerializer instance = new JsonSerializer();

	public static JsonSerializer getInstance() {
		return instance;
	}

	public <T> T deserialize(Map<String, Object> map, Class<T> clazz) {
		return fromMap(map, clazz);
	}

	public <T> String serialize(T obj) {
		return toJson(obj);
	}
}
