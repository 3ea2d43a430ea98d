/*
 * Implements "stop lb": it asks the node API to stop load balancing and turns the boolean result
 * into a message, false meaning it was already stopped.
 */
package com.norvanix.cli.command.v1;

import com.norvanix.cli.command.WCSCommand;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.server.Server;

import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Named;
import org.crsh.cli.Usage;
import org.crsh.shell.impl.command.spi.CommandException;

@Usage("Stop command")
@Named("stop")
public class StopCommand extends WCSCommand {

	private NodeApi nodeApi = Server.getNodeApi();

	@Usage("stop lb")
	@Man("Stop load balancing")
	@Command
	public String lb() throws CommandException {
		boolean ok = nodeApi.stopLoadBalancing();
		if (ok) {
			return "Load balancing stopped";
		}
		return "Load balancing already stopped";
	}

}
