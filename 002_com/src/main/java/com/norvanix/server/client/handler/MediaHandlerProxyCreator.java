package com.norvanix.server.client.handler;

import com.norvanix.server.client.IClient;
import com.norvanix.server.client.handler.wcs4.media.MediaHandler;
import com.norvanix.server.commons.filter.Filtered;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Context;
import com.norvanix.server.remote.mixer.MixerAgent;
import com.norvanix.server.rmi.ManagerApiConnection;

import java.lang.reflect.Method;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a media handler in a javassist subclass proxy so calls can run REST filters before
 * reaching the real handler.
 */
public class MediaHandlerProxyCreator {

    private static final Logger log = LoggerFactory.getLogger("MediaHandlerProxyCreator");

    /**
     * Returns the proxy, or the handler itself if proxy creation throws, so callers always get a
     * usable handler but may silently lose filtering.
     */
    public static <T extends MediaHandler> T getProxy(T mediaHandler, Class<T> superClass) {
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(superClass);
        T proxy;
        try {
            // The proxy is built with the no-arg constructor of superClass; every call on it is
            // forwarded to the wrapped handler, not to the proxy's own state.
            proxy = (T) factory.create(new Class<?>[0], new Object[0], new MediaHandlerInvocationHandler(mediaHandler));
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            proxy = mediaHandler;
        }
        return proxy;
    }

    private static class MediaHandlerInvocationHandler implements MethodHandler {

        private static final Logger log = LoggerFactory.getLogger("MediaHandlerInvocationHandler");

        private MediaHandler mediaHandler;

        MediaHandlerInvocationHandler(MediaHandler mediaHandler) {
            this.mediaHandler = mediaHandler;
        }

        /**
         * Any failure in the filtering steps, other than the mixer agent connect step, is logged
         * and swallowed, so the wrapped method is still invoked; exceptions from the connect step
         * and from that method itself propagate.
         */
        @Override
        public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            boolean connecting = false;
            try {
                //check method annotation
                Filtered filtered = thisMethod.getAnnotation(Filtered.class);

                //If the method has no filter annotation and it is the connection method
                //then apply connect filters for mixer agents
                if (filtered == null && thisMethod.getName().equals("connection")) {
                    //Extract arguments
                    IClient mixerClient = (IClient)args[0];
                    // Assumes "connection" always takes an IClient then a Connection; other shapes
                    // throw here and skip filtering for this call.
                    Connection connection = (Connection)args[1];
                    //If mixer client using mixer agent then apply params and filters
                    if (mixerClient instanceof MixerAgent) {
                        connecting = true;
                        handleConnection(mixerClient, connection);
                        connecting = false;
                    }
                }

                // An annotation on the wrapped handler's direct superclass counts too; only one
                // level up is searched, and only public methods via getMethod.
                if (filtered == null) {
                    //If no annotation was found then look it up in the handler's superclass
                    Class superclassSoftphone = mediaHandler.getClass().getSuperclass();
                    if (superclassSoftphone != null) {
                        try {
                            //try to find method in the superclass
                            Method superMethod = superclassSoftphone.getMethod(thisMethod.getName(), thisMethod.getParameterTypes());
                            if (superMethod != null) {
                                //If method has annotation then filter invocation
                                if (superMethod.isAnnotationPresent(Filtered.class)) {
                                    //Try to get filtered annotation
                                    filtered = superMethod.getAnnotation(Filtered.class);
                                }
                            }
                        } catch (NoSuchMethodException e) {
                            log.debug("Failed to find method " + thisMethod.getName() + " in superclass");
                        }
                    }
                }

                //filter annotated method
                if (filtered != null && args[0] instanceof IClient && args[1] instanceof Context) {
                    //Retrieve event handler and context from arguments
                    IClient eventHandlerClient = (IClient) args[0];
                    // Filtering requires at least two arguments with an IClient first and a
                    // Context second; other signatures run unfiltered.
                    Context eventArgumentsContext = (Context) args[1];

                    //!!!Attention. Injecting context all vars starting from context.
                    eventHandlerClient.injectRestContext(eventArgumentsContext);
                    //Try to apply filters
                    ManagerApiConnection.instance().notifyApiAsync(eventHandlerClient.getRestClientConfig(), filtered.value(), eventArgumentsContext, false);
                }
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
                if (connecting) {
                    throw e;
                }
            }
            //invoke an inner method
            try {
                return thisMethod.invoke(mediaHandler, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause();
            }
        }

        /**
         * Runs the "connect" API call for a mixer agent, then copies the resulting REST config and
         * app key back onto the agent.
         */
        private void handleConnection(IClient mixerClient, Connection connection) throws RemoteFilterException {
            //Cast to mixer agent
            MixerAgent mixerAgent = (MixerAgent) mixerClient;

            //If belonging appKey is not passed then take the mixerAppName
            //from agent properties and apply on connection
            if (connection.getAppKey() == null) {
                // A missing app key falls back to the mixer app name from the agent config.
                connection.setAppKey(mixerAgent.getConfig().getMixerAppName());
            }

            ManagerApiConnection.instance().getApiMethodResult(null, "connect", connection, true);

            //Using the result apply rest params on agent
            mixerClient.setRestClientConfig(connection.getRestClientConfig());
            mixerClient.setAppKey(connection.getAppKey());
        }
    }
}
