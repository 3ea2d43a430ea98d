/*
 * Implements the "save" command group. lb-nodes persists the load-balancing nodes through the node
 * API. node-settings saves node settings and lists the names of the settings returned by the API;
 * the message says these take effect after a node restart. Any exception from the node API becomes
 * a CommandException.
 */
package com.norvanix.cli.command.v1;

import com.norvanix.cli.command.WCSCommand;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.setting.ISettingModel;
import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.stream.Collectors;

import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Named;
import org.crsh.cli.Usage;
import org.crsh.shell.ErrorKind;
import org.crsh.shell.impl.command.spi.CommandException;

@Usage("Save commands")
@Named("save")
public class SaveCommand extends WCSCommand {

    private NodeApi nodeApi = Server.getNodeApi();

    @Usage("save lb-nodes")
    @Man("Save load balancing node to file, example:\n" +
            "save lb-nodes")
    @Command
    @Named("lb-nodes")
    public String lbNodes() throws CommandException {
        try {
            nodeApi.saveNodes();
            return "Load balancing node saved to file";
        } catch (Exception e) {
            // The underlying exception message is included so the operator can see why the save
            // failed.
            throw new CommandException(ErrorKind.EVALUATION, "Load balancing nodes can not saved to files, message: " + e.getMessage());
        }
    }

    @Usage("save node-settings")
    @Man("Save Node Settings to norvanix.properties")
    @Named("node-settings")
    @Command
    public String nodeSetting() throws CommandException {
        try {
            Collection<? extends ISettingModel> settings = nodeApi.saveNodeSettings();
            // For example, two returned settings named a and b give "Settings saved. Settings a,b
            // will be updated after node restart."; an empty collection gives the plain message.
            if (settings.size() > 0) {
                return "Settings saved. Settings " +
                               Joiner.on(",").join(settings.stream().map(ISettingModel::getName).collect(Collectors.toList())) +
                               " will be updated after node restart.";
            }
            return "Settings saved";
        } catch (Exception e) {
            // Every failure is reported as a connection failure, and the original exception
            // message is not included.
            throw new CommandException(ErrorKind.EVALUATION, "Failed to connect to server node");
        }
    }

}
