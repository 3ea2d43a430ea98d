/*
 * Adds no members; behaves exactly as ValueHolder, holding one untyped value.
 */
package com.norvanix.server.rtmfp.model;

public class TimedValueHolder extends ValueHolder {
}
