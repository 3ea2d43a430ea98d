package com.norvanix.server.license.activation;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reply of the licence server to an activation, deactivation or ping request: a JSON object with
 * "status" ("OK" or "ERROR") and "result" (the activation code, "deactivated", or the error text).
 */
public class ActivationResponse {

    private String status;
    private String result;

    public static ActivationResponse parse(String data) throws IOException {
        if (data == null || data.trim().isEmpty()) {
            throw new IOException("Empty response");
        }
        JsonNode node = new ObjectMapper().readTree(data);
        // "status" is required and "result" is optional.
        if (node == null || !node.isObject() || node.get("status") == null) {
            throw new IOException("No status in response: " + data);
        }
        ActivationResponse response = new ActivationResponse();
        // A status that is not text becomes null, and getError then returns null.
        response.status = node.get("status").getTextValue();
        JsonNode result = node.get("result");
        // A missing or JSON null result becomes null, text keeps its value, and anything else
        // becomes JSON text. For example, {"code":1} becomes "{\"code\":1}" and 5 becomes "5".
        response.result = result == null || result.isNull() ? null : result.isTextual() ? result.getTextValue() : result.toString();
        return response;
    }

    public String getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    /**
     * On an ERROR status the result carries the error text.
     */
    public String getError() {
        // Only the exact, case-sensitive "ERROR" status yields an error text.
        return "ERROR".equals(status) ? result : null;
    }

    @Override
    public String toString() {
        return "ActivationResponse{status='" + status + "', result='" + result + "'}";
    }
}
