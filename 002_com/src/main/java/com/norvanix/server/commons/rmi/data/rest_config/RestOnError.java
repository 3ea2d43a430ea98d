/*
 * Two error modes; RestMethodConfig uses LOG when none is set.
 */
package com.norvanix.server.commons.rmi.data.rest_config;

public enum RestOnError {
    LOG, FAIL
}
