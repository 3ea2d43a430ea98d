/*
 * Implements the "update" shell command group. It changes stored users and apps through their
 * persistence services, and changes load balancing nodes and node settings through the node API
 * taken from Server. Each subcommand looks up its target first, fails with an evaluation error if
 * the target is absent, applies only the options actually given, and then saves the object through
 * the same service or API. The user subcommand also asks for yes/no confirmation before changing
 * anything.
 */
package com.norvanix.cli.command.v1;

import com.norvanix.cli.command.WCSCommand;
import com.norvanix.persistence.service.ServerAppService;
import com.norvanix.persistence.service.UserService;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.server.Server;
import com.norvanix.server.commons.model.ServerApp;
import com.norvanix.server.commons.model.User;
import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.norvanix.server.commons.rmi.setting.ISettingModel;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Usage("Update property")
@Named("update")
public class UpdateCommand extends WCSCommand {

	private static final Logger log = LoggerFactory.getLogger("UpdateCommand");

	private NodeApi nodeApi = Server.getNodeApi();

	@Usage("update user (change 'active' property)")
	@Man("Update user properties, example:\n" + //
			"update user --a false demo")
	@Command
	public void user(final InvocationContext<Map> context, @Usage("username") @Argument(name = "username") @Required String username, //
			@Option(names = { "a", "active" }) @Usage("set active flag") @Man("Set active flag, if user is not active he can't login to console. Use this flag to suspend user access.") String active) throws CommandException {

		final UserService service = UserService.getInstance();

		User user = service.get(username);
		if (null == user)
			throw new CommandException(ErrorKind.EVALUATION, "User does not exist");

		// An empty active option is rejected before confirmation, since it is the only property
		// this subcommand can change.
		if (Strings.isNullOrEmpty(active))
			throw new CommandException(ErrorKind.EVALUATION, "Specify at least one argument (active)");

		try {
			// A no answer aborts as "Cancelled"; interrupted or failed console input also aborts,
			// so nothing is saved in either case.
			if (!askUserYesNo("Are you sure you want to update user " + username + " (yes,no)?", context)) {
				throw new CommandException(ErrorKind.EVALUATION, "Cancelled");
			}

		} catch (InterruptedException | IOException e) {
			throw new CommandException(ErrorKind.EVALUATION, "Command interrupted");
		}

		// verify and set general flags
		if (!Strings.isNullOrEmpty(active)) {
			// active property
			if ("true".equals(active)) {
				user.setActive(true);
			} else if ("false".equals(active)) {
				user.setActive(false);
			} else {
				throw new CommandException(ErrorKind.EVALUATION, "Failed to update user, unrecognized \"active\" value \"" + active + "\"");
			}
		}

		// save user
		service.update(user);

		printLn(context, "User " + username + " has been updated successfully");
	}

	@Usage("update app properties")
	@Man("Update app by key, example:\n" + //
			"update app \"My app key\" -l \"http://example.com/my_app.html\"\n" + // 
			"update app \"My app key\" -n \"Test App 2\"\n" + //  
			"update app --m-class \"com.myapp.MainApp\" --c-class \"com.myapp.CallbackApp\" \"My app key\"\n" + // 
			"update app --u-rest \"rest_user\" --p-rest \"rest_password\" \"My app key\"\n"
			)
	@Command
	public String app( @Usage("app key") @Argument(name = "app key") @Required String appKey, //
			@Option(names = { "l", "url" }) @Usage("app URL") String appUrl, //
			@Option(names = { "k", "key" }) @Usage("new app key") String appNewKey, //
			@Option(names = { "n", "name"}) @Usage("app name") String appName, //
			@Option(names = { "m", "m-class" }) @Usage("main application class") String appHandler, //
			@Option(names = { "c", "c-class" }) @Usage("callback application class") String callback ) throws CommandException {

		final ServerAppService service = ServerAppService.getInstance();
		
		// The app is found by its current key; a new key given with -k is set on the same object
		// before it is saved.
		ServerApp app = service.findByKey(appKey);
		if (null == app)
			throw new CommandException(ErrorKind.EVALUATION, "App with key " + appKey + " doesn't exist");

		// Null or empty options leave the matching field unchanged, so an option cannot be used to
		// clear a field.
		if ( !Strings.isNullOrEmpty(appHandler) )
			app.setHandler(appHandler);
		if ( !Strings.isNullOrEmpty(callback) )
			app.setCallback(callback);
		if ( !Strings.isNullOrEmpty(appUrl) )
			app.setUrl(appUrl);

		if ( !Strings.isNullOrEmpty(appNewKey) )
			app.setKey(appNewKey);
		if( !Strings.isNullOrEmpty(appName) )
			app.setName(appName);

		// save app
		service.update(app);

		// The message reports the name and key after the update, so a renamed app shows its new
		// values.
		return "App " + app.getName() + " has been updated successfully with key " + app.getKey();
	}
	
