/*
 * Implements the read-only "show" shell command group. Each subcommand pulls data from the user
 * and app persistence services or from the node API, turns every record into a row map of column
 * name to string, and passes the rows to the inherited provideMapTable or provideMapRow, or
 * returns a formatted string. The node API handle is taken from Server once per command instance
 * and shared by all node-based subcommands. Only node-settings writes anything, and only to the
 * CSV file named by its option; without that option it prints a table like the others.
 */
package com.norvanix.cli.command.v1;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.cli.command.WCSCommand;
import com.norvanix.persistence.service.ServerAppService;
import com.norvanix.persistence.service.UserService;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.server.Server;
import com.norvanix.server.commons.APIMethods;
import com.norvanix.server.commons.model.ServerApp;
import com.norvanix.server.commons.model.User;
import com.norvanix.server.commons.rmi.data.INodeStatus;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.setting.ISettingModel;

import java.io.File;
import java.io.FileOutputStream;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

@Usage("Use to retrieve info from server")
@Named("show")
public class ShowCommand extends WCSCommand {

	/**
	 * Fetched from Server when the command object is constructed and used by every node-based
	 * subcommand; users, apps and app-rest-methods do not use it.
	 */
	private NodeApi nodeApi = Server.getNodeApi();

	
	@Usage("show users")
	@Man("Show users")
	@Command
	public void users(final InvocationContext<Map> context, @Option(names = { "d", "detail" }) @Usage("detail mode") @Man("Detail mode") Boolean detail,
			@Option(names = { "a", "active" }) @Usage("show only active") @Man("Show only active users") Boolean active) {

		final Collection<User> users = UserService.getInstance().list();

		// A HashSet of row maps means rows come out in no fixed order, and two rows with equal
		// contents would appear once.
		final Set<Map<String, String>> table = new HashSet<>();
		for (final User user : users) {
			// The filter applies only when the active option is given as true; an absent or false
			// option lists every user, inactive ones included.
			if (null != active && active && !user.isActive())
				continue;
			final Map<String, String> row = new HashMap<>();
			row.put("user", user.getUsername());
			row.put("active", user.isActive().toString());

			table.add(row);
		}
		provideMapTable(context, table);
	}
	
	@Usage("show apps")
	@Man("Show apps")
	@Command
	public void apps(final InvocationContext<Map> context, @Option(names = { "d", "detail" }) @Usage("detail mode") @Man("Detail mode") Boolean detail) {

		final Collection<ServerApp> apps = ServerAppService.getInstance().list();

		// As in users, the HashSet gives no fixed row order.
		final Set<Map<String, String>> table = new HashSet<>();
		for (final ServerApp app : apps) {
			final Map<String, String> row = new HashMap<>();
			row.put("name", app.getName());
			row.put("appKey", app.getKey());
			row.put("URL", app.getUrl());
			// Detail mode adds the handler and callback class columns; without it each row has
			// only name, key and URL.
			if (null != detail && detail ) {
				row.put("m-class", app.getHandler());
				row.put("c-class", app.getCallback());
			}

			table.add(row);
		}
		provideMapTable(context, table);
	}

	/**
	 * show available rest methods
	 */
	@Usage("show available rest methods")
	@Man("Show available rest methods")
	@Command
	@Named("rest-methods")
	public String restMethods() {
		// Joins the static list of REST method names, one per line.
		return APIMethods.REST_METHODS.stream().collect(Collectors.joining("\n"));
	}

