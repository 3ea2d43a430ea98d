/*
 * Turns exceptions into failed Status objects, picks a method's policy and error handling from its
 * config with fixed defaults, and uses reflection to blank out or copy fields of IContext objects
 * named in comma-separated config strings. Field lookups see only fields declared on the object's
 * runtime class, except "custom" in the overwrite list, which is looked up one class higher. The
 * remaining helpers test URL paths against a fixed prefix list and split query strings into
 * ordered maps.
 */
package com.norvanix.server.commons.util;

import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestOnError;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUtils {
    private static Logger log = LoggerFactory.getLogger(RestUtils.class);

    /**
     * Used whenever the config, or its policy or on-error field, is null.
     */
    private static final RestPolicy DEFAULT_REST_METHOD_POLICY = RestPolicy.NOTIFY;
    private static final RestOnError DEFAULT_REST_ON_ERROR = RestOnError.LOG;

    /**
     * Matched as case-sensitive prefixes; the trailing slashes mean "/apps" alone does not match.
     */
    private static List<String> restPath = Arrays.asList("/apps/", "/rest-api/", "/RESTCall/", "/RESTStream/", "/RESTCallback/");

    /**
     * Examines only the direct cause: an exception wrapping a RestResponseException reports that
     * exception's text; otherwise the argument itself must be an Exception or the cast throws
     * ClassCastException. Java picks this overload only when the argument's static type is
     * Throwable.
     */
    public static Status exceptionToStatus(Throwable cause) {
        if (cause.getCause() instanceof RestResponseException) {
            return getStatusFromRestResponseException((RestResponseException) cause.getCause());
        } else {
            return getStatusFromException((Exception) cause);
        }
    }

    /**
     * A wrapped RestResponseException is not unwrapped here, so the outer exception's message
     * becomes the info.
     */
    public static Status exceptionToStatus(Exception cause) {
        if (cause instanceof RestResponseException) {
            return getStatusFromRestResponseException((RestResponseException) cause);
        } else {
            return getStatusFromException(cause);
        }
    }

    /**
     * The info is the exception's message, which may be null.
     */
    public static Status getStatusFromException(Exception exception) {
        Status status = new Status();
        status.setStatus(ConnectionStatus.FAILED.toString());
        status.setInfo(exception.getMessage());
        return status;
    }

    /**
     * Info comes from the text value, so an exception built with only a message yields empty info.
     */
    public static Status getStatusFromRestResponseException(RestResponseException restResponseException) {
        Status status = new Status();
        status.setStatus(ConnectionStatus.FAILED.toString());
        status.setInfo(restResponseException.getTextValue());
        return status;
    }

    public static RestPolicy getRestMethodPolicy(RestMethodConfig restMethodConfig) {
        if (restMethodConfig != null) {
            RestPolicy policy = restMethodConfig.getRestPolicy();
            if (policy != null) {
                return policy;
            }
        }

        return DEFAULT_REST_METHOD_POLICY;
    }

    public static RestOnError getRestOnError(RestMethodConfig restMethodConfig) {
        if (restMethodConfig != null) {
            RestOnError onError = restMethodConfig.getRestOnError();
            if (onError != null) {
                return onError;
            }
        }

        return DEFAULT_REST_ON_ERROR;
    }

    /**
     * Clears, on destinationCtx, each field named in the client list (clientSide true) or the
     * server exclude list: primitives get a fixed default, others null, so "count,name" sets an
     * int count to 0 and a String name to null. Only fields declared on the runtime class itself
     * are reached, and names are not trimmed.
     */
    public static <T extends IContext> void applyRestExcludeConfig(RestMethodConfig restMethodConfig, T destinationCtx, boolean clientSide) {
        if (restMethodConfig == null) {
            // A fresh config stands in for null so the getters below can be called on it.
            restMethodConfig = new RestMethodConfig();
        }

        String swingAndRESTExclude;
        if (clientSide) {
            swingAndRESTExclude = restMethodConfig.getClientExclude();
        } else {
            swingAndRESTExclude = restMethodConfig.getRestExclude();
        }

        if (swingAndRESTExclude != null && !"".equals(swingAndRESTExclude)) {
            List<String> excludeFieldNames = new ArrayList<>(Arrays.asList(swingAndRESTExclude.split(",")));

            Field[] fields = destinationCtx.getClass().getDeclaredFields();

            for (Field field: fields) {
                if (excludeFieldNames.contains(field.getName())) {
                    // Needed to write private fields; a failed write is logged and the remaining
                    // fields are still processed.
                    field.setAccessible(true);

                    try {
                        if (field.getType().isPrimitive()) {
                            field.set(destinationCtx, setDefaultPrimitiveValue(field.getType()));
                        } else {
                            field.set(destinationCtx, null);
                        }
                    } catch (IllegalAccessException e) {
                        log.warn("Can't exclude field with name " + field.getName());
                    }
                }
            }
        }
    }

    /**
     * char gets '0' (code 48) rather than the zero character; every other primitive except boolean
     * gets an Integer 0, which Field.set widens for int, long, float and double fields.
     */
    private static Object setDefaultPrimitiveValue(Class type) {
        if (type == boolean.class) {
            return false;
        } else if (type == char.class) {
            return (char) 48; // ASCII 0
        } else {
            return 0;
        }
    }

    /**
     * Applies the client-side exclude list only when the map has an entry for remoteMethod whose
     * policy, defaulting to NOTIFY, is not DISABLE; a null map or missing key changes nothing.
     */
    public static <T extends IContext> void applyRestClientExcludeConfig(Map<String, RestMethodConfig> restAppConfig, T destinationCtx, String remoteMethod) {
        if (restAppConfig != null && restAppConfig.containsKey(remoteMethod)) {
            if (!getRestMethodPolicy(restAppConfig.get(remoteMethod)).equals(RestPolicy.DISABLE)) {
                RestUtils.applyRestExcludeConfig(restAppConfig.get(remoteMethod), destinationCtx, true);
            }
        }
    }

    /**
     * Copies each field named in the overwrite list from source to destination; "custom" is looked
     * up on each class's direct superclass, every other name on the class itself. A name that
     * cannot be found or accessed is logged and skipped, and the loop goes on.
     */
    public static <T extends IContext> void applyRestOverwriteConfig(RestMethodConfig restMethodConfig,
                                                                     T sourceContext, T destinationContext) {
        if (restMethodConfig == null) {
            return;
        }

        String restOverwrite = restMethodConfig.getRestOverwrite();
        if (restOverwrite == null || "".equals(restOverwrite)) {
            return;
        }

        for (String fieldName: restOverwrite.split(",")) {
            try {
                Field field;
                Field answerField;
                if (fieldName.equals("custom")) {
                    field = destinationContext.getClass().getSuperclass().getDeclaredField(fieldName);
                    answerField = sourceContext.getClass().getSuperclass().getDeclaredField(fieldName);
                } else {
                    field = destinationContext.getClass().getDeclaredField(fieldName);
                    answerField = sourceContext.getClass().getDeclaredField(fieldName);
                }
                field.setAccessible(true);
                answerField.setAccessible(true);

                // Object fields are copied by reference, so both contexts then share the same
                // value object.
                field.set(destinationContext, answerField.get(sourceContext));
            } catch (NoSuchFieldException e) {
                log.warn("Can't overwrite field " + fieldName, e);
            } catch (IllegalAccessException e) {
                log.warn("Can't get/overwrite field " + fieldName, e);
            }
        }
    }

    /**
     * Copies every field declared on fromCtx's class into the same-named field of toCtx's class;
     * inherited fields are not copied, and a null on either side makes this a no-op.
     */
    public static <T extends IContext> void overrideAll(T fromCtx, T toCtx) {
        if (fromCtx == null || toCtx == null) {
            return;
        }

        Field[] fields = fromCtx.getClass().getDeclaredFields();
        for (Field field: fields) {
            try {
                // Looked up by name, so when the runtime classes differ, only fields with matching
                // names are copied and the rest are logged and skipped.
                Field toField = toCtx.getClass().getDeclaredField(field.getName());

                field.setAccessible(true);
                toField.setAccessible(true);

                toField.set(toCtx, field.get(fromCtx));
            } catch (IllegalAccessException e) {
                log.warn("Can't override field!", e);
            } catch (NoSuchFieldException e) {
                log.warn("Can't override field, field does not exist", e);
            }
        }
    }

    /**
     * "/rest-api/v1" matches and "/rest-api" without the slash does not; a null url throws
     * NullPointerException.
     */
    public static boolean isRESTPath(String url) {
        for (String path : restPath) {
            if (url.startsWith(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "a=1&b=2" gives {a=1, b=2} in that order. A pair with no "=" maps its name to an empty value,
     * and empty pairs are skipped. Values are not URL-decoded, and a repeated key keeps its last value.
     */
    public static Map<String, Object> parseQueryPairs(String query) {
        Map<String, Object> pairs = new LinkedHashMap<>();
        // An empty query splits into one empty string, which is skipped, giving an empty map; a
        // null query throws NullPointerException.
        String[] splitQuery = query.split("&");
        for(String pair : splitQuery) {
            if (pair.isEmpty()) {
                continue;
            }
            int idx = pair.indexOf("=");
            if (idx < 0) {
                pairs.put(pair, "");
                continue;
            }
            // Splits at the first "=", so "a=b=c" maps a to "b=c".
            pairs.put(pair.substring(0, idx), pair.substring(idx + 1));
        }
        return pairs;
    }
}