	@Usage("update lb-node")
	@Man("Update load balancing node, example:\n" + 
			"update --http-port 8081 --flash 1935 --ws 8080 --wss 8443 --max-calls 999 --enabled true lb-node 192.168.1.5")
	@Command
	@Named("lb-node")
	public String lbNode( @Usage("host") @Argument(name = "host") @Required List<String> hosts, //
			@Option(names = {"p", "http-port"}) @Usage("http port") Integer httpPort, //
			@Option(names = {"f", "flash"}) @Usage("flash port") Integer flash, //
			@Option(names = {"w", "ws"}) @Usage("ws port") Integer ws, //
			@Option(names = {"s", "wss"}) @Usage("wss port") Integer wss, //
			@Option(names = {"c", "max-calls"}) @Usage("max of calls") Integer maxCalls, //
			@Option(names = {"e", "enabled"}) @Usage("enabled flag") String enabled, //
			@Option(names = {"r", "republish"}) @Usage("republish flag") String republish, //
			@Option(names = {"i", "return-ip"}) @Usage("return ip flag") String returnIp ) throws CommandException {
		StringBuilder sb = new StringBuilder();
		// Each host is handled on its own: an unknown host adds a "does not exist" line and the
		// loop goes on, so several hosts can be updated in one call.
		for ( String host : hosts){
			// The node list is fetched again for every host and matched by exact IP string.
			Optional<LBNode> node = nodeApi.getNodes().stream().filter(el -> { return host.equals(el.getIp());}).findFirst();
			if (node.isPresent()){
				LBNode updateNode = node.get();
				// Integer options are narrowed to short, so values above 32767 wrap: 40000 is
				// stored as -25536.
				if (null != httpPort) updateNode.setHttpPort(httpPort.shortValue());
				if (null != flash) updateNode.setFlash(flash.shortValue());
				if (null != ws) updateNode.setWs(ws.shortValue());
				if (null != wss) updateNode.setWss(wss.shortValue());
				if (null != maxCalls) updateNode.setMaxCalls(maxCalls.shortValue());
				// enabled goes through Boolean.parseBoolean, which ignores case, while republish
				// must equal "true" exactly, so TRUE enables a node but sets republish to false.
				if (null != enabled) updateNode.setEnabled(Boolean.parseBoolean(enabled));
				if (null != republish) updateNode.setRepublish("true".equals(republish));
				if (null != returnIp) updateNode.setReturnIP(returnIp);
				log.info("Try update node " + updateNode);
				// The found node object, with only the given fields changed, is sent back to the
				// node API.
				nodeApi.updateNode(updateNode);
				sb.append("Load balancing node '").append(updateNode.getIp()).append("' updated\n");
			}else{
				sb.append("Node with ip '" ).append(host).append("' does not exist\n");
			}
		}
		
		return sb.toString();
	}
	
	@Usage("update node-setting")
	@Man("Update Node Setting value")
	@Named("node-setting")
	@Command
	public String nodeSetting(@Usage("Setting name") @Argument(name = "name") @Required String name
			, @Option(names = {"v","value"}, unquote = false) @Usage("Settings value")String value) throws CommandException{
		// This catch also wraps the CommandExceptions thrown inside the block, so a missing
		// setting is reported as "Failed to update node setting, Setting not found".
		try {
			ISettingModel resultModel = nodeApi.getNodeSetting(name);
			if (resultModel == null)
				throw new CommandException(ErrorKind.EVALUATION, "Setting not found");

			// The value is stored as typed, with quotes kept because the option is not unquoted,
			// and it is null when -v is omitted.
			resultModel.setNewValue(value);
			// A false result means the node refused the value; dynamic settings take effect now,
			// others only after a restart.
			if (!nodeApi.updateNodeSetting(resultModel))
				throw new CommandException(ErrorKind.EVALUATION, "Value not supported");
			return resultModel.isDynamic() ? "Value updated for setting '" + name + "'" : "Value will be updated after node restart";

		}catch (Exception e){
			throw new CommandException(ErrorKind.EVALUATION, "Failed to update node setting, " + e.getMessage());
		}
	}

}
