/*
 * Implements the "remove" command group for users, apps, load-balancing nodes, the authorized keys
 * file and app REST method grants. The user, app and REST method subcommands first check that the
 * target exists and then ask a yes/no question through askUserYesNo. A true answer performs the
 * removal and prints a confirmation. A false answer throws a cancellation error, and an
 * interrupted prompt becomes "Command interrupted". The lb-node and authorized_key subcommands act
 * without asking.
 */
package com.norvanix.cli.command.v1;

import com.norvanix.cli.command.WCSCommand;
import com.norvanix.persistence.service.ServerAppService;
import com.norvanix.persistence.service.UserService;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.APIMethods;
import com.norvanix.server.commons.model.ServerApp;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.crsh.cli.Argument;
import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Named;
import org.crsh.cli.Option;
import org.crsh.cli.Required;
import org.crsh.cli.Usage;
import org.crsh.command.InvocationContext;
import org.crsh.shell.ErrorKind;
import org.crsh.shell.impl.command.spi.CommandException;

@Usage("Remove property")
@Named("remove")
public class RemoveCommand extends WCSCommand {

    /**
     * Path of the authorized keys file, read from settings when the instance is created.
     */
    private String keyPath = Settings.CLI_AUTH_KEYS.getValue();
    /**
     * Node API handle used by lbNode to list and remove nodes.
     */
    private NodeApi nodeApi = Server.getNodeApi();

    @Usage("remove user")
    @Man("Remove user from the system, example:\nremove user staff")
    @Command
    public void user(
            InvocationContext<Map> context,
            @Usage("username") @Argument(name = "username") @Required String username) throws CommandException {
        UserService userService = UserService.getInstance();
        // The existence check runs before the prompt, so an unknown user fails without a question
        // being asked.
        if (null == userService.get(username)) {
            throw new CommandException(ErrorKind.EVALUATION, "User " + username + " doesn't exist");
        }

        try {
            // Only a true answer deletes. The "Canceled" exception thrown on false is not caught
            // by the catch below, which handles only InterruptedException and IOException.
            boolean cancel = askUserYesNo("Are you sure you want to remove user " + username + " (yes,no)?", context);
            if (cancel) {
                userService.delete(username);
                printLn(context, "User " + username + " has been removed successfully");
            } else {
                throw new CommandException(ErrorKind.EVALUATION, "Canceled");
            }
        } catch (InterruptedException | IOException e) {
            throw new CommandException(ErrorKind.EVALUATION, "Command interrupted");
        }
    }

    @Usage("remove app")
    @Man("Remove app from the system by key, example:\nremove app \"My app key\"")
    @Command
    public void app(
            InvocationContext<Map> context,
            @Usage("app key") @Argument(name = "app key") @Required String appKey) throws CommandException {
        ServerAppService appService = ServerAppService.getInstance();
        ServerApp app = appService.findByKey(appKey);
        if (null == app) {
            throw new CommandException(ErrorKind.EVALUATION, "App with key " + appKey + " doesn't exist");
        }

        try {
            boolean cancel = askUserYesNo("Are you sure you want to remove " + "app " + app.getName()
                    + " by key " + app.getKey() + " (yes,no)?", context);
            if (cancel) {
                // The app name and key printed afterwards come from the object fetched before the
                // delete.
                appService.delete(app.getKey());
                printLn(context, "App " + app.getName() + " has been removed successfully by key: " + app.getKey());
            } else {
                throw new CommandException(ErrorKind.EVALUATION, "Cancelled");
            }
        } catch (InterruptedException | IOException e) {
            throw new CommandException(ErrorKind.EVALUATION, "Command interrupted");
        }
    }

