package com.norvanix.server.commons.rmi.data;

/**
 *
 * Transponder between two servers or server and wme
 *
 */
public interface ITransponder {
}
