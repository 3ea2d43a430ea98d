/*
 * Forwards data sent through `/RESTCallback/sendData` to the node. The parameters become a `Data`
 * object that goes to `NodeApi.sendData`, and any failure is logged at error level and reported as
 * an `InternalErrorException`.
 */
package com.norvanix.rest.server.rest_v1;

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

@RestMapping(value = "/RESTCallback")
public class RestCallbackController {

    private static Logger log = LoggerFactory.getLogger(RestCallbackController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    private final NodeApi nodeApi;

    public RestCallbackController() {
        this.nodeApi = Server.getNodeApi();
    }

    @RestMapping(value = "/sendData")
    public void handleRequest(Map<String, Object> params) {
        log.info("handleRequest sendData params:" + params);
        // Conversion happens inside the try block, so malformed parameters are also logged and
        // reported as an internal error.
        try {
            Data data = objectMapper.convertValue(params, Data.class);
            nodeApi.sendData(data);
        } catch (Throwable t) {
            log.error("Got remote exception while sending data to client!", t);
            throw new InternalErrorException();
        }
    }

}
