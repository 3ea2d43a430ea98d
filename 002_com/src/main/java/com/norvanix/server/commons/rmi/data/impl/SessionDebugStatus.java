/*
 * Four session debug statuses, with no fields or methods attached.
 */
package com.norvanix.server.commons.rmi.data.impl;

public enum SessionDebugStatus
{
    STARTED,
    STOPPED,
    FAILED,
    PASSED;

}
