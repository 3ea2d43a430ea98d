package com.norvanix.server.rtmfp.model;

/**
 * Holder for value
 */
public class TypedValueHolder extends ValueHolder {
}
