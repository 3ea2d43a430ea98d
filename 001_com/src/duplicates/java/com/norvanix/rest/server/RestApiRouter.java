/*
 * Routes incoming Netty HTTP requests to controller methods chosen by path, using prefixes from
 * class-level RestMapping annotations and full patterns from method-level ones. A static block
 * builds controllersMap, with one instance per controller keyed by its class prefix, and parses
 * custom CORS headers from settings. processRequest collects the controllers whose prefix starts
 * the path and answers OPTIONS with headers only. For other methods it asks
 * constructInvocationContext for the first method whose pattern matches segment by segment,
 * invokes it with the JSON body read into its parameter, and writes the result as JSON or plain
 * text. Every written response closes its channel.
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
import com.norvanix.rest.server.rest_v2.RestMultipleRecorderController;
import com.norvanix.rest.server.rest_v2.RestPullRtmpStreamController;
import com.norvanix.rest.server.rest_v2.RestPullStreamController;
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
import org.jboss.netty.channel.Channel;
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
	 * Shared by request-body parsing and response serialization; null fields are left out of
	 * responses.
	 */
	private static ObjectMapper objectMapper;
	/**
	 * Stays null when the setting is absent, and writeAccessControlHeaders treats a non-null empty
	 * map the same way, falling back to the default headers.
	 */
	private static Map<String, String> restAccessControlHeaders = null;

	/**
	 * Keys are class-level RestMapping values, so two controllers with the same value would leave
	 * only the later one. The map is written only in the static block and only read afterwards.
	 */
	private static Map<String, Object> controllersMap = new HashMap<String, Object>();

	static {
		objectMapper = new ObjectMapper();
		objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

		RestCallbackController restCallbackController = new RestCallbackController();
		// getRestMapping throws IllegalStateException for a class without the annotation, and that
		// fails class initialization, so every listed class must carry RestMapping.
		controllersMap.put(getRestMapping(restCallbackController.getClass()).value(), restCallbackController);

		RestCallController restCallController = new RestCallController();
		controllersMap.put(getRestMapping(restCallController.getClass()).value(), restCallController);

		RestStreamController restStreamController = new RestStreamController();
		controllersMap.put(getRestMapping(restStreamController.getClass()).value(), restStreamController);

		RestAPIController restAPIController = new RestAPIController();
		controllersMap.put(getRestMapping(restAPIController.getClass()).value(), restAPIController);

		// The rest_v2 classes that share names with imported rest_v1 ones are written fully
		// qualified, and each still registers under its own annotation prefix.
		com.norvanix.rest.server.rest_v2.RestCallController restCallController2 = new com.norvanix.rest.server.rest_v2.RestCallController();
		controllersMap.put(getRestMapping(restCallController2.getClass()).value(), restCallController2);

		RestCDNController restCDNController = new RestCDNController();
		controllersMap.put(getRestMapping(restCDNController.getClass()).value(), restCDNController);

		RestFREPController restFREController = new RestFREPController();
		controllersMap.put(getRestMapping(restFREController.getClass()).value(), restFREController);

		RestConnectionController restConnectionController = new RestConnectionController();
		controllersMap.put(getRestMapping(restConnectionController.getClass()).value(), restConnectionController);

		RestDataController restDataController = new RestDataController();
		controllersMap.put(getRestMapping(restDataController.getClass()).value(), restDataController);

		RestMixerStreamController restMixerStreamController = new RestMixerStreamController();
		controllersMap.put(getRestMapping(restMixerStreamController.getClass()).value(), restMixerStreamController);

		RestPullRtmpStreamController restPullRtmpStreamController = new RestPullRtmpStreamController();
		controllersMap.put(getRestMapping(restPullRtmpStreamController.getClass()).value(), restPullRtmpStreamController);

		RestPullStreamController restPullStreamController = new RestPullStreamController();
		controllersMap.put(getRestMapping(restPullStreamController.getClass()).value(), restPullStreamController);

		RestRtspController restRtspController = new RestRtspController();
		controllersMap.put(getRestMapping(restRtspController.getClass()).value(), restRtspController);

		com.norvanix.rest.server.rest_v2.RestStreamController restStreamController2 = new com.norvanix.rest.server.rest_v2.RestStreamController();
		controllersMap.put(getRestMapping(restStreamController2.getClass()).value(), restStreamController2);

		RestTransponderController restTransponderController = new RestTransponderController();
		controllersMap.put(getRestMapping(restTransponderController.getClass()).value(), restTransponderController);

		RestLoggerController restLoggerController = new RestLoggerController();
		controllersMap.put(getRestMapping(restLoggerController.getClass()).value(), restLoggerController);

		TestMixerController testMixerContoller = new TestMixerController();
		controllersMap.put(getRestMapping(testMixerContoller.getClass()).value(), testMixerContoller);

		RestTranscoderController restTranscoderController = new RestTranscoderController();
		controllersMap.put(getRestMapping(restTranscoderController.getClass()).value(), restTranscoderController);

		RestTranscoderController2 restTranscoderController2 = new RestTranscoderController2();
		controllersMap.put(getRestMapping(restTranscoderController2.getClass()).value(), restTranscoderController2);

		RestVODController restVODController = new RestVODController();
		controllersMap.put(getRestMapping(restVODController.getClass()).value(), restVODController);

		RestDebugController restDebugController = new RestDebugController();
		controllersMap.put(getRestMapping(restDebugController.getClass()).value(), restDebugController);

		RestRecorderController recorderController = new RestRecorderController();
		controllersMap.put(getRestMapping(recorderController.getClass()).value(), recorderController);

		RestMultipleRecorderController restMultipleRecorderController = new RestMultipleRecorderController();
		controllersMap.put(getRestMapping(restMultipleRecorderController.getClass()).value(), restMultipleRecorderController);

		RestHLSController restHLSController = new RestHLSController();
		controllersMap.put(getRestMapping(restHLSController.getClass()).value(), restHLSController);

		CallApp callApp = new CallApp();
		controllersMap.put(getRestMapping(callApp.getClass()).value(), callApp);

		ClickToCallApp clickToCallApp = new ClickToCallApp();
		controllersMap.put(getRestMapping(clickToCallApp.getClass()).value(), clickToCallApp);

		ChatApp chatApp = new ChatApp();
		controllersMap.put(getRestMapping(chatApp.getClass()).value(), chatApp);

		ChatRoomApp chatRoomApp = new ChatRoomApp();
		controllersMap.put(getRestMapping(chatRoomApp.getClass()).value(), chatRoomApp);

		ConferenceApp conferenceApp = new ConferenceApp();
		controllersMap.put(getRestMapping(conferenceApp.getClass()).value(), conferenceApp);

		CPSLimitEchoApp cpslimitApp = new CPSLimitEchoApp();
		controllersMap.put(getRestMapping(cpslimitApp.getClass()).value(), cpslimitApp);

		EchoApp echoApp = new EchoApp();
		controllersMap.put(getRestMapping(echoApp.getClass()).value(), echoApp);

		StreamingEchoApp streamingEchoApp = new StreamingEchoApp();
		controllersMap.put(getRestMapping(streamingEchoApp.getClass()).value(), streamingEchoApp);

		RoomApp roomApp = new RoomApp();
		controllersMap.put(getRestMapping(roomApp.getClass()).value(), roomApp);

		RestSFUController sfuController = new RestSFUController();
		controllersMap.put(getRestMapping(sfuController.getClass()).value(), sfuController);

        // Read once at class load, so later changes to the setting do not reach the parsed map.
        String headersStr = Settings.REST_ACCESS_CONTROL_HEADERS.getValue();
        if (headersStr != null) {
            restAccessControlHeaders = parseHeaders(headersStr);
        }
	}

	/**
	 * Throws NotFoundException when no controller prefix starts the path or no method pattern
	 * matches, and lets the controller method's own exceptions propagate unwrapped.
	 */
	public static void processRequest(String path, MessageEvent e) throws Throwable {
		List<Map.Entry<String, Object>> controllerEntries = getControllerEntry(path);
		if (controllerEntries.size() != 0) {
			HttpRequest request = (HttpRequest) e.getMessage();
			// Starts as 200 OK with no body and is written as is when the method returns null.
			HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			writeAccessControlHeaders(response, request);
			// The preflight check comes after the CORS headers are set, so the OPTIONS reply
			// carries them, and before method matching, so it succeeds for any path under a known
			// prefix.
			if (request.getMethod().equals(HttpMethod.OPTIONS)) {
				//for options request just return headers
				Channel ch = e.getChannel();
				ch.write(response).addListener(ChannelFutureListener.CLOSE);
				return;
			}


			InvocationContext invocationContext = constructInvocationContext(path, controllerEntries);
			if (invocationContext != null) {
				Method method = invocationContext.getMethod();
				Object object = invocationContext.getObject();
				Object ret;
				try {
					// Methods with no parameters skip body parsing; otherwise only the first
					// parameter is filled, since matching admits at most one.
					if(method.getParameterCount() == 0) {
						ret = method.invoke(object);
					}
					else {
						Class parameterType = method.getParameterTypes()[0];
						Object restObject = null;
						try {
							// A body that fails to parse is logged, and the method then receives
							// null instead of the request failing.
							restObject = objectMapper.readValue(new ChannelBufferInputStream(request.getContent()), parameterType);
						} catch(Throwable err) {
							log.warn(err.getMessage(), err);
						}

						ret = method.invoke(object, restObject);
					}
				} catch (InvocationTargetException ex) {
					// Reflection wraps controller exceptions, and unwrapping lets callers see the
					// controller's own exception type.
					throw ex.getTargetException();
				}

				if (ret != null) {
					byte[] data = toByteArray(ret);

					// Strings are sent as raw text and anything else as JSON, matching how
					// toByteArray encodes them.
					if (ret instanceof String) {
						response.setHeader("Content-Type", "text/plain");
					} else {
						response.setHeader("Content-Type", "application/json");
					}

					response.setContent(ChannelBuffers.wrappedBuffer(data));
					response.setStatus(HttpResponseStatus.OK);
					// The length is the encoded byte count, so a multibyte character counts as
					// more than one.
					response.setHeader("Content-Length", data.length);
				}

				Channel ch = e.getChannel();
				ch.write(response).addListener(ChannelFutureListener.CLOSE);
			} else {
				throw new NotFoundException(path);
			}
		} else {
			log.warn("Path " + path + " not found");
			throw new NotFoundException(path);
		}
	}

	/**
	 * When custom headers are configured they replace all defaults, including the OPTIONS
	 * allow-headers and allow-methods, and the method returns early. Otherwise Allow-Origin always
	 * comes from settings, Allow-Credentials is added only when enabled, and the two preflight
	 * headers only on OPTIONS requests.
	 */
	private static void writeAccessControlHeaders(HttpResponse response, HttpRequest request) {
		if (restAccessControlHeaders == null || restAccessControlHeaders.isEmpty()) {
			response.setHeader("Access-Control-Allow-Origin", Settings.REST_ACCESS_CONTROL_ALLOW_ORIGIN.getValue());
			if (Settings.REST_ACCESS_CONTROL_ALLOW_CREDENTIALS.getValue()) {
				response.setHeader("Access-Control-Allow-Credentials", true);
			}
		} else {
			for (Map.Entry<String, String> header : restAccessControlHeaders.entrySet()) {
				response.setHeader(header.getKey(), header.getValue());
			}
			return;
		}

		if (request.getMethod().equals(HttpMethod.OPTIONS)) {
			response.setHeader("Access-Control-Allow-Headers", Settings.REST_ACCESS_CONTROL_ALLOW_HEADERS.getValue());
			response.setHeader("Access-Control-Allow-Methods", Settings.REST_ACCESS_CONTROL_ALLOW_METHODS.getValue());
		}
	}


	/**
	 * Strings are encoded with the platform default charset, because getBytes is called without
	 * one; other objects go through the shared mapper, so their null fields are omitted.
	 */
	private static byte[] toByteArray(Object object) throws IOException {
		byte[] data;
		if (object instanceof String) {
			data = ((String) object).getBytes();
		} else {
			data = objectMapper.writeValueAsBytes(object);
		}
		return data;
	}


	/**
	 * The prefix test is a plain startsWith, so key "/api/stream" also selects a path
	 * "/api/streamer/x". Every matching controller is kept, and they are later tried in the map's
	 * iteration order.
	 */
	private static List<Map.Entry<String, Object>> getControllerEntry(String path) {
		List<Map.Entry<String, Object>> controllerEntry = new ArrayList<Map.Entry<String, Object>>();
		for (Map.Entry<String, Object> entry : controllersMap.entrySet()) {
			if (path.startsWith(entry.getKey())) {
				controllerEntry.add(entry);
			}
		}
		return controllerEntry;
	}

	private static RestMapping getRestMapping(Class<?> clazz) {
		if (clazz.isAnnotationPresent(RestMapping.class)) {
			return clazz.getAnnotation(RestMapping.class);
		} else {
			throw new IllegalStateException("Class " + clazz.getName() + " must use annotation 'RestMapping'");
		}
	}

	/**
	 * Falls back to the superclass when the controller's method lacks the annotation, so an
	 * overriding method in a subclass keeps its parent's mapping. A method with no annotated
	 * counterpart there gives null and cannot be routed.
	 */
	private static RestMapping getRestMapping(Object controller, Method method) {
		if (method.isAnnotationPresent(RestMapping.class)) {
			return method.getAnnotation(RestMapping.class);
		} else {
			// may be method override
			Class superclass = controller.getClass().getSuperclass();
			if (superclass != null) {
				try {
					// getMethod looks up public methods by name and exact parameter types and
					// throws NoSuchMethodException when there is none, which is handled below.
					Method superD = superclass.getMethod(method.getName(), method.getParameterTypes());
					if (superD != null) {
						if (superD.isAnnotationPresent(RestMapping.class)) {
							return superD.getAnnotation(RestMapping.class);
						} else {
							return null;
						}
					} else {
						return null;
					}

				} catch (NoSuchMethodException e) {
					log.debug("Failed to find method " + method.getName() + " in superclass");
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first controller method whose combined pattern matches, and later candidates are
	 * not examined.
	 */
	private static InvocationContext constructInvocationContext(String path, List<Map.Entry<String, Object>> controllerEntries) {
		for (Map.Entry<String, Object> entry : controllerEntries) {
			String controllerPathMapping = entry.getKey();
			Object controller = entry.getValue();

			log.info("Use controller class " + controller.getClass().getName() + " with path " + path);

			// getMethods lists only public methods, inherited ones included, so a route must be
			// public to be found.
			Method[] methods = controller.getClass().getMethods();
			for (Method method : methods) {
				RestMapping restMapping = getRestMapping(controller, method);
				if (restMapping != null) {
					// String.split drops trailing empty items, so a trailing slash does not change
					// the match: "/api/stream/abc/" and "/api/stream/abc" both give ["", "api",
					// "stream", "abc"].
					String[] requestPathItems = path.split("/");
					// The method's own value is appended directly to the controller prefix, so
					// "/api/stream" and "/{id}" give "/api/stream/{id}", four items that match the
					// request example with id set to "abc".
					String[] restMethodPathItems = (controllerPathMapping + restMapping.value()).split("/");

					Map<String, String> pathVariables = new HashMap<String, String>();

					// The lengths must be equal; the bound check below only keeps the loop from
					// indexing past a shorter pattern when they differ.
					boolean match = requestPathItems.length == restMethodPathItems.length;
					for (int i = 0; i < requestPathItems.length; i++) {
						if (i < restMethodPathItems.length) {
							String requestPathItem = requestPathItems[i];
							String restMethodPathItem = restMethodPathItems[i];

							// A segment is a variable only when it is wholly braces around word
							// characters, such as "{id}"; a segment like "{id}.json" must match
							// literally.
							Pattern p = Pattern.compile("^\\{\\w*}$");
							Matcher m = p.matcher(restMethodPathItem);
							if (m.find()) {
								String matchedItem = m.group();

								// The braces are stripped to get the name, and the raw request
								// segment is stored as the value without any decoding.
								pathVariables.put(matchedItem.substring(1, matchedItem.length() - 1), requestPathItem);
							} else {
								if (!requestPathItem.equals(restMethodPathItem)) {
									match = false;
								}
							}
						}
					}

					if (match) {
						// The variables are stored before the parameter count is checked, so a
						// matching method with two or more parameters still sets them before it is
						// skipped, and a later match replaces them.
						RestRequestContext.setPathVariables(pathVariables);

						Class<?>[] types = method.getParameterTypes();
						// Only methods taking zero or one parameter can be invoked by
						// processRequest.
						if (types.length == 0 || types.length == 1) {
							return new InvocationContext(method, controller);
						}
					}
				}
			}
		}
		return null;
	}

    private static Map<String, String> parseHeaders(String input) {
        Map<String, String> headers = new HashMap<String, String>();
        String[] headersPair = input.split(";");
        for (String header: headersPair) {
            if (header.contains("://")) {
                //do not split URL links
                String headerName = header.substring(0, header.indexOf(":"));
                String headerValue = header.substring(header.indexOf(":") + 1);
                headers.put(headerName.trim(), headerValue.trim());
            } else {
                String[] headerParts = header.split(":");
                if (headerParts.length > 1) {
                    headers.put(headerParts[0].trim(), headerParts[1].trim());
                }
            }
        }
        return headers;
    }

	/**
	 * Pairs a matched method with the controller instance it is invoked on.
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

}
