/*
 * Implements "reload node-settings", which asks the node API to reload node settings and reports
 * success or failure based on the boolean it returns.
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

@Usage("Use to reload anything from server")
@Named("reload")
public class ReloadCommand extends WCSCommand {

    private NodeApi nodeApi = Server.getNodeApi();

    @Usage("reload node-settings")
    @Man("Reload Node Settings from norvanix.properties")
    @Named("node-settings")
    @Command
    public String nodeSetting() throws CommandException {
        // A false result is reported as a message, not as an exception.
        if (nodeApi.reloadNodeSettings()) {
            return "Settings reloaded";
        }
        return "Settings does not reloaded";
    }
}
