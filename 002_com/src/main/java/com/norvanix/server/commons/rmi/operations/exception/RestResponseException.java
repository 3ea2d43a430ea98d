/*
 * Unchecked exception that, besides its message, holds an integer value defaulting to 0 and a text
 * value defaulting to empty, both set only through the constructors.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class RestResponseException extends RuntimeException {
    private int value = 0;
    /**
     * RestUtils puts this text, not the message, into a failed Status, so an exception built
     * without it reports empty info.
     */
    private String textValue = "";

    public RestResponseException() {}

    public RestResponseException(String message) {
        super(message);
    }

    public RestResponseException(String message, int value) {
        super(message);
        this.value = value;
    }

    public RestResponseException(String message, int value, String textValue) {
        super(message);
        this.value = value;
        this.textValue = textValue;
    }

    public int getValue() {
        return value;
    }

    public String getTextValue() {
        return textValue;
    }
}
