/*
 * Holds the current request's path variables per thread; the router stores them on a match, and
 * handlers read them by name, getting null when a name or map is absent.
 */
package com.norvanix.rest.server;

import java.util.Map;

public class RestRequestContext {

    private static ThreadLocal<Map<String, String>> pathVariablesThreadLocal = new ThreadLocal<>();

    public static void setPathVariables(Map<String, String> map) {
        pathVariablesThreadLocal.set(map);
    }

    public static String getPathVariable(String variableName) {
        Map<String, String> pathVars = pathVariablesThreadLocal.get();
        if (pathVars != null) {
            return pathVars.get(variableName);
        } else {
            return null;
        }
    }

}
