/*
 * Sends server events such as connect, play and publish through an optional REST back end and an
 * RMI manager, then returns the context to the caller, possibly changed. getApiMethodResult picks
 * a per-method policy, works on a serialized copy of the context, and sends it through
 * processDataObject. processDataObject does the REST post, then the app lookup for connections,
 * then the reflective RMI call in requestRmiObjectFromManager. One lazily created instance shares
 * the RMI handle, the REST client and an executor. The three async methods run the same
 * synchronous path on that executor.
 */
package com.norvanix.server.rmi;

import com.norvanix.tracking.ConnectionTracker;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.media.remote.LocalManagerRemote;
import com.norvanix.persistence.service.ServerAppService;
import com.norvanix.rest.client.RestClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.model.ServerApp;
import com.norvanix.server.commons.rmi.data.IStreamParams;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Context;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestOnError;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.server.commons.rmi.operations.IManagerRemote;
import com.norvanix.server.commons.rmi.operations.exception.AppLookupException;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;
import com.norvanix.server.commons.rmi.operations.exception.UnrecognizedRestException;
import com.norvanix.server.commons.util.RestUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;

import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerApiConnection {
    /**
     * Read once when the class loads, so changing the setting later has no effect on
     * isCoreStandalone.
     */
    private final static boolean DISABLE_MANAGER_RMI = Settings.DISABLE_MANAGER_RMI.getValue();
    private static Logger log = LoggerFactory.getLogger("ManagerApiConnection");

    private static ManagerApiConnection managerApiConnection;
    /**
     * Stays null when the core runs standalone or when creating the remote failed;
     * requestRmiObjectFromManager retries init on each call while it is null.
     */
    private IManagerRemote managerRemote;
    private RestClient restClient = new RestClient();
    /**
     * Shared by every async method here, both for the query itself and for the completion
     * callbacks.
     */
    private ExecutorService pool = ExecutorFactory.newExecutor("API-ASYNC");

    protected ManagerApiConnection() {
        init();
    }

    /**
     * Synchronized so that concurrent first calls still build only one instance, and with it one
     * executor.
     */
    public synchronized static ManagerApiConnection instance() {
        if (managerApiConnection == null) {
            managerApiConnection = new ManagerApiConnection();
        }
        return managerApiConnection;
    }

    /**
     * Initiate connection to the manager
     */
    private void init() {
        // do not init remote if core is running standalone
        if (isCoreStandalone()) {
            return;
        }
        // Any Throwable is logged and swallowed, so construction never fails here; the failure
        // shows up later as "Remote manager is null".
        try {
            managerRemote = new LocalManagerRemote();
        } catch (Throwable th) {
            log.error(th.getMessage(), th);
        }
    }

    /**
     * Get API result
     * @param method method
     * @param context context   
     * @param <T> Server Cache object
     * @param restMethodsProperties methods properties for REST request
     * @return Processed server cache object
     */
    public <T extends Context> T getApiMethodResult(Map<String, RestMethodConfig> restMethodsProperties, String method, T context, boolean isCallback) throws RemoteFilterException {
        if (log.isTraceEnabled()) log.trace("Processing REST request with command " + method + " object " + context);
        // Connect calls track the session id, while playStream and publishStream track the stream;
        // for these the context must implement IStreamParams, or the cast fails.
        if (method.equals("connect")) {
            ConnectionTracker.getInstance().trackSession(context.getSessionId());
        } else if (method.equals("playStream") || method.equals("publishStream")) {
            ConnectionTracker.getInstance().trackStream((IStreamParams) context);
        }
        RestMethodConfig methodConfig = null;
        //if the method config exists
        if (restMethodsProperties != null && !restMethodsProperties.isEmpty() && restMethodsProperties.get(method) != null) {
            //getting the instance
            methodConfig = restMethodsProperties.get(method);
        } else {
            //using defaults
            if (log.isDebugEnabled()) log.debug("Config for method " + method + " not found, using defaults");
        }
        //getting policy
        RestPolicy methodPolicy = RestUtils.getRestMethodPolicy(methodConfig);
        RestOnError methodOnError = RestUtils.getRestOnError(methodConfig);
        // Under the DISABLE policy nothing is tracked beyond the lines above and nothing is sent,
        // so the caller gets back the very same context object, not a copy.
        if (methodPolicy.equals(RestPolicy.DISABLE)) {
            return context;
        } else {
            // The remote side gets a deep copy, so excluding fields and setting the node id never
            // touch the caller's context.
            Context query = (Context) SerializationUtils.clone(context);

            // Apply exclude config to the query copy
            RestUtils.applyRestExcludeConfig(methodConfig, query, false);
            query.setNodeId(Config.NODE_ID);

            try {
                Context result = processDataObject(method, query);
                // For connect, every field of the result is copied onto the original context,
                // which is returned as it is: no overwrite config, no copy and no callback
                // exclusion.
                if (method.equals("connect")) {
                    RestUtils.overrideAll(result, context);
                    return context;
                }
                if (methodPolicy.equals(RestPolicy.OVERWRITE)) {
                    RestUtils.applyRestOverwriteConfig(methodConfig, result, context);
                }
            } catch (RestResponseException e) {
                int statusCode = e.getValue();
                // Integer division keeps only the hundreds digit. For example, 404 / 100 = 4 is
                // logged at info as a back-end rejection, while 500 / 100 = 5 or a 302 is logged
                // as a warning.
                if (statusCode / 100 == 4) {
                    log.info("Back-end has returned " + statusCode + " " + e.getTextValue() + " on " + method + ", Policy " + methodOnError + " will be applied.");
                } else {
                    log.warn("Failed to get object from REST with exception:" + e.getMessage());
                }
                // Whether it is rethrown depends on needThrow; otherwise control falls through and
                // the caller gets an unchanged copy of the context.
                if (needThrow(method, methodOnError)) {
                    throw e;
                }
            } catch (RemoteFilterException | UnrecognizedRestException e) {
                log.warn("Failed to get object from REST with exception:" + e.getMessage());
                if (needThrow(method, methodOnError)) {
                    // The error is rewrapped with only the message and cause of the original, so
                    // its type is lost to the caller.
                    throw new RemoteFilterException(e.getMessage(), e.getCause());
                } else {
                    log.info("Method error policy is " + methodOnError.toString() + ", return same object to client");
                }
            }
            // The caller always gets a fresh copy here, changed only by OVERWRITE. For callbacks
            // the exclude config is also applied to that copy with the flag set to true.
            @SuppressWarnings("unchecked")
            T safeCopy = (T) SerializationUtils.clone(context);
            if (isCallback) {
                RestUtils.applyRestExcludeConfig(methodConfig, safeCopy, true);
            }
            return safeCopy;
        }
    }

    /**
     * FAIL always propagates errors. Connect, playHLS and playRTSP propagate them under any
     * policy, so those requests cannot be passed through when the back end fails.
     */
    private boolean needThrow(String method, RestOnError methodOnError) {
        if (methodOnError.equals(RestOnError.FAIL)) {
            return true;
        }
        if (method.equals("connect")) {
            return true;
        }
        if (method.equals("playHLS")) {
            return true;
        }
        if (method.equals("playRTSP")) {
            return true;
        }
        return false;
    }

    /**
     * Checked exceptions are wrapped in CompletionException, so the future completes exceptionally
     * and does not lose the error.
     */
    public <T extends Context> CompletableFuture<T> queryApiAsync(Map<String, RestMethodConfig> restMethodsProperties, String method, T context, boolean isCallback) {
        return CompletableFuture.supplyAsync(() -> {
                    try {
                        return getApiMethodResult(restMethodsProperties, method, context, isCallback);
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                },
                pool);
    }

    /**
     * The callback also runs on the pool and receives either the result with a null throwable, or
     * null with the failure.
     */
    public <T extends Context> void queryApiAsyncThenDo(Map<String, RestMethodConfig> restMethodsProperties, String method, T context, boolean isCallback, BiConsumer<T, Throwable> whenComplete) {
        queryApiAsync(restMethodsProperties, method, context, isCallback)
                .whenCompleteAsync(whenComplete, pool);
    }

    /**
     * Nothing is returned, and failures are logged only at debug level, so errors are invisible
     * unless debug logging is on.
     */
    public void notifyApiAsync(Map<String, RestMethodConfig> restMethodsProperties, String method, Context context, boolean isCallback) {
        CompletableFuture.runAsync(() -> {
                    try {
                        getApiMethodResult(restMethodsProperties, method, context, isCallback);
                    } catch (Exception e) {
                        if (log.isDebugEnabled()) {
                            log.debug("notifyApiAsync error", e);
                        }
                    }
                },
                pool);
    }

    /**
     * Processing object by methods, using REST
     *
     * @param method       method
     * @param dataObject   object to process  
     * @return Processed object
     * @throws RemoteFilterException on fail
     */
    @SuppressWarnings("unchecked")
    private <T extends Context> T processDataObject(String method, T dataObject) throws RemoteFilterException {
        // This setting is read on every call, unlike DISABLE_MANAGER_RMI, so REST posting can be
        // switched at runtime.
        if (!Settings.DISABLE_REST_REQUESTS.getValue()) {
            dataObject = (T) restClient.postForObject(method, dataObject);
        }
        // Connections must name a known server app. Its handler and callback classes are filled in
        // after the REST step, so they replace any values the back end returned.
        if (dataObject instanceof Connection) {
            String appKey = dataObject.getAppKey();
            ServerApp serverApp = ServerAppService.getInstance().findByKey(appKey);
            if (serverApp == null) {
                throw new RemoteFilterException("serverApp " + appKey + " not found!");
            }

            ((Connection) dataObject).setAppMainClass(serverApp.getHandler());
            ((Connection) dataObject).setAppCallbackClass(serverApp.getCallback());

        }
        if (isCoreStandalone()) {
            return dataObject;
        } else {
            return requestRmiObjectFromManager(method, dataObject);
        }
    }

    /**
     * Processing object by methods, using RMI 
     *
     * @param method       method
     * @param dataObject   object to process  
     * @return Processed object
     * @throws RemoteFilterException on fail
     */
    private <T extends Context> T requestRmiObjectFromManager(String method, T dataObject) throws RemoteFilterException {
        // If init fails again, the call fails with a RemoteFilterException and is not retried.
        if (managerRemote == null) {
            //reconnect after failure
            init();
            if (managerRemote == null) {
                throw new RemoteFilterException("Remote manager is null");
            }
        }
        try {
            // The target is the first public method, in getMethods order, whose name is the event
            // name and whose single parameter accepts the runtime class of the object; overloads
            // with other parameter types are skipped.
            Method[] methods = managerRemote.getClass().getMethods();
            for (Method classMethod : methods) {
                if (classMethod.getName().equals(method)) {
                    Class[] types = classMethod.getParameterTypes();
                    if (types.length == 1 && types[0].isAssignableFrom(dataObject.getClass())) {
                        return (T) classMethod.invoke(managerRemote, dataObject);
                    }
                }
            }
            // This is thrown inside the try, so the Throwable catch below wraps it in a
            // RemoteFilterException.
            throw new NoSuchMethodException(managerRemote.getClass() + "." + method + "(" + dataObject.getClass() + ")");
        } catch (InvocationTargetException ex) {
            // The three known exception types are unwrapped and rethrown unchanged, and the
            // callers branch on them. An exception thrown inside a catch clause is not caught by
            // the sibling Throwable clause.
            if (ex.getCause() instanceof RestResponseException) {
                throw (RestResponseException) ex.getCause();
            } else if (ex.getCause() instanceof AppLookupException) {
                throw (AppLookupException) ex.getCause();
            } else if (ex.getCause() instanceof UnrecognizedRestException) {
                throw (UnrecognizedRestException) ex.getCause();
            }
            log.warn("filter: Got exception on method " + method, ex);
            throw new RemoteFilterException(ex.getCause());
        } catch (Throwable end) {
            log.warn("filter: Got throwable on method " + method, end);
            throw new RemoteFilterException(end);
        }
    }

    /**
     * Standalone mode can come from a JVM system property, which is checked on each call, or from
     * the setting captured at class load.
     */
    private boolean isCoreStandalone() {
        return "true".equals(System.getProperty("coreStandalone")) || DISABLE_MANAGER_RMI;
    }
}
