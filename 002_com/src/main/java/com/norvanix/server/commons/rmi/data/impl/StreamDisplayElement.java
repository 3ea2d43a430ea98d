/*
 * A one-constant enum; name() and valueOf use the lowercase spelling metrics.
 */
package com.norvanix.server.commons.rmi.data.impl;

public enum StreamDisplayElement {

    metrics;
}
