package com.norvanix.server.commons.rmi.data;

/**
 *
 * Transponder startup parameters
 *
 */
public interface ITransponderStartup {
}
