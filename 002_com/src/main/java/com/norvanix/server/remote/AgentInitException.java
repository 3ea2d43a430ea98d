/*
 * Checked exception thrown by Agent.init. AgentConnector.initAgent catches it, tells the listener
 * the connection failed, shuts the agent down and reports FAILED.
 */
package com.norvanix.server.remote;

public class AgentInitException extends Exception {
    public AgentInitException() {
        super();
    }

    public AgentInitException(String message) {
        super(message);
    }

    public AgentInitException(String message, Throwable cause) {
        super(message, cause);
    }

    public AgentInitException(Throwable cause) {
        super(cause);
    }

    public AgentInitException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
