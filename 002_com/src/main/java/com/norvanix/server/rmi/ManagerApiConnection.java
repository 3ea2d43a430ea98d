/*
 * Passes connection and stream events from the server to a REST back-end and then to a manager,
 * and merges the answer into the caller's object according to a per-method policy. A lazily
 * created singleton holds one RestClient, an executor used by the async variants, and a manager
 * handle that init builds unless the core runs standalone. getApiMethodResult clones the input,
 * strips excluded fields and stamps the node id. It then hands the clone to processDataObject,
 * which posts it over REST, attaches app classes to connections and calls the manager method of
 * the same name through reflection. Failures either propagate or are swallowed according to the
 * method's on-error setting.
 */
package com.norvanix.server.rmi;

import com.norvanix.frep.FrepService;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.media.stats.PassThroughManager;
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
     * Read once at class load. Together with the coreStandalone system property, it decides
     * whether a manager is used at all.
     */
    private static final boolean DISABLE_MANAGER_RMI = Settings.DISABLE_MANAGER_RMI.getValue();
    private static Logger log = LoggerFactory.getLogger("ManagerApiConnection");
    private static ManagerApiConnection managerApiConnection;

    private IManagerRemote managerRemote;
    private RestClient restClient;
    private ExecutorService pool;

    /**
     * The REST client and the executor are created before init, so they exist even when no manager
     * is built.
     */
    protected ManagerApiConnection() {
        restClient = new RestClient();
        pool = ExecutorFactory.newExecutor("API-ASYNC");
        init();
    }

    /**
     * Synchronized, so concurrent first callers share one instance and the constructor runs at
     * most once.
     */
    public static synchronized ManagerApiConnection instance() {
        if (managerApiConnection == null) {
            managerApiConnection = new ManagerApiConnection();
        }
        return managerApiConnection;
    }

    /**
     * Leaves managerRemote null in standalone mode or when construction throws;
     * requestRmiObjectFromManager calls this again on demand.
     */
    private void init() {
        if (isCoreStandalone()) return;
        try {
            managerRemote = new PassThroughManager();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }


    /**
     *  Sends the data object to the back-end according to the configured REST policy of the method
     */
    @SuppressWarnings("unchecked")
    public <T extends Context> T getApiMethodResult(Map<String, RestMethodConfig> restMethodConfigs,
                                                    String methodName,
                                                    T dataObject,
                                                    boolean replaceBackWebPropsResponse) throws RemoteFilterException {

        if (log.isTraceEnabled()) {
            log.trace("Processing REST request with command "+methodName+" object " + dataObject);
        }
        // These names are logged before any policy check, so they are logged even when the method
        // is disabled. For playStream and publishStream the object must implement IStreamParams,
        // or the cast fails.
        if (methodName.equals("connect")) {
            FrepService.getInstance().logText(dataObject.getSessionId());
        } else if (methodName.equals("playStream") || methodName.equals("publishStream"))  {
            FrepService.getInstance().logStream((IStreamParams) dataObject);
        }

        RestMethodConfig methodConfig = null;
        // A null map, an empty map or a missing entry all leave methodConfig null, and RestUtils
        // then supplies the default policy and on-error behaviour.
        if (restMethodConfigs != null && !restMethodConfigs.isEmpty() && restMethodConfigs.get(methodName) != null) {
            methodConfig = restMethodConfigs.get(methodName);
        } else if (log.isDebugEnabled()) {
            log.debug("Config for method " + methodName + " not found, using defaults");
        }
        // setting default values
        // according to the default policy
        RestPolicy restMethodPolicy = RestUtils.getRestMethodPolicy(methodConfig);
        RestOnError restOnError = RestUtils.getRestOnError(methodConfig);

        // return original pco object
        // if method is disabled
        if (restMethodPolicy.equals(RestPolicy.DISABLE)) return dataObject;

        // Clone dataObject so the request does not change the original object
        T dataObjectClone = (T) SerializationUtils.clone(dataObject);

        // Create clone of configured pco object
        // and exclude configured
        // fields for POST request on back-end server
        RestUtils.applyRestExcludeConfig(methodConfig, dataObjectClone, false);

        // set node id (read by the Config instance, which may not be made yet on the first hook)
        Config.getInstance();
        // The node id goes on the clone only; the caller's object gets it just when a back-end
        // reply is copied back.
        dataObjectClone.setNodeId(Config.NODE_ID);

        try {
            // Only the clone is sent. The original dataObject changes only through connect's full
            // override or OVERWRITE's selected fields; under any other policy the reply is
            // discarded.
            T result = processDataObject(methodName, dataObjectClone);
            // connect returns the original object itself, skipping the final clone and the
            // response exclusion step below.
            if (methodName.equals("connect")) {
                // copy the result into the original dataObject
                RestUtils.overrideAll(result, dataObject);
                return dataObject;
            }

            if (restMethodPolicy.equals(RestPolicy.OVERWRITE)) {
                // Override specified fields
                RestUtils.applyRestOverwriteConfig(methodConfig, result, dataObject);
            }
        } catch (RestResponseException ex) {
            int value = ex.getValue();
            // Integer division picks the status class: 404 / 100 == 4, so any 4xx is logged at
            // info as a back-end refusal, while for example 500 is logged as a warning.
            if ((value / 100) == 4) {
                log.info("Back-end has returned " + value + " " + ex.getTextValue() + " on " + methodName + ", Policy " + restOnError + " will be applied.");
            } else {
                log.warn("Failed to get object from REST with exception:" + ex.getMessage());
            }

            // Rethrown unchanged, so the caller keeps the status code. Otherwise control falls
            // through, and a copy of the unchanged original is returned.
            if (needThrow(methodName, restOnError)) {
                throw ex;
            }

        } catch (RemoteFilterException | UnrecognizedRestException ex) {
            log.warn("Failed to get object from REST with exception:" + ex.getMessage());
            if (needThrow(methodName, restOnError)) {
                // A fresh RemoteFilterException carries the message and the cause; the caught
                // exception itself is not kept in the chain.
                throw new RemoteFilterException(ex.getMessage(), ex.getCause());
            } else {
                log.info("Method error policy is " + restOnError.toString() + ", return same object to client");
            }
        }

        // Apart from connect, the caller always receives a copy rather than the dataObject it
        // passed in.
        T clone = (T) SerializationUtils.clone(dataObject);

        // Exclude
        if (replaceBackWebPropsResponse) {
            // The exclude config runs again in response mode (flag true), and only on the returned
            // copy.
            RestUtils.applyRestExcludeConfig(methodConfig, clone, true);
        }

        return clone;
    }

    /**
     * connect, playHLS and playRTSP always propagate failures whatever the on-error setting says;
     * other methods propagate only under FAIL.
     */
    private boolean needThrow(String methodName, RestOnError restOnError) {
        return restOnError.equals(RestOnError.FAIL) || methodName.equals("connect") || methodName.equals("playHLS") || methodName.equals("playRTSP");
    }


    /**
     * Runs getApiMethodResult on the shared pool. A checked failure is wrapped in
     * CompletionException, so the future completes exceptionally with the original exception as
     * its cause.
     */
    public <T extends Context> CompletableFuture<T> queryApiAsync(final Map<String, RestMethodConfig> restMethodConfigs,
                                                                  final String methodName,
                                                                  final T dataObject,
                                                                  final boolean replaceBackWebPropsResponse) {

        return CompletableFuture.supplyAsync(() -> {
            try {
                return getApiMethodResult(restMethodConfigs, methodName, dataObject, replaceBackWebPropsResponse);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, pool);
    }
    public <T extends Context> void queryApiAsyncThenDo(final Map<String, RestMethodConfig> restMethodConfigs,
                                                        final String methodName,
                                                        final T dataObject,
                                                        final boolean replaceBackWebPropsResponse,
                                                        BiConsumer<T,Throwable> callback) {
        // The callback also runs on the pool and receives (result, null) on success or (null,
        // throwable) on failure.
        queryApiAsync(restMethodConfigs,methodName,dataObject,replaceBackWebPropsResponse).whenCompleteAsync(callback,pool);
    }


    /**
     * Sends any Stream or a Connection event to API in the other thread
     */
    public void notifyApiAsync(Map<String, RestMethodConfig> restMethodConfigs, String methodName, Context dataObject, boolean replaceBackWebPropsResponse) {
        // Fire-and-forget: the result is dropped, and failures show only in debug logging.
        CompletableFuture.runAsync(() -> {
            try {
                getApiMethodResult(restMethodConfigs, methodName, dataObject, replaceBackWebPropsResponse);
            } catch (Exception e) {
                // request has failed
                if (log.isDebugEnabled()) log.debug("notifyApiAsync error", e);
            }
        }, pool);
    }


    /**
     * Works on the clone in three steps. The REST post replaces the object with the back-end reply
     * unless DISABLE_REST_REQUESTS is set, and a Connection then gets its handler and callback
     * classes from the ServerApp stored under its app key. Finally the manager method named like
     * path is called unless the core is standalone.
     */
    @SuppressWarnings("unchecked")
    private <T extends Context> T processDataObject(String path, T dataObject) throws RemoteFilterException {
        if (!Settings.DISABLE_REST_REQUESTS.getValue()) {
            dataObject = restClient.postForObject(path, dataObject);
        }

        if (dataObject instanceof Connection) {
            String appKey = ((Connection) dataObject).getAppKey();
            ServerApp serverApp = ServerAppService.getInstance().findByKey(appKey);
            // An unknown app key stops processing here, before the manager is asked.
            if (serverApp == null) {
                throw new RemoteFilterException("serverApp "+appKey+" not found!");
            }
            ((Connection) dataObject).setAppMainClass(serverApp.getHandler());
            ((Connection) dataObject).setAppCallbackClass(serverApp.getCallback());
        }

        if (isCoreStandalone()) {
            return dataObject;
        } else {
            dataObject = requestRmiObjectFromManager(path, dataObject);
        }

        return dataObject;
    }

    private <T extends Context> T requestRmiObjectFromManager(String path, T dataObject) throws RemoteFilterException {
        // Tries init once more, which covers a manager whose construction failed earlier; a second
        // null ends the request.
        if (managerRemote == null) {
            init();
            if (managerRemote == null) {
                throw new RemoteFilterException("Remote manager is null");
            }
        }

        try {
            // Takes the first public method named path with exactly one parameter that accepts the
            // object's class; for example, path connect with a Connection matches
            // connect(Connection).
            for (Method method : managerRemote.getClass().getMethods()) {
                if (method.getName().equals(path)) {
                    Class[] types = method.getParameterTypes();
                    if (types.length != 1) continue;
                    if (types[0].isAssignableFrom(dataObject.getClass())) {
                        return (T) method.invoke(managerRemote, dataObject);
                    }
                }
            }
            // Thrown inside the try, so the catch-all below wraps it in RemoteFilterException.
            throw new NoSuchMethodException(managerRemote.getClass() + "." + path + "(" + dataObject.getClass() + ")");
        } catch (InvocationTargetException ex) {
            // The three known exception types from the invoked method are rethrown as they are, so
            // getApiMethodResult's catch blocks can match them; any other cause is logged and
            // wrapped.
            if (ex.getCause() instanceof RestResponseException) {
                throw (RestResponseException) ex.getCause();
            } else if (ex.getCause() instanceof AppLookupException) {
                throw (AppLookupException) ex.getCause();
            } else if (ex.getCause() instanceof UnrecognizedRestException) {
                throw (UnrecognizedRestException) ex.getCause();
            } else {
                log.warn("filter: Got exception on method "+path, ex);
                throw new RemoteFilterException(ex.getCause());
            }
        } catch (Throwable e) {
            log.warn("filter: Got throwable on method "+path, e);
            throw new RemoteFilterException(e);
        }
    }

    /**
     * The system property is read on every call, while DISABLE_MANAGER_RMI was fixed at class
     * load; either one turns off all manager calls.
     */
    private boolean isCoreStandalone() {
        return "true".equals(System.getProperty("coreStandalone")) || DISABLE_MANAGER_RMI;
    }
}
