package com.norvanix.server.http.web;

import java.util.Map;

/**
 * Answer of the admin web API: a status (see RestResponseMessage) and its data.
 */
public class JsonResponse {

    private final String status;
    /**
     * The map is kept as given and getData returns that same map.
     */
    private final Map<String, Object> data;

    public JsonResponse(String status, Map<String, Object> data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
