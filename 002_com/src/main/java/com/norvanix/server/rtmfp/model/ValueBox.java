package com.norvanix.server.rtmfp.model;

/**
 * Box for value
 */
public class ValueBox extends ValueHolder {
}
