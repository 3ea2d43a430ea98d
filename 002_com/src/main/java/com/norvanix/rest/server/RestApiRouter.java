/*
 * Dispatches HTTP requests arriving on a Netty channel to annotated controller objects, and writes
 * each controller's result back as the response. A static block creates one instance of each
 * controller and keys it by its class-level RestMapping path. processRequest narrows that map to
 * controllers whose key is a prefix of the request path. constructInvocationContext then scans
 * their public methods for a joined template that matches the path segment by segment, and stores
 * any {variables} in RestRequestContext for the handler. The chosen method is invoked reflectively
 * with no argument or with one argument parsed from the JSON body, and CORS headers come either
 * from a parsed custom header setting or from individual settings.
 */
package com.norvanix.rest.server;

import com.norvanix.rest.server.apps.call.CallApp;
import com.norvanix.rest.server.apps.call.ClickToCallApp;
import com.norvanix.rest.server.apps.chat.ChatApp;
import com.norvanix.rest.server.apps.chat.ChatRoomApp;
import com.norvanix.rest.server.apps.conference.ConferenceApp;
import com.norvanix.rest.server.apps.echo_apps.CPSLimitEchoApp;
import com.norvanix.rest.server.apps.echo_apps.EchoApp;
import com.norvanix.rest.server.apps.echo_apps.StreamingEchoApp;
import com.norvanix.rest.server.apps.room.RoomApp;
import com.norvanix.rest.server.controller.test.TestMixerController;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v1.RestCallController;
import com.norvanix.rest.server.rest_v1.RestCallbackController;
import com.norvanix.rest.server.rest_v1.RestStreamController;
import com.norvanix.rest.server.rest_v2.RestAPIController;
import com.norvanix.rest.server.rest_v2.RestCDNController;
import com.norvanix.rest.server.rest_v2.RestConnectionController;
import com.norvanix.rest.server.rest_v2.RestDataController;
import com.norvanix.rest.server.rest_v2.RestDebugController;
import com.norvanix.rest.server.rest_v2.RestFREPController;
import com.norvanix.rest.server.rest_v2.RestHLSController;
import com.norvanix.rest.server.rest_v2.RestLoggerController;
import com.norvanix.rest.server.rest_v2.RestMixerStreamController;
import com.norvanix.rest.server.rest_v2.RestPullRtmpStreamController;
import com.norvanix.rest.server.rest_v2.RestPullStreamController;
import com.norvanix.rest.server.rest_v2.RestMultipleRecorderController;
import com.norvanix.rest.server.rest_v2.RestRecorderController;
import com.norvanix.rest.server.rest_v2.RestRtspController;
import com.norvanix.rest.server.rest_v2.RestSFUController;
import com.norvanix.rest.server.rest_v2.RestTranscoderController;
import com.norvanix.rest.server.rest_v2.RestTranscoderController2;
import com.norvanix.rest.server.rest_v2.RestTransponderController;
import com.norvanix.rest.server.rest_v2.RestVODController;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApiRouter {

    private static final Logger log = LoggerFactory.getLogger("RestApiRouter");

    /**
     * NON_NULL leaves null fields out of JSON responses; the same mapper also parses request
     * bodies.
     */
    private static ObjectMapper objectMapper;

    /**
     * Stays null when the setting is absent; when it is set and non-empty, it replaces all
     * setting-based CORS headers.
     */
    private static Map<String, String> restAccessControlHeaders = null;

    /**
     * Pairs the resolved handler method with the controller instance it is invoked on.
     */
    private static class InvocationContext {
        private Method method;
        private Object object;

        public InvocationContext(Method method, Object object) {
            this.method = method;
            this.object = object;
        }

        public Method getMethod() {
            return method;
        }

        public Object getObject() {
            return object;
        }

    }


    /**
     * Filled only in the static block and only read afterwards. A second controller with the same
     * class mapping replaces the first, and a controller without the annotation makes
     * getRestMapping throw, so class initialization fails.
     */
    private static Map<String, Object> controllersMap = new HashMap<String, Object>();

    static {
        objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

        // registering all controllers here
        {
            // Each block creates one controller and registers it under its class-level mapping
            // value.
            RestCallbackController controller = new RestCallbackController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestCallController controller = new RestCallController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestStreamController controller = new RestStreamController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }

        //rest api 2.0 controllers

        {
            RestAPIController controller = new RestAPIController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            // Fully qualified because the rest_v1 class with the same simple name is already
            // imported.
            com.norvanix.rest.server.rest_v2.RestCallController controller = new com.norvanix.rest.server.rest_v2.RestCallController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestCDNController controller = new RestCDNController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestFREPController controller = new RestFREPController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestConnectionController controller = new RestConnectionController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestDataController controller = new RestDataController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestMixerStreamController controller = new RestMixerStreamController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestPullRtmpStreamController controller = new RestPullRtmpStreamController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestPullStreamController controller = new RestPullStreamController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestRtspController controller = new RestRtspController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            com.norvanix.rest.server.rest_v2.RestStreamController controller = new com.norvanix.rest.server.rest_v2.RestStreamController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestTransponderController controller = new RestTransponderController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestLoggerController controller = new RestLoggerController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            TestMixerController controller = new TestMixerController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestTranscoderController controller = new RestTranscoderController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestTranscoderController2 controller = new RestTranscoderController2();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestVODController controller = new RestVODController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestDebugController controller = new RestDebugController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestRecorderController controller = new RestRecorderController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestHLSController controller = new RestHLSController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RestMultipleRecorderController controller = new RestMultipleRecorderController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }

        //REST applications

        {
            CallApp controller = new CallApp();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            ClickToCallApp controller = new ClickToCallApp();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            ChatApp controller = new ChatApp();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            ChatRoomApp controller = new ChatRoomApp();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            ConferenceApp controller = new ConferenceApp();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            CPSLimitEchoApp controller = new CPSLimitEchoApp();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            EchoApp controller = new EchoApp();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            StreamingEchoApp controller = new StreamingEchoApp();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }
        {
            RoomApp controller = new RoomApp();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }

        // REST SFU
        {
            RestSFUController controller = new RestSFUController();
            controllersMap.put(getRestMapping(controller.getClass()).value(), controller);
        }

        // prepare REST access control
        String restAccessControlHeadersString = Settings.REST_ACCESS_CONTROL_HEADERS.getValue();
        // With no setting, the map stays null and writeAccessControlHeaders falls back to the
        // individual CORS settings.
        if (restAccessControlHeadersString != null) {
            restAccessControlHeaders = parseHeaders(restAccessControlHeadersString);
        }
    }

    /**
     * Throws NotFoundException when no controller prefix or no method matches, and rethrows a
     * controller's own exception; the caller must turn these into a response.
     */
    public static void processRequest(String path, MessageEvent event) throws Throwable {

        // searching for controller class that can process specified path
        List<Map.Entry<String, Object>> entries = getControllerEntry(path);

        // no controller matches the path
        if (entries.size() == 0) {
            log.warn("Path " + path + " not found");
            // This check comes first, so even an OPTIONS request needs a registered controller
            // prefix.
            throw new NotFoundException(path);
        }

        // constructing response message
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        // the channel is closed after the response, so a client must not reuse the connection
        response.setHeader("Connection", "close");

        // getting request message
        HttpRequest request = (HttpRequest) event.getMessage();

        // writing access control headers
        writeAccessControlHeaders(response, request);

        // if HTTP method is OPTION - handling it
        if (request.getMethod().equals(HttpMethod.OPTIONS)) {
            // A preflight gets an empty 200 with only the CORS headers, before any method
            // matching, so every path under a registered prefix answers it.
            event.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        // constructing invocation context
        InvocationContext invocationContext = constructInvocationContext(path, entries);

        if (invocationContext != null) {
            Method method = invocationContext.getMethod();
            Object object = invocationContext.getObject();
            Object returnObject;
            try {
                // Only zero- or one-parameter methods get here, because constructInvocationContext
                // skips the others.
                if (method.getParameterCount() == 0) {
                    // invoke method with no arguments and get the return value
                    returnObject = method.invoke(object);
                } else {
                    // invoke method with single argument. argument is parsed from request content
                    Class parameterType = method.getParameterTypes()[0];
                    Object parameter = null;

                    try {
                        // The body is read into the declared type of the first parameter; an empty
                        // body, bad JSON or a mismatched type is only logged, and the method is
                        // then invoked with null.
                        parameter = objectMapper.readValue(new ChannelBufferInputStream(request.getContent()), parameterType);
                    } catch (Throwable t) {
                        log.warn(t.getMessage(), t);
                    }
                    returnObject = method.invoke(object, parameter);
                }
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so callers see the exception the controller
                // itself threw.
                throw e.getTargetException();
            }

            // A null return still sends 200 with the headers but no body and no Content-Length.
            if (returnObject != null) {
                byte[] content = toByteArray(returnObject);

                // A String result is sent raw as text/plain, and any other result as JSON.
                if (returnObject instanceof String) {
                    response.setHeader("Content-Type", "text/plain");
                } else {
                    response.setHeader("Content-Type", "application/json");
                }

                response.setContent(ChannelBuffers.wrappedBuffer(content));
                response.setStatus(HttpResponseStatus.OK);
                // Uses the byte array length rather than the character count, so multi-byte
                // characters are counted correctly.
                response.setHeader("Content-Length", content.length);
            }

            // The channel is closed once the write completes, matching the Connection: close
            // header set above.
            event.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
            return;
        } else {
            throw new NotFoundException(path);
        }

    }

    /**
     * In the default mode, only the origin header is always sent, and credentials, allowed headers
     * and allowed methods depend on the setting or on the request being a preflight. In the custom
     * mode, the parsed map is written as is.
     */
    private static void writeAccessControlHeaders(HttpResponse response, HttpRequest request) {
        if (restAccessControlHeaders == null || restAccessControlHeaders.isEmpty()) {
            response.setHeader("Access-Control-Allow-Origin", Settings.REST_ACCESS_CONTROL_ALLOW_ORIGIN.getValue());
            if (Settings.REST_ACCESS_CONTROL_ALLOW_CREDENTIALS.getValue()) {
                // Sent only when the setting is true; false sends no credentials header at all.
                response.setHeader("Access-Control-Allow-Credentials", true);
            }
            // Allowed headers and methods are advertised only on preflight requests.
            if (request.getMethod().equals(HttpMethod.OPTIONS)) {
                response.setHeader("Access-Control-Allow-Headers", Settings.REST_ACCESS_CONTROL_ALLOW_HEADERS.getValue());
                response.setHeader("Access-Control-Allow-Methods", Settings.REST_ACCESS_CONTROL_ALLOW_METHODS.getValue());
            }
        } else {
            // Every custom header is written on each request, including OPTIONS, and no
            // setting-based header is added.
            for (Map.Entry<String, String> header: restAccessControlHeaders.entrySet()) {
                response.setHeader(header.getKey(), header.getValue());
            }
        }
    }

    private static byte[] toByteArray(Object object) throws IOException {
        if (object instanceof String) {
            // getBytes uses the platform default charset.
            return ((String)object).getBytes();
        } else {
            return objectMapper.writeValueAsBytes(object);
        }
    }

    /**
     * Uses plain prefix matching, so a path "/a/b/c" matches both keys "/a" and "/a/b". HashMap
     * iteration makes the list order, and so which controller is tried first, unspecified.
     */
    private static List<Map.Entry<String, Object>> getControllerEntry(String path) {
        List<Map.Entry<String, Object>> list = new ArrayList<Map.Entry<String, Object>>();
        for (Map.Entry<String, Object> entry: controllersMap.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Class-level lookup; an unannotated controller throws IllegalStateException here, during
     * static registration.
     */
    private static RestMapping getRestMapping(Class cls) {
        if (cls.isAnnotationPresent(RestMapping.class)) {
            return (RestMapping) cls.getAnnotation(RestMapping.class);
        } else {
            throw new IllegalStateException("Class " + cls.getName() + " must use annotation 'RestMapping'");
        }
    }

    /**
     * Uses the method's own annotation if present; otherwise it checks only the same-signature
     * public method of the direct superclass, not deeper ancestors. A null result means the method
     * is not a handler.
     */
    private static RestMapping getRestMapping(Object o, Method m) {
        if (m.isAnnotationPresent(RestMapping.class)) {
            return m.getAnnotation(RestMapping.class);
        } else {
            Class superclass = o.getClass().getSuperclass();
            if (superclass != null) {
                try {
                    Method superClassMethod = superclass.getMethod(m.getName(), m.getParameterTypes());
                    if (superClassMethod != null && superClassMethod.isAnnotationPresent(RestMapping.class)) {
                        return superClassMethod.getAnnotation(RestMapping.class);
                    } else {
                        return null;
                    }
                } catch (NoSuchMethodException e) {
                    log.debug("Failed to find method " + m.getName() + " in superclass");
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the first matching method, in entry order and then getMethods order, neither of
     * which is fixed; returns null when nothing matches.
     */
    private static InvocationContext constructInvocationContext(String path, List<Map.Entry<String, Object>> entries) {

        //looking in all controller entries
        for(Map.Entry<String, Object> controllerEntry: entries) {
            String controllerMapping = controllerEntry.getKey();
            Object controller = controllerEntry.getValue();

            log.info("Use controller class " + controller.getClass().getName() + " with path " + path);

            for (Method method: controller.getClass().getMethods()) {
                RestMapping restMapping = getRestMapping(controller, method);
                if (restMapping != null) {

                    //split to pieces
                    String[] parts = path.split("/");
                    // The two mappings are concatenated directly, so segment boundaries come only
                    // from the slashes they contain. For example, a controller "/api" and method
                    // "/{id}/info" give ["", "api", "{id}", "info"], and path "/api/42/info" then
                    // matches with id=42.
                    String[] methodParts = (controllerMapping + restMapping.value()).split("/");

                    //processing each element of path. Matching it with each element of method mapping
                    HashMap<String, String> pathVars = new HashMap<>();

                    // A path longer or shorter than the mapping never matches.
                    boolean found = parts.length == methodParts.length;
                    for (int i = 0; i < parts.length; i++) {
                        if (i < methodParts.length) {
                            String element = methodParts[i];

                            // Only a whole segment of word characters in braces, such as "{id}" or
                            // "{}", is a variable; "{a-b}" is compared literally. The pattern is
                            // recompiled for every segment.
                            Matcher m = Pattern.compile("^\\{\\w*}$").matcher(element);

                            if (m.find()) {
                                // this is a path variable
                                String variable = m.group();
                                // unwrap braces
                                pathVars.put(variable.substring(1,variable.length()-1), parts[i]);
                            } else {
                                if (!parts[i].equals(methodParts[i])) {
                                    // there is no way this method corresponds to specified path
                                    found = false;
                                }
                            }
                        }
                    }

                    if (found) {
                        //write path vars to thread local
                        RestRequestContext.setPathVariables(pathVars);
                        Class[] parameterTypes = method.getParameterTypes();
                        // A matching method with two or more parameters is passed over, and the
                        // search continues.
                        if (parameterTypes.length == 0) {
                            return new InvocationContext(method, controller);
                        } else if (parameterTypes.length == 1) {
                            return new InvocationContext(method, controller);
                        }
                    }
                }
            }
        }
        // no method found that corresponds to specified path
        return null;
    }

    /**
     * Parses "Name:value;Name:value". An entry containing "://" splits at its first colon only, so
     * colons in the value are kept. Otherwise the value is the text between the first and second
     * colon, and entries with no value are dropped. For example, "X-A: b; X-C: d" gives {X-A=b,
     * X-C=d}, and a later duplicate name overwrites an earlier one.
     */
    private static Map<String, String> parseHeaders(String restAccessControlHeaders) {
        Map<String, String> map = new HashMap<>();
        String[] headers = restAccessControlHeaders.split(";");
        for (String header: headers) {
            if (header.contains("://")) {
                String key = header.substring(0, header.indexOf(":"));
                String value = header.substring(header.indexOf(":") + 1);
                map.put(key.trim(), value.trim());
            } else {
                String[] keyValue = header.split(":");
                if (keyValue.length > 1) {
                    map.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        }

        return map;
    }
}
