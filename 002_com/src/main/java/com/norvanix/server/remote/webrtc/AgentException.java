/*
 * Checked exception for a failed or disallowed agent state change; its constructors pass an
 * optional message and cause to Exception.
 */
package com.norvanix.server.remote.webrtc;

/**
 * Ошибка перехода агента в другое состояние
 */
@SuppressWarnings("UnusedDeclaration")
public class AgentException extends Exception {
    public AgentException() {
    }

    public AgentException(String message) {
        super(message);
    }

    public AgentException(String message, Throwable cause) {
        super(message, cause);
    }

    public AgentException(Throwable cause) {
        super(cause);
    }
}
