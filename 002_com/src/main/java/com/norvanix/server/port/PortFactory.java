/*
 * Supplies the Port object that PortPool creates for each number in its range.
 */
package com.norvanix.server.port;

public abstract class PortFactory {
    public abstract Port createPort(int port);
}
