/*
 * The CRaSH "connection" command group manages a debug list of IP addresses kept behind NodeApi.
 * The add and remove subcommands first check the address with InetAddressUtils.isIPv4Address, so
 * malformed or IPv6 input prints a message and never reaches NodeApi. Cleanup and show take no
 * arguments. Show prints one single-column row per stored address.
 */
package com.norvanix.cli.command.v2;

import com.norvanix.cli.command.WCSCommand;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.server.Server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;
import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Named;
import org.crsh.cli.Option;
import org.crsh.cli.Required;
import org.crsh.cli.Usage;
import org.crsh.command.InvocationContext;

@Usage("Connection commands")
@Named("connection")
public class ConnectionCommand extends WCSCommand {

    private static final String IP_ADDRESS_STR = "IP ADDRESS";

    private NodeApi nodeApi = Server.getNodeApi();

    public ConnectionCommand() {
        super();
    }

    @Usage("connection debug-add")
    @Man("Add ip address to debug list")
    @Named("debug-add")
    @Command
    public void debugAdd(InvocationContext<Map> context,
                         @Usage("Connection IP address") @Option(names = {"a", "address"}) @Required String address) {
        if (!validateIpAddress(address)) {
            printLn(context, "address should be a valid IPv4 address");
            return;
        }
        nodeApi.connectionDebugAdd(address);
        printLn(context, "IP address added");
    }

    @Usage("connection debug-remove")
    @Man("Remove ip address from debug list")
    @Named("debug-remove")
    @Command
    public void debugRemove(InvocationContext<Map> context,
                         @Usage("Connection IP address") @Option(names = {"a", "address"}) @Required String address) {
        if (!validateIpAddress(address)) {
            printLn(context, "address should be a valid IPv4 address");
            return;
        }
        // A true result means the address was present and has been removed.
        if (nodeApi.connectionDebugRemove(address)) {
            printLn(context, "IP address removed");
        } else {
            printLn(context, "IP not found");
        }
    }

    @Usage("connection debug-cleanup")
    @Man("Remove all records from debug list")
    @Named("debug-cleanup")
    @Command
    public void debugCleanup(InvocationContext<Map> context) {
        nodeApi.connectionDebugCleanup();
        printLn(context, "Debug list cleaned");
    }

    @Usage("connection debug-show")
    @Man("Print all records from debug list")
    @Named("debug-show")
    @Command
    public void debugShow(InvocationContext<Map> context) {
        List<String> list = nodeApi.getConnectionDebugList();
        // A null list and an empty list both print the same message.
        if (list == null || list.isEmpty()) {
            printLn(context, "Debug list is empty");
            return;
        }
        for (String address : list) {
            // Each address is emitted as its own one-column row through provideMapRow rather than
            // collected into a table.
            Map data = new LinkedHashMap(1);
            data.put(IP_ADDRESS_STR, address);
            provideMapRow(context, data);
        }
    }

    /**
     * Only dotted IPv4 text is accepted; host names are not resolved.
     */
    private boolean validateIpAddress(String address) {
        return InetAddressUtils.isIPv4Address(address);
    }
}