	/**
	 * show app rest methods
	 */
	@Usage("show app rest methods")
	@Man("Show enabled app REST methods. Server will send REST request upon corresponding API event if method available")
	@Named("app-rest-methods")
	@Command
	public String restMethodsApp( @Usage("app key") @Argument(name = "app_key") @Required String appKey ) throws CommandException{
		// Checking the app first lets an unknown key report a different error from a known app
		// with no methods.
		ServerApp app = ServerAppService.getInstance().findByKey(appKey);
		if (null == app)
			throw new CommandException(ErrorKind.EVALUATION, "App with key " + appKey + " doesn't exist");

		Collection<String> methods = ServerAppService.getInstance().getRestMethods(appKey);
		// Both a null and an empty collection are reported as an error rather than as empty
		// output.
		if (null == methods || methods.isEmpty())
			throw new CommandException(ErrorKind.EVALUATION, "no methods available");
		else
			return methods.stream().collect(Collectors.joining("\n"));
	}

	@Usage("show server status")
	@Man("Show server status")
	@Named("server-status")
	@Command
	public String statusServer( @Option(names = { "m", "mb" }) @Usage("print in megabytes") Boolean isMegabytes) throws RemoteException, NotBoundException{
		StringBuilder str = new StringBuilder();
		// When the node returns no status the builder stays empty and the command prints an empty
		// string.
		INodeStatus status = nodeApi.getServerStatus();
		if (null != status){
			str.append("connections: " + status.getConnections());
			str.append("\nmedia ports: " + status.getMediaPorts());
			str.append("\nsip ports: " + status.getSipPorts());			
			str.append("\nstreams: " + status.getStreams());
			str.append("\ncalls: " + status.getCalls());
			str.append("\ncpu: " + status.getProcessCpuLoad());
			str.append("\nthreads: " + status.getThreadsCount());

			// This holds total minus free, i.e. used space, so the disk line reads used/total.
			long freeSpace = status.getTotalSpace() - status.getFreeSpace();
			String units = "b";
			if (null != isMegabytes && isMegabytes){
				// Megabyte figures are truncated by integer division: 1,572,864 bytes (1.5 Mb)
				// shows as 1Mb.
				freeSpace = bytesToMegabytes(freeSpace);
				units = "Mb";
				str.append("\nmemory: " + bytesToMegabytes(status.getCommittedMemory()) + "/" + bytesToMegabytes(status.getTotalPhysicalMemorySize()) + units);
				str.append("\ndisk space: " + freeSpace + "/" + bytesToMegabytes(status.getTotalSpace()) + units);
				str.append("\ntotal received: " + bytesToMegabytes(status.getTotalBytesReceived()) + units);
				str.append("\ntotal send: " + bytesToMegabytes(status.getTotalBytesSent()) + units);
			}else{
				// Raw mode prints byte counts unchanged, and units stays "b".
				str.append("\nmemory: " + status.getCommittedMemory() + "/" + status.getTotalPhysicalMemorySize() + units);
				str.append("\ndisk space: " + freeSpace + "/" + status.getTotalSpace() + units);
				str.append("\ntotal received: " + status.getTotalBytesReceived() + units);
				str.append("\ntotal send: " + status.getTotalBytesSent() + units);
			}

			// The uptime is divided by 1000 and then by 60, treating it as milliseconds and
			// truncating: 125000 prints as 2min.
			str.append("\nrunning: " + status.getUpTime() / 1000 / 60 + "min");
		}
		return str.toString();
	}
	
	@Usage("show streams")
	@Man("Show node streams")
	@Command
	public void streams(final InvocationContext<Map> context) throws CommandException{
		List<Stream> streams = null;
		try{
			// A StreamNotFoundException from the node is turned into an evaluation error instead
			// of an empty table.
			streams = nodeApi.getStreams();
		}catch(StreamNotFoundException e){
			throw new CommandException(ErrorKind.EVALUATION, "No streams available");
		}
		
		// LinkedHashSet and LinkedHashMap keep rows in the node's list order and columns in
		// insertion order, unlike the HashSet tables above.
		Set<Map<String,String>> table = new LinkedHashSet<>();
		for (Stream stream : streams){
			Map<String, String> result = new LinkedHashMap<>();
			result.put("Name", stream.getName());
			result.put("MediaSessionId", stream.getMediaSessionId());
			// getStatus() is dereferenced directly, so each stream must carry a status.
			result.put("Status", stream.getStatus().toString());
			result.put("MediaProvider", stream.getMediaProvider());
			result.put("ClientId", stream.getSessionId());
			table.add(result);
		}
		provideMapTable(context, table);
	}
	
