/*
 * Implements the "add" shell command group, whose subcommands create users, apps, app REST method
 * grants, load-balancing nodes and authorized keys. Each subcommand first checks its input against
 * the persistence services or the node API. A conflict or a missing item ends in a
 * CommandException of kind EVALUATION. Otherwise the subcommand writes the change and returns or
 * prints a confirmation. The keys file path and the node API handle are read into fields once,
 * when the command object is built, and are shared by lbNode and authorizedKey.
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
import com.norvanix.server.commons.model.User;
import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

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

@Usage("Add properties")
@Named("add")
public class AddCommand extends WCSCommand {

    /**
     * Path of the authorized keys file, read from settings when the instance is created; when it
     * is null or empty, authorizedKey only prints a message and touches no file.
     */
    private String keyPath = Settings.CLI_AUTH_KEYS.getValue();
    /**
     * Node API handle that lbNode uses both for the duplicate check and for adding each node.
     */
    private NodeApi nodeApi = Server.getNodeApi();

    /**
     * Creates a user from the given name and password after checking that the name is free; a
     * taken name stops with an error before anything is written.
     */
    @Usage("add user")
    @Man("Add user to the system, example:\n" +
            "add user test_user@example.com testPassw0rd STAFF,DEVELOPER")
    @Command
    public String user(
            @Usage("new username") @Argument(name = "username") @Required String username,
            @Usage("new password") @Argument(name = "password") @Required String password) throws CommandException {
        UserService userService = UserService.getInstance();
        // A non-null lookup result means the name is already in use.
        if (null != userService.get(username)) {
            throw new CommandException(ErrorKind.EVALUATION, "User " + username + " already exists");
        }
        Date now = new Date();
        userService.create(new User(username, password));
        return "User " + username + " has been created successfully";
    }

    @Usage("add app")
    @Man("Add app to the system, example:\n" +
            "add app \"My test app\" \"myNewUniqueKey\" \"http://example.com/index.html\"")
    @Command
    public String app(
            @Usage("new app name") @Argument(name = "app name") @Required String name,
            @Usage("new app key") @Argument(name = "app key") @Required String key,
            @Usage("new app URL") @Argument(name = "app url") @Required String url,
            @Usage("main application class") @Option(names = {"m", "m-class"}) String mainClass,
            @Usage("callback application class") @Option(names = {"c", "c-class"}) String callbackClass,
            @Usage("username for rest http auth") @Option(names = {"u", "u-rest"}) String restUsername,
            @Usage("password for rest http auth") @Option(names = {"p", "p-rest"}) String restPassword,
            @Usage("owner") @Option(names = {"o", "owner"}) String owner 
            ) throws CommandException {
        ServerAppService appService = ServerAppService.getInstance();
        ServerApp app = appService.findByKey(key);
        // The error names the app that already holds the key, so the operator can see which entry
        // conflicts.
        if (null != app) {
            throw new CommandException(ErrorKind.EVALUATION, "App " + app.getName() + " already has app key \"" + key + "\"");
        }
        // Strings.isNullOrEmpty treats both an absent option and an empty string as not given, so
        // either one selects the default class name.
        String mainClassName = Strings.isNullOrEmpty(mainClass) ? "com.norvanix.server.client.handler.wcs4.WCS4Handler" : mainClass;
        String callbackClassName = Strings.isNullOrEmpty(callbackClass) ? "com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler" : callbackClass;
        ServerApp serverApp = new ServerApp(name, key, url, mainClassName, callbackClassName);
		appService.create(serverApp);
        return "App " + serverApp.getName() + " has been successfully added";
    }

    /**
     * Grants one REST method, or every known one, to an existing app. Checks run in this order:
     * the app exists, then a method or the all flag is present, then the method is in
     * APIMethods.REST_METHODS. When both a method and --all are given, only that method is added,
     * because its branch is tested first. An all flag of false with no method passes the checks,
     * adds nothing and returns an empty message.
     */
    @Usage("add app-rest-method")
    @Man("Add rest method to app (make it available), example:\n" +
                 "add app-rest-method \"appKey\" \"connect\"")
    @Named("app-rest-method")
    @Command
    public String addAppRestMethod(
            @Usage("app key") @Argument(name = "app key") @Required String key,
            @Usage("rest method") @Argument(name = "rest method") String method,
            @Usage("Add all methods") 
            @Man("Add all available methods") 
            @Option(names = {"a", "all"}) Boolean all) throws CommandException {

        ServerAppService appService = ServerAppService.getInstance();
        if (null == appService.findByKey(key)) {
        	throw new CommandException(ErrorKind.EVALUATION, "App with key " + key + " doesn't exist");
        }
        
        if (Strings.isNullOrEmpty(method) && null == all) {
            throw new CommandException(ErrorKind.EVALUATION, "Specify at least one option (rest method | all)");
        }

        String msg = "";
        if (!Strings.isNullOrEmpty(method)) {
        	if (!APIMethods.REST_METHODS.contains(method)) {
                throw new CommandException(ErrorKind.EVALUATION, "No such rest method " + method);
            }
        	ServerAppService.getInstance().addRestMethod(key, method);
            msg = "Method " + method + " has been successfully added to app " + key;
        } else if (null != all && all) {
            // Grants each entry of APIMethods.REST_METHODS, one service call per method.
            for (String rest : APIMethods.REST_METHODS) {
            	ServerAppService.getInstance().addRestMethod(key, rest);
            }
            msg = "All available methods have been successfully added to app " + key;
        }
        return msg;
    }

    /**
     * Adds one load-balancing node per host argument and applies only the options that were given.
     * Ports and max-calls are narrowed with shortValue, so 40000 becomes -25536. The enabled flag
     * uses Boolean.parseBoolean, which ignores case, while republish needs exactly "true", so
     * "TRUE" sets enabled but not republish.
     */
    @Usage("add lb-node")
    @Man("Add load balancing node, example:\n" +
            "add lb-node --http-port 8081 --flash 1935 --ws 8080 --wss 8443 --max-calls 999 --enabled true 192.168.1.5")
    @Command
    @Named("lb-node")
    public String lbNode(
            @Usage("host")
            @Argument(name = "host") 
            @Required List<String> hosts,
            @Usage("http port")
            @Option(names = {"p", "http-port"})
            Integer httpPort,
            @Usage("flash port")
            @Option(names = {"f", "flash"})
            Integer flash,
            @Usage("ws port")
            @Option(names = {"w", "ws"})
            Integer ws,
            @Usage("wss port")
            @Option(names = {"s", "wss"})
            Integer wss,
            @Usage("max of calls")
            @Option(names = {"c", "max-calls"})
            Integer maxCalls,
            @Usage("enabled flag")
            @Option(names = {"e", "enabled"})
            String enabled,
            @Usage("republish flag")
            @Option(names = {"r", "republish"})
            String republish,
            @Usage("return ip flag")
            @Option(names = {"i", "return-ip"})
            String returnIP) throws CommandException {
        StringBuilder builder = new StringBuilder();
        for (String host : hosts) {
            LBNode node = new LBNode(host);
            if(httpPort != null) node.setHttpPort(httpPort.shortValue());
            if(flash != null) node.setFlash(flash.shortValue());
            if(ws != null) node.setWs(ws.shortValue());
            if(wss != null) node.setWss(wss.shortValue());
            if(maxCalls != null) node.setMaxCalls(maxCalls.shortValue());
            if(enabled != null) node.setEnabled(Boolean.parseBoolean(enabled));
            if(republish != null) node.setRepublish("true".equals(republish));
            if(returnIP != null) node.setReturnIP(returnIP);
            
            // Duplicates are found by comparing the host with each existing node's IP. A duplicate
            // host is reported and skipped, so the node built for it is discarded and the loop
            // goes on with the remaining hosts.
            if (nodeApi.getNodes().stream().anyMatch(n -> host.equals(n.getIp()))) {
                builder.append("Node '").append(host).append("' already added").append("\n");
                continue;
            }
            nodeApi.addNode(node);
            builder.append("Load balancing node added: '").append(host).append("'").append("\n");
        }
        // One result line per host, in argument order.
        return builder.toString();
    }

    /**
     * Appends the whole content of a given file to the authorized keys file at keyPath, creating
     * that file and its parent directories first if they are missing. When the file option or
     * keyPath is missing, it prints a message instead of throwing.
     */
    @Usage("add authorized_key")
    @Man("Add authorize key")
    @Command
    @Named("authorized_key")
    public void authorizedKey(
            InvocationContext<Map> context,
            @Usage("specify file path to import public key")
            @Option(names = {"f", "file"})
            String sourceFilePath) throws CommandException {

        if (!Strings.isNullOrEmpty(sourceFilePath) && !Strings.isNullOrEmpty(keyPath)) {

            File sourceFile = new File(sourceFilePath);
            try {

                // This CommandException is not an IOException, so the outer catch lets it through
                // with its own message.
                if (!sourceFile.exists()) {
                    throw new CommandException(ErrorKind.EVALUATION, "File does not exist");
                }

                File authKeys = new File(keyPath);
                if (!authKeys.exists()) {
                    // Parent directories have to exist before createNewFile can create the file.
                    authKeys.getParentFile().mkdirs();
                    // createNewFile returns false when the file could not be created as new, and
                    // that is reported as a failure.
                    if(!authKeys.createNewFile()) {
                        throw new CommandException(ErrorKind.EVALUATION, "Failed to add public key");
                    }
                }

                // FileOutputStream opens the file in append mode, so existing keys are kept and the
                // source content is appended to the keys file.
                try (FileOutputStream authKeysOutputStream = new FileOutputStream(authKeys, true)) {
                    // The source is read fully into memory, and an empty file is rejected before
                    // anything is appended, so the keys file is left unchanged, apart from
                    // possibly having just been created empty.
                    byte[] content = Files.readAllBytes(sourceFile.toPath());
                    if (content.length == 0) {
                        throw new CommandException(ErrorKind.EVALUATION, "Empty file");
                    }

                    authKeysOutputStream.write(content);
                    context.getWriter().println("Authorize key added");
                } catch (Exception e) {
                    throw new CommandException(ErrorKind.EVALUATION, "Failed to add public key");
                }

            } catch (IOException e) {
                throw new CommandException(ErrorKind.EVALUATION, "Failed to add public key");
            }

        } else {
            context.getWriter().println("No path to file specified");
        }
    }
}
