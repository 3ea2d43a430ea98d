/*
 * Sends a Context object as a JSON POST to the URL registered for its app key and returns the
 * object the app sends back. It returns the original object instead when the app does not handle
 * the method, when no key is present or when the reply body is empty. postForObject drives the
 * flow: it checks the method with ServerAppService, builds the URL with appUrl, serializes without
 * null fields and may sign the body. The response then goes through handleErrorResponse and, for
 * Connection objects, validateRestContent before it is deserialized. All requests on an instance
 * share one pooled HTTP client built in the constructor, and every instance uses the one static
 * mapper.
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
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST client for sending objects to client app
 */
public class RestClient {
    private static Logger log = LoggerFactory.getLogger("RestClient");
    private static ObjectMapper objectMapper = new ObjectMapper();

    private CloseableHttpClient client;

    static {
        // Null fields are left out of both the request body and the logged text, which also
        // affects the field counts compared in validateRestContent.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    public RestClient() {
        int timeout = Settings.REST_REQUEST_TIMEOUT.getValue();
        // The setting is multiplied by 1000 into the millisecond values HttpClient expects, so a
        // setting of 10 gives 10000 ms for connecting, for leasing a pooled connection and for
        // waiting on socket data.
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeout * 1000)
                .setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).build();

        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // The per-route and total limits are the same value, so requests to a single app host may
        // use the whole pool.
        connectionManager.setDefaultMaxPerRoute(Settings.REST_MAX_CONNECTIONS.getValue());
        connectionManager.setMaxTotal(Settings.REST_MAX_CONNECTIONS.getValue());

        client = HttpClients.custom().setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .build();
    }

    /**
     * The reply is read into the runtime class of data, not the bound of T. Statuses of 400 and
     * above surface as RestResponseException, and any other failure is wrapped in
     * UnrecognizedRestException carrying only the message.
     */
    public <T extends Context> T postForObject(String method, T data) {
    	if (log.isDebugEnabled()) {
            log.debug("postForObject data: " + data + " method: " + method);
        }

        CloseableHttpResponse response = null;
        try {
            // The registration check uses the method name before the rest_method_extension suffix
            // below is appended.
            if (!ServerAppService.getInstance().appContainsRestMethod(data.getAppKey(), method)) {
                // A missing key is logged only at debug level, so requests without an app are not
                // reported at info.
                if (Strings.isNullOrEmpty(data.getAppKey())) {
                    if (log.isDebugEnabled()) log.debug("Method " + method + " not available for app " + data.getAppKey());
                } else {
                    log.info("Method " + method + " not available for app " + data.getAppKey());
                }

                return data;
            }

            // When the system property is set it is appended verbatim, so a value of "_v2" posts
            // method "connect" as "connect_v2".
            String restMethodExtension = System.getProperty("rest_method_extension");
            if (restMethodExtension != null) {
                method += restMethodExtension;
            }

            String appKey = data.getAppKey();
            if (appKey != null) {
                String url = appUrl(appKey, method);
                log.info("SEND REST OBJECT ==>\nURL:" + url + "\nOBJECT:\n" + objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(data));
                HttpPost request = new HttpPost(url);
                // The body is serialized apart from the pretty-printed log text, so the compact
                // string is both the one sent and the one hashed.
                String body = objectMapper.writeValueAsString(data);
                request.setEntity(new StringEntity(body, "UTF-8"));
                // The Authorization header is added only when hashing is enabled and a secret key
                // is set; its value is the Utils.hmacMd5 result of the key and the exact body
                // string sent.
                if (Settings.REST_HOOK_SEND_HASH.getValue() && !Strings.isNullOrEmpty(Settings.REST_HOOK_SECRET_KEY.getValue())) {
                    request.setHeader("Authorization", "WCS " + Utils.hmacMd5(Settings.REST_HOOK_SECRET_KEY.getValue(), body));
                }
                request.setHeader("Content-Type", "application/json");

                response = client.execute(request);
                // This must run before the body is read, because statuses of 400 and above throw
                // here after consuming the error body.
                handleErrorResponse(response);

                // A response without an entity yields null content and falls through to returning
                // data.
                String content = response.getEntity() == null ? null : IOUtils.toString(response.getEntity().getContent());

                if (!Strings.isNullOrEmpty(content)) {
                    log.info("content -> " + content);
                    // Only logs warnings and never stops deserialization.
                    validateRestContent(content, data);
                    T receivedData = (T) objectMapper.readValue(content, data.getClass());
                    if (receivedData != null) {
                        log.info("RECEIVED REST OBJECT <==\nURL:" + url +
                                "\nOBJECT:\n" + objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(receivedData));
                        // When contextEquals reports a difference from the sent object, override
                        // is called on the reply with the sent object before the reply is
                        // returned.
                        if (!receivedData.contextEquals(data)) {
                            receivedData.override(data);
                        }
                        return (T) receivedData;
                    }
                }
                if (log.isDebugEnabled()) log.debug("Received response with empty body on " + method + " method, response should contain " +
                        data.getClass().getSimpleName() + " object. Using object received from client");
                return data;
            }
            log.info("Data " + data + " can not contain app key for method " + method);
            return data;
        } catch (RestResponseException e) {
            throw e;
        } catch (Exception e) {
            log.error("Got exception in REST ", e);
            throw new UnrecognizedRestException(e.getMessage());
        } finally {
            // Closing the response releases its pooled connection, and a close failure is only
            // logged so it cannot replace the method's result or exception.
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
     * Compares the number of top-level JSON fields in the sent Connection with the number in the
     * reply. A sent object with 6 non-null fields and a reply with 4 logs the smaller-size
     * warning, and a reply of {} logs the empty warning. Other Context types are not checked, and
     * a parse failure is only logged.
     */
    private <T extends Context> void validateRestContent(String content, T data) {
        if (data instanceof Connection) {
            try {
                String dataStr = objectMapper.writeValueAsString(data);
                JsonNode dataJsonNode = objectMapper.readTree(dataStr);
                JsonNode contentJsonNode = objectMapper.readTree(content);
                int dataValuesNumber = dataJsonNode.size();
                int contentValuesNumber = contentJsonNode.size();
                if (contentValuesNumber == 0) {
                    log.warn("REST object for Connection should not be empty!");
                } else if (contentValuesNumber < dataValuesNumber) {
                    log.warn("REST object size for Connection less then original");
                }
            } catch (Exception e) {
                log.warn("Failed to validate REST content", e);
            }
        }
    }

    /**
     * The status is grouped by its hundreds digit: 404 gives 4 and 503 gives 5, and every class
     * from 4 up throws, with 5xx also logged as a warning. The body's ErrorStatus is used only
     * when it passes ErrorStatus.isValid; otherwise the status line supplies the code and reason.
     * So a 503 reply whose body says status 503 is reported from the line, while 2xx and 3xx
     * responses return without the body being read.
     */
    private void handleErrorResponse(HttpResponse response) {
        StatusLine statusLine = response.getStatusLine();
        int statusClass = statusLine.getStatusCode() / 100;
        if (statusClass >= 4) {
            if (statusClass == 5) {
                log.warn("POST request resulted in " + statusLine.getStatusCode() + " (" + statusLine.getReasonPhrase() + ")");
            }
            ErrorStatus error = null;
            try {
                String json = IOUtils.toString(response.getEntity().getContent());
                if (!Strings.isNullOrEmpty(json)) {
                    error = ErrorStatus.fromJson(json);
                }
            } catch (IOException e) {
                log.info("Failed to get error status", e);
            }

            if (!ErrorStatus.isValid(error)) {
                log.info("Loading ErrorStatus from header");
                error = new ErrorStatus(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
            throw new RestResponseException(error.getReason(), error.getStatusCode(), error.getReason());
        }
    }

    /**
     * Joins the app's registered base URL and the method, adding one slash only when the base
     * lacks a trailing one: base "x/api" with method "connect" gives "x/api/connect", as does base
     * "x/api/".
     */
    private String appUrl(String appKey, String method) {
        String url = ServerAppService.getInstance().findByKey(appKey).getUrl();

        String leadChar = url.substring(url.length() - 1);
        String allUrl = leadChar.equals("/") ? "" + url + method : "" + url + "/" + method;

        if (log.isDebugEnabled()) {
        log.debug("appUrl by appKey: " + appKey + " method: " + method + " ret: " + allUrl);
        }

        return allUrl;
    }

    private String currentMethodName() {
        return Thread.currentThread().getStackTrace()[2].getMethodName();
    }

}