	@Usage("show lb-nodes")
	@Man("Show load balancing nodes")
	@Named("lb-nodes")
	@Command
	public void lbNodes(final InvocationContext<Map> context) throws CommandException{
		Set<Map<String,String>> table = new LinkedHashSet<>();
		// The + "" conversions below turn each numeric, boolean or state value into text, printing
		// "null" for absent objects.
		List<LBNode> nodes = nodeApi.getNodes();
		for (LBNode node : nodes){
			Map<String, String> result = new LinkedHashMap<>();
			result.put("Host", node.getIp());
			result.put("Http Port", node.getHttpPort() + "");
			result.put("Flash", node.getFlash() + "");
			result.put("Ws", node.getWs() + "");
			result.put("Wss", node.getWss() + "");
			result.put("Calls", node.getCalls() + "");
			result.put("Max calls", node.getMaxCalls() + "");
			result.put("CPU", node.getLastLoadCpu() + "");
			result.put("State", node.getState() + "");
			result.put("Enabled", node.isEnabled() + "");
			result.put("Republish", node.isRepublish() + "");
			table.add(result);
		}
		provideMapTable(context, table);
	}
	
	@Usage("show lb-status")
	@Man("Show load balancing status information")
	@Named("lb-status")
	@Command
	public void lbStatus(final InvocationContext<Map> context) throws CommandException{
		// The load balancing status map is passed through unchanged as a single row.
		provideMapRow(context, nodeApi.getLoadBalancingStatus());
	}
	
	@Usage("show cdn-nodes")
	@Man("Show CDN nodes")
	@Named("cdn-nodes")
	@Command
	public void cdnNodes(final InvocationContext<Map> context) throws CommandException{
		Set<Map<String, String>> results = new LinkedHashSet<>();
		List<ICDNNodeInfo> nodes = nodeApi.getCDNNodes();
		for (ICDNNodeInfo node : nodes){
			Map<String, String> result = new LinkedHashMap<>();
			// The Ip column is filled from the node's id.
			result.put("Ip", node.getId());
			result.put("State", node.getGlobalState());
			result.put("Processing state", node.getProcessingState());
			result.put("Role", node.getRole());
			result.put("Version", node.getVersion());
			result.put("Group", node.getGroup());
			results.add(result);
		}
		provideMapTable(context, results);
	}
	
