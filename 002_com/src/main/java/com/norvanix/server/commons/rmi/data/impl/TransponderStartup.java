/*
 * A startup request that holds exactly the filter's fields under the startup interface.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ITransponderStartup;

public class TransponderStartup extends TransponderFilter implements ITransponderStartup {
	
}
