/*
 * Implements "start lb": it asks the node API, fetched from Server when the command is created, to
 * start load balancing, and a false result is reported as already started.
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

@Usage("Start command")
@Named("start")
public class StartCommand extends WCSCommand{
	
	private NodeApi nodeApi = Server.getNodeApi();

	@Usage("start lb")
	@Man("Start load balancing")
	@Command
	public String lb() throws CommandException {
		boolean ok = nodeApi.startLoadBalancing();
		if (ok){
			StringBuilder sb = new StringBuilder();
			sb.append("Load balancing started");
			return sb.toString();
		}
		return "Load balancing already started";
	}
}