    @Usage("remove lb-node")
    @Man("Remove load balancing node, example:\n" +
            "remove lb-node 192.168.1.5")
    @Command
    @Named("lb-node")
    public String lbNode(
            @Usage("host")
            @Argument(name = "host")
            @Required List<String> hosts) throws CommandException {
        StringBuilder builder = new StringBuilder();

        if (hosts.size() == 1 && "all".equals(hosts.get(0))) {
            hosts = nodeApi.getNodes().stream().map(n -> n.getIp()).collect(Collectors.toList());
        }

        for (String host : hosts) {
            // An unknown host is reported in the output and does not stop the loop.
            if (nodeApi.getNodes().stream().anyMatch(n -> host.equals(n.getIp()))) {
                nodeApi.removeNode(host);
                builder.append("Load balancing node '").append(host).append("' removed").append("\n");
            } else {
                builder.append("Node with ip '").append(host).append("' does not exist").append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * Deletes the whole keys file, which removes every stored key at once. The result of delete is
     * not checked, so the message is printed even if there was no file.
     */
    @Usage("remove authorized_key")
    @Man("Remove authorize key")
    @Command
    @Named("authorized_key")
    public void authorizedKey(InvocationContext<Map> context) throws CommandException {
        if (!Strings.isNullOrEmpty(keyPath)) {
            new File(keyPath).delete();
            context.getWriter().println("Authorize key removed");
        } else {
            context.getWriter().println("Error: authorize key not found.");
        }
    }

    /**
     * Revokes one REST method, or all of them, from an existing app, using the same check order as
     * the add subcommand. A given method takes precedence over --all. An all flag of false with no
     * method passes the checks and does nothing, printing nothing.
     */
    @Usage("remove app-rest-method")
    @Man("Remove rest method from app (make it unavailable), example:\n" +
                 "remove app-rest-method \"My test app\" \"connect\"")
    @Named("app-rest-method")
    @Command
    public void removeAppRestMethod(
            InvocationContext<Map> context,
            @Usage("app key") @Argument(name = "app key") @Required String key,
            @Usage("rest method") @Argument(name = "rest method") String method,
    		@Usage("Delete all methods") 
                @Man("Delete all assigned methods") 
                @Option(names = {"a", "all"}) Boolean all) throws CommandException {

        ServerApp app = ServerAppService.getInstance().findByKey(key);
        if (null == app) {
            throw new CommandException(ErrorKind.EVALUATION, "App with key " + key + " doesn't exist");
        }
        if (Strings.isNullOrEmpty(method) && null == all) {
            throw new CommandException(ErrorKind.EVALUATION, "Specify at least one option (rest method | all)");
        }

        if (!Strings.isNullOrEmpty(method)) {
        	if (!APIMethods.REST_METHODS.contains(method)) {
                throw new CommandException(ErrorKind.EVALUATION, "No such rest method " + method);
            }

            try {
                boolean cancel = askUserYesNo("Are you sure you want to remove rest method " + method +
                                                      " from app " + app.getName() + " (yes,no)?", context);
                if (cancel) {
                	ServerAppService.getInstance().removeRestMethod(key, method);
                    printLn(context, "Method " + method + " has been successfully removed from app " + key);
                } else {
                    throw new CommandException(ErrorKind.EVALUATION, "Cancelled");
                }
            } catch (InterruptedException | IOException e) {
                throw new CommandException(ErrorKind.EVALUATION, "Command interrupted");
            }
            
        } else if (null != all && all) {
            try {
                boolean cancel = askUserYesNo("Are you sure you want to remove all methods from app " + app.getName() + " (yes,no)?", context);
                if (cancel) {
                	// Revoking every method is a single service call, not a loop over
                	// REST_METHODS.
                	ServerAppService.getInstance().removeAllRestMethod(key);
                    printLn(context, "Methods has been successfully removed from app " + key);
                } else {
                    throw new CommandException(ErrorKind.EVALUATION, "Cancelled");
                }
            } catch (InterruptedException | IOException e) {
                throw new CommandException(ErrorKind.EVALUATION, "Command interrupted");
            }
        }
    }
}
