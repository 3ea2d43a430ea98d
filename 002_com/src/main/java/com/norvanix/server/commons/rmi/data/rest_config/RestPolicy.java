/*
 * Three policies; each RestMethodConfig starts with NOTIFY unless replaced.
 */
package com.norvanix.server.commons.rmi.data.rest_config;

public enum RestPolicy {
    DISABLE, NOTIFY, OVERWRITE
}
