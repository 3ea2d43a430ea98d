/*
 * Serializable marker interface with no members of its own.
 */
package com.norvanix.server.commons.rmi.data;

import java.io.Serializable;

public interface IWCSCallAgentFilter extends Serializable {

}