	@Usage("show cdn-routes")
	@Man("Show CDN routes")
	@Named("cdn-routes")
	@Command
	public void cdnRoutes(final InvocationContext<Map> context) throws CommandException{
		Set<Map<String, String>> results = new LinkedHashSet<>();
		Map<String, String> routes = nodeApi.getCDNRoutes();
		for (Map.Entry<String, String> entry : routes.entrySet()){
			Map<String, String> route = new LinkedHashMap<>();
			// Each map entry becomes one single-column row with key and value joined by a hyphen,
			// e.g. key a and value b give "a-b"; identical joined strings collapse into one row.
			route.put("Route", entry.getKey() + "-" + entry.getValue());
			results.add(route);
		}
		provideMapTable(context, results);
	}

	
	@Usage("show node-settings")
	@Man("Show Node Settings")
	@Named("node-settings")
	@Command
	public void nodeSettings(final InvocationContext<Map> context, @Option(names = { "c", "csv" }) @Usage("specify file path to export results in csv") String csvPath) throws CommandException{
		// With a CSV path the settings go to that file and the method returns after a confirmation
		// line; without one they are shown as a six-column table.
		Set<ISettingModel> results = nodeApi.getNodeSettings();
		if (csvPath != null) {
			FileOutputStream out;
			try {
				File csv = new File(csvPath);
				// createNewFile makes the file if it is missing; the FileOutputStream that follows
				// creates or truncates it anyway, so an existing file is overwritten.
				csv.createNewFile();
				out = new FileOutputStream(csvPath);
				// The header lists nine names, one for each field that the data rows below write:
				// aliases, description and tags follow after "New value".
				out.write("Name, Value, Type, Default, Need restart?, New value, Aliases, Description, Tags\n".getBytes());
				for (ISettingModel model : results) {
					final StringBuilder settingString = new StringBuilder();
					settingString.append(model.getName()).append(", ");
					// Values that are lists keep their commas inside one quoted field.
					settingString.append("\"" + model.getValue() + "\"").append(", ");
					settingString.append(model.getType()).append(", ");
					settingString.append("\"" + model.getDefaultValue() + "\"").append(", ");
					// The restart column is the inverse of isDynamic: dynamic settings need no
					// restart.
					settingString.append(!model.isDynamic()).append(", ");
					settingString.append("\"" + model.getNewValue() + "\"").append(", ");
					settingString.append("\"" + Arrays.toString(model.getAliases()) + "\"").append(", ");
					settingString.append("\"" + model.getDescription() + "\"").append(", ");
					// Each tag is wrapped in doubled quotes, the CSV escape for a quote inside a
					// quoted field, so tags a and b are written as "[""a"", ""b""]".
					final String[] tags = Arrays.stream(model.getTags())
							.map(tag -> "\"\"" + tag + "\"\"")
							.toArray(String[]::new);
					settingString.append("\"" + Arrays.toString(tags) + "\"").append("\n");

					out.write(settingString.toString().getBytes());
				}
				out.close();	
			} catch (Throwable t) {
				throw new CommandException(ErrorKind.EVALUATION, "Can not write to file " + csvPath);
			}
			context.getWriter().println("Settings saved to " + csvPath);
			return;
		}
		// The table leaves out aliases, description and tags, which only the CSV export and
		// node-setting show.
		Set<Map<String, String>> table = new LinkedHashSet<>();
		for (ISettingModel model : results) {
			Map<String, String> result = new LinkedHashMap<>();
			result.put("Name", model.getName());
			result.put("Value", model.getValue());
			result.put("Type", model.getType());
			result.put("Default", model.getDefaultValue());
			result.put("Need restart?", Boolean.toString(!model.isDynamic()));
			result.put("New value", model.getNewValue());
			table.add(result);
		}
		provideMapTable(context, table);
	}
	
	@Usage("show node-setting")
	@Man("Show full info Node Setting by name")
	@Named("node-setting")
	@Command
	public String nodeSetting(@Usage("Setting name") @Argument(name = "name") @Required String name) throws CommandException{
		// Unlike node-settings, this prints every field of one setting, one label per line, with
		// aliases and tags as bracketed lists from Arrays.toString.
		ISettingModel resultModel = nodeApi.getNodeSetting(name);
		if (resultModel != null){
			StringBuilder str = new StringBuilder();
			str.append("Name:          ").append(resultModel.getName());
			str.append("\nValue:         ").append(resultModel.getValue());
			str.append("\nType:          ").append(resultModel.getType());
			str.append("\nDefault:       ").append(resultModel.getDefaultValue());
			str.append("\nNeed restart?: ").append(!resultModel.isDynamic());
			str.append("\nNew value:     ").append(resultModel.getNewValue());
			str.append("\nAliases:       ").append(Arrays.toString(resultModel.getAliases()));
			str.append("\nDescription:   ").append(resultModel.getDescription());
			str.append("\nTags:          ").append(Arrays.toString(resultModel.getTags()));
			return str.toString();
		}
		throw new CommandException(ErrorKind.EVALUATION, "Setting not found");
	}
	
	/**
	 * Divides by 1024 twice, truncating toward zero, so inputs below 1,048,576 give 0.
	 */
	private static long bytesToMegabytes(long bytes){
		return (bytes / 1024 / 1024);
	}
}
