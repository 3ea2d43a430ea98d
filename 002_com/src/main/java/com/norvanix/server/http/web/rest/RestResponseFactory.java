/*
 * Builds the JsonResponse objects the REST handlers return, pairing a status string of success or
 * failed with a data map that may hold a "message" entry.
 */
package com.norvanix.server.http.web.rest;

import com.norvanix.server.http.web.JsonResponse;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

public class RestResponseFactory {

    /**
     * The message is put under "message" only when non-empty, and the given map itself is changed.
     */
    private static JsonResponse getResponse(String message, Map<String, Object> data, String status) {
        if (!Strings.isNullOrEmpty(message))
            data.put("message", message);
        return new JsonResponse(status, data);
    }

    public static JsonResponse getFailedResponse(String message) {
        return getResponse(message, new HashMap<>(), RestResponseMessage.FAILED);
    }

    public static JsonResponse getSuccessResponse(String message) {
        return getResponse(message, new HashMap<>(), RestResponseMessage.SUCCESS);
    }

    /**
     * The caller's map passes through unchanged because the message is null.
     */
    public static JsonResponse getSuccessResponse(Map<String, Object> data) {
        return getResponse(null, data, RestResponseMessage.SUCCESS);
    }

    public static JsonResponse getSuccessResponse() {
        // With a null message getResponse never touches the map, so null data reaches JsonResponse
        // as is.
        return getResponse(null, null, RestResponseMessage.SUCCESS);
    }
}
