/*
 * Sends a context object as JSON by HTTP POST to the URL registered for its application, and
 * returns the object the remote end sends back. One pooled HTTP client per instance is built from
 * the timeout and connection-limit settings. postForObject first checks that the application
 * declares the method, builds the URL with appUrl, optionally signs the body, and posts it.
 * handleErrorResponse turns 4xx and 5xx statuses into RestResponseException, and the reply body is
 * then parsed into the sent object's class. An empty reply yields the sent object, and a
 * Connection reply is size-checked by validateRestContent, which only logs.
 */
package com.norvanix.rest.client;

import com.norvanix.persistence.service.ServerAppService;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Context;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;
import com.norvanix.server.commons.rmi.operations.exception.UnrecognizedRestException;
import com.norvanix.server.commons.util.Utils;
import com.google.common.base.Strings;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {

    private static Logger log = LoggerFactory.getLogger("RestClient");

    /**
     * Shared by all instances; NON_NULL leaves null fields out of both the posted body and the
     * logged dumps.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Built once in the constructor; every postForObject call leases a connection from its pool.
     */
    private CloseableHttpClient client;

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    public RestClient() {
        // The setting is in seconds; for example, 5 becomes 5000 ms each for connecting, waiting
        // for a pooled connection, and socket read inactivity.
        int timeout = Settings.REST_REQUEST_TIMEOUT.getValue();

        // constructing client with timeouts
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout*1000)
                .setConnectionRequestTimeout(timeout*1000)
                .setSocketTimeout(timeout*1000)
                .build();

        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // The same limit is used per route and in total, so requests to one application host may
        // take the whole pool; once it is exhausted, a request waits up to the connection request
        // timeout.
        connectionManager.setDefaultMaxPerRoute(Settings.REST_MAX_CONNECTIONS.getValue());
        connectionManager.setMaxTotal(Settings.REST_MAX_CONNECTIONS.getValue());

        client = HttpClients.custom().setDefaultRequestConfig(requestConfig).setConnectionManager(connectionManager).build();
    }

    /**
     * Returns either the remote object or the given object unchanged. HTTP 4xx and 5xx statuses
     * surface as RestResponseException, and every other failure surfaces as
     * UnrecognizedRestException.
     */
    public <T extends Context> T postForObject(String method, T data) {

        if (log.isDebugEnabled()) log.debug("postForObject data: " + data + " method: " + method);

        CloseableHttpResponse response = null;
        try {

            // checking if application handles this REST method
            if (!ServerAppService.getInstance().appContainsRestMethod(data.getAppKey(), method)) {
                if (Strings.isNullOrEmpty(data.getAppKey()))
                    {if (log.isDebugEnabled()) log.debug("Method " + method + " not available for app " + data.getAppKey());}
                else
                    log.info("Method " + method + " not available for app " + data.getAppKey());
                // Nothing is sent, and the caller gets its own object back, the same as for an
                // empty reply.
                return data;
            }

            // The suffix is appended only after the application check, so that check uses the bare
            // method name while the URL uses the suffixed one; for example, "connect" with ".x"
            // becomes "connect.x".
            String prop = System.getProperty("rest_method_extension");
            if (prop != null)
                method += prop;

            // checking if data contains application key
            String appKey = data.getAppKey();
            if (appKey == null) {
                log.info("Data " + data + " can not contain app key for method " + method);
                return data;
            }

            String url = appUrl(appKey, method);

            log.info("SEND REST OBJECT ==>\nURL:" + url + "\nOBJECT:\n" + objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(data));

            HttpPost request = new HttpPost(url);

            // This compact string is both the exact body sent and the text signed below, so both
            // must come from this one serialization.
            String json = objectMapper.writeValueAsString(data);

            request.setEntity(new StringEntity(json, "UTF-8"));

            // setting hook hash
            if (Settings.REST_HOOK_SEND_HASH.getValue() && !Strings.isNullOrEmpty(Settings.REST_HOOK_SECRET_KEY.getValue())) {
                // The HMAC-MD5 is computed over the body with the shared secret so the receiver
                // can recompute it from the raw body; any change to json after this point would
                // break the match.
                request.setHeader("Authorization", "WCS " + Utils.hmacMd5(Settings.REST_HOOK_SECRET_KEY.getValue(), json));
            }

            request.setHeader("Content-Type", "application/json");

            //posting everything
            response = client.execute(request);

            // checking response for errors
            handleErrorResponse(response);

            // The entity can be absent, which is treated the same as an empty body.
            String content = response.getEntity() == null ? null : IOUtils.toString(response.getEntity().getContent());
            // An empty or missing body (such as 204) means the remote end made no changes, and the
            // local object is returned below.
            if (!Strings.isNullOrEmpty(content)) {
                log.info("content -> " + content);
                // validating rest content
                validateRestContent(content, data);

                // returning object received from remote end
                T receivedObject = objectMapper.readValue(content, (Class<T>)data.getClass());

                // A body consisting of the JSON literal null parses to null and falls through to
                // return the sent object.
                if (receivedObject != null) {
                    log.info("RECEIVED REST OBJECT <==\nURL:" + url + "\nOBJECT:\n" + objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(receivedObject));
                    // here we can have overridden values that should not be
                    if (! receivedObject.contextEquals(data)) {
                        // The sent object is passed to override before returning; what gets
                        // restored is decided by the Context implementation.
                        receivedObject.override(data);
                    }
                    return receivedObject;
                }

            }

            if (log.isDebugEnabled()) log.debug("Received response with empty body on " + method + " method, response should contain " + data.getClass().getSimpleName() + " object. Using object received from client");

            // just returning object that was received from local end
            return data;

        } catch (RestResponseException e) {
            // Rethrown untouched so the HTTP status code and reason phrase reach the caller.
            throw e;
        } catch (Exception e) {
            log.error("Got exception in REST ",  e);
            // Connection, timeout, JSON and application-lookup failures are wrapped with only
            // their message; the stack trace appears only in the log line above.
            throw new UnrecognizedRestException(e.getMessage());
        } finally {
            // Closing the response returns its connection to the pool; a close failure is only
            // logged, so it never replaces the result or an exception already thrown.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Applies only to Connection objects and compares top-level field counts of the sent JSON
     * (after NON_NULL) and the reply; for example, 8 sent and 5 received logs a warning. It never
     * throws and never changes data.
     */
    private <T extends Context> void  validateRestContent(String content, T data) {
        if (Connection.class.isAssignableFrom(data.getClass())) {
            try {
                String currentRequestContent = objectMapper.writeValueAsString(data);
                int requestSize = objectMapper.readTree(currentRequestContent).size();
                int responseSize = objectMapper.readTree(content).size();

                if (responseSize == 0) {
                    log.warn("REST object for Connection should not be empty!");
                } else if (responseSize < requestSize) {
                    log.warn("REST object size for Connection less then original");
                }
            } catch (Exception e) {
                log.warn("Failed to validate REST content", e);
            }
        }
    }

    /**
     * The status class comes from integer division: 404/100 is 4 and throws, 503 gives 5 and is
     * warned then thrown, and 302 gives 3 and passes. Every 1xx to 3xx status returns normally, so
     * its body is processed.
     */
    private void handleErrorResponse(HttpResponse response) {
        StatusLine statusLine = response.getStatusLine();

        int responseCode = statusLine.getStatusCode();

        int firstNumber = responseCode/100;

        if (firstNumber >= 4) {
            if (firstNumber == 5){
                log.warn("POST request resulted in " + statusLine.getStatusCode() + " (" + statusLine.getReasonPhrase() + ")");
            }
            throw new RestResponseException(statusLine.getReasonPhrase(), statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }
    }

    private String appUrl(String appKey, String method) {
        String url = ServerAppService.getInstance().findByKey(appKey).getUrl();
        String ret;
        // Adds a slash only when the stored URL lacks a trailing one: "h/" and "m" give "h/m", and
        // "h" and "m" also give "h/m". An empty stored URL makes substring throw, which the caller
        // wraps as UnrecognizedRestException.
        if (url.substring(url.length() - 1).equals("/"))
            ret = url + method;
        else
            ret = url + "/" + method;
        if (log.isDebugEnabled()) log.debug("appUrl by appKey: " + appKey + " method: " + method + " ret: " + ret);
        return ret;
    }

    private String currentMethodName() {
        // Index 0 is getStackTrace itself and index 1 is this method, so index 2 is the method
        // that called currentMethodName.
        return Thread.currentThread().getStackTrace()[2].getMethodName();

    }
}
