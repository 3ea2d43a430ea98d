/*
 * Marker subtype of IClient that declares no methods of its own.
 */
package com.norvanix.server.client;

public interface IWSClient extends IClient {
}
