/*
 * The CRaSH "cdn" command group inspects and changes the CDN node through a NodeApi taken from
 * Server when the command object is built. Each subcommand calls one or a few NodeApi methods and
 * renders the answer with the printLn, provideMapRow and provideMapTable helpers inherited from
 * WCSCommand. Listing subcommands collect rows as LinkedHashMaps in a LinkedHashSet, so columns
 * and rows keep the order in which they were added. Most failures are reported as printed text,
 * while enforce-state throws a CommandException on an unrecognised state name. The only state the
 * subcommands share is the nodeApi field.
 */
package com.norvanix.cli.command.v2;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.ProfileInUseException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.profile.AudioStreamProfile;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.cdn.transport.IConnectionStats;
import com.norvanix.cli.command.WCSCommand;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.crsh.cli.Argument;
import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Named;
import org.crsh.cli.Required;
import org.crsh.cli.Usage;
import org.crsh.command.InvocationContext;
import org.crsh.shell.ErrorKind;
import org.crsh.shell.impl.command.spi.CommandException;

@Usage("CDN commands")
@Named("cdn")
public class CdnCommand extends WCSCommand {

    /**
     * These are column labels for profilePrint; the TYPE column holds AUDIO or VIDEO to tell the
     * two row kinds apart.
     */
    private static final String TYPE = "Type";

    private static final String AUDIO = "Audio";

    private static final String VIDEO = "Video";

    private static final String BITRATE = "Bitrate";

    private static final String CHANNELS = "Channels";

    private static final String SAMPLE_RATE = "Sample rate";

    private static final String CODEC = "Codec";

    private static final String WIDTH = "Width";

    private static final String HEIGHT = "Height";

    private static final String GOP = "Gop";

    private static final String FPS = "Fps";

    private static final String CODEC_IMPL = "Codec impl";

    private static final String QUALITY = "Quality";

    private static final String PROFILE = "Profile";

    private static final String LEVEL = "Level";

    private static final String PRESET = "Preset";

    /**
     * This is fetched once per command instance, and every subcommand goes through it.
     */
    private NodeApi nodeApi = Server.getNodeApi();

    public CdnCommand() {

    }

    @Usage("cdn enforce-state")
    @Man("Enforce state")
    @Named("enforce-state")
    @Command
    public void enforceState(InvocationContext<Map> context,
                          @Usage("state") @Argument(name = "state") String stateName) throws CommandException {

        // The state argument is not @Required, so leaving it out arrives here as null and is
        // passed on as null without parsing.
        if (stateName == null) {
            nodeApi.enforceCDNNodeState(null);
            return;
        }
        CDNNodeState state;
        try {
             // The name is upper-cased first, so the match ignores case: input "foo" is looked up
             // as "FOO". If no constant has that name, valueOf throws, and the catch turns that
             // into a command error.
             state = CDNNodeState.valueOf(stateName.toUpperCase());
        } catch (Exception e) {
            // The cause is dropped; the user sees only the rejected name.
            throw new CommandException(ErrorKind.EVALUATION, "invalid state " + stateName);
        }
        nodeApi.enforceCDNNodeState(state);
    }

    @Usage("cdn show-nodes")
    @Man("Show CDN nodes")
    @Named("show-nodes")
    @Command
    public void showNodes(InvocationContext<Map> context) {

        // Each node gives one row with six columns, in the order they are put.
        Set table = new LinkedHashSet();

        List<ICDNNodeInfo> origins = nodeApi.getCDNNodes();
        for (ICDNNodeInfo info : origins) {
            Map data = new LinkedHashMap();
            // The "Ip" column shows the node id as returned by getId.
            data.put("Ip", info.getId());
            data.put("State", info.getGlobalState());
            data.put("Processing state", info.getProcessingState());
            data.put("Role", info.getRole());
            data.put("Version", info.getVersion());
            data.put("Group", info.getGroup());
            table.add(data);
        }
        provideMapTable(context, table);
    }

    @Usage("cdn show-connections")
    @Man("Show CDN signalling connections between nodes")
    @Named("show-connections")
    @Command
    public void showConnections(InvocationContext<Map> context) {

        Set table = new LinkedHashSet();

        List<ICDNNodeInfo> origins = nodeApi.getCDNNodes();
        for (ICDNNodeInfo info : origins) {
            IConnectionStats cs = info.getConnectionStats();
            // Skip nodes without connection stats
            if (cs != null) {
                Map data = new LinkedHashMap();
                data.put("Ip", info.getId());
                data.put("State", info.getGlobalState());
                // The connected flags are objects whose toString gives the cell text.
                data.put("Inbound", info.isInboundConnected().toString());
                data.put("Outbound", info.isOutboundConnected().toString());
                // Appending "" turns each numeric statistic into the String the table cells use.
                data.put("Last rtt", cs.getLastRtt() + "");
                data.put("Max rtt", cs.getMaxRtt() + "");
                data.put("Last SN", cs.getLastSn() + "");
                data.put("In flight", cs.getInFlightSize() + "");
                table.add(data);
            }
        }
        provideMapTable(context, table);
    }

    @Usage("cdn show-routes")
    @Man("Show CDN routes")
    @Named("show-routes")
    @Command
    public void showRoutes(InvocationContext<Map> context) {
        Set table = new LinkedHashSet();

        Map<String, String> routes = nodeApi.getCDNRoutes();
        // A null or empty route map prints a message instead of an empty table.
        if ((routes == null || routes.isEmpty())) {
            printLn(context, "No routes");
            return;
        }
        for (Map.Entry<String, String> entry : routes.entrySet()) {
            Map data = new LinkedHashMap();
            // Each entry becomes one row joined by a dash, so key "a" with value "b" shows as
            // "a-b".
            String route = entry.getKey() + "-" + entry.getValue();
            data.put("Route", route);
            table.add(data);
        }
        provideMapTable(context, table);
    }

    @Usage("cdn show-state")
    @Man("Show CDN state")
    @Named("show-state")
    @Command
    public void showState(InvocationContext<Map> context) {

        // The state is shown as a single one-column row.
        CDNNodeState state = nodeApi.getCDNNodeState();
        Map data = new LinkedHashMap();
        data.put("State", state.toString());
        provideMapRow(context, data);
    }

    @Usage("cdn show-route")
    @Man("Show CDN stream routes")
    @Named("show-route")
    @Command
    public void showStreamRoute(InvocationContext<Map> context,
                         @Usage("stream name") @Argument(name = "stream name") @Required String streamName) {
        Set table = new LinkedHashSet();

        Map<String, List<String>> routes = nodeApi.getCDNStreamRoutes(streamName);
        if ((routes == null || routes.isEmpty())) {
            printLn(context, "No routes for stream " + streamName);
            return;
        }
        for (Map.Entry<String, List<String>> entry : routes.entrySet()) {
            Map data = new LinkedHashMap();
            // The key is joined to the list's toString with a colon, so key "n1" with value [n2,
            // n3] shows as "n1:[n2, n3]".
            String route = entry.getKey() + ":" + entry.getValue();
            data.put("Route", route);
            table.add(data);
        }
        provideMapTable(context, table);
    }

    @Usage("cdn acl-print")
    @Man("Print acl keys")
    @Named("acl-print")
    @Command
    public void aclPrint(InvocationContext<Map> context,
                         @Required @Usage("stream name") @Argument(name = "stream name") String streamName) {
        Set table = new LinkedHashSet();

        Set<String> aclEntries = nodeApi.getAclEntries(streamName);
        // Only null counts as a missing ACL; an empty set falls through and prints an empty table.
        if ((aclEntries == null)) {
            printLn(context, "ACL " + streamName + " not found");
            return;
        }
        for (String  key : aclEntries) {
            Map data = new LinkedHashMap();
            data.put("Key", key);
            table.add(data);
        }
        provideMapTable(context, table);
    }

    @Usage("cdn acl-add")
    @Man("Add acl keys")
    @Named("acl-add")
    @Command
    public void aclAdd(InvocationContext<Map> context,
                       @Required @Usage("stream name") @Argument(name = "stream name") String streamName,
                       @Required @Usage("keys to remove") @Argument(name = "keys") List<String> keys) {
        try {
            // The keys are copied into a HashSet, so duplicates collapse. A false result is
            // reported as an edge-server refusal, and a missing stream is caught and printed
            // rather than thrown.
            if (!nodeApi.addCDNAclEntries(streamName, new HashSet<>(keys))) {
                printLn(context, "ACL cannot be changed at edge server");
            }
        } catch (StreamNotFoundException e) {
            printLn(context, "Stream not found");
        }
    }

    @Usage("cdn acl-remove")
    @Man("Remove acl keys")
    @Named("acl-remove")
    @Command
    public void aclRemove(InvocationContext<Map> context,
                          @Required @Usage("stream name") @Argument(name = "stream name") String streamName,
                          @Required @Usage("keys to remove") @Argument(name = "keys") List<String> keys) {
        // A false result is reported as a missing ACL; the keys are de-duplicated through a
        // HashSet as in aclAdd.
        if (!nodeApi.removeCDNAclEntries(streamName, new HashSet<>(keys))) {
            printLn(context, "ACL " + streamName + " not found");
        }
    }

    @Usage("cdn acl-delete")
    @Man("Delete acl list")
    @Named("acl-delete")
    @Command
    public void aclDelete(InvocationContext<Map> context,
                          @Required @Usage("stream name") @Argument(name = "stream name") String streamName) {
        // A false result from removeCDNAcl is reported as the ACL not being found.
        if (!nodeApi.removeCDNAcl(streamName)) {
            printLn(context, "ACL " + streamName + " not found");
        }
    }

    @Usage("cdn profile-print")
    @Man("Print profile")
    @Named("profile-print")
    @Command
    public void profilePrint(InvocationContext<Map> context) {
        // Each profile prints a header, then an audio row and a video row, each only when that
        // part is non-null. Because of addProfileParam, a row's columns depend on which fields are
        // set.
        Map<String, IStreamProfile> profiles = nodeApi.getCDNProfiles();
        for (Map.Entry<String, IStreamProfile> entry : profiles.entrySet()) {
            AudioStreamProfile audio = entry.getValue().getAudio();
            VideoStreamProfile video = entry.getValue().getVideo();
            // Two blank lines separate one profile's block from the one before.
            printLn(context, "");
            printLn(context, "");
            printLn(context, "------------");
            printLn(context, "Profile " + entry.getKey());
            printLn(context, "------------");
            if (audio != null) {
                Map data = new LinkedHashMap();
                Long bitrate = audio.getBitrate();
                Integer channels = audio.getChannels();
                String codec = audio.getCodec();
                Integer rate = audio.getRate();
                data.put(TYPE, AUDIO);
                addProfileParam(BITRATE, bitrate, data);
                addProfileParam(CHANNELS, channels, data);
                addProfileParam(CODEC, codec, data);
                addProfileParam(SAMPLE_RATE, rate, data);
                provideMapRow(context, data);
            }
            // This blank line is printed even when one or both rows are skipped.
            printLn(context, "");
            if (video != null) {
                Map data = new LinkedHashMap();
                Integer width = video.getWidth();
                Integer height = video.getHeight();
                Integer gop = video.getGop();
                Integer fps = video.getFps();
                Long bitrate = video.getBitrate();
                String codec = video.getCodec();
                String codecImpl = video.getCodecImpl();
                Integer quality = video.getQuality();
                Integer profile = video.getProfile();
                Integer level = video.getLevel();
                String preset = video.getPreset();
                data.put(TYPE, VIDEO);
                addProfileParam(WIDTH, width, data);
                addProfileParam(HEIGHT, height, data);
                addProfileParam(GOP, gop, data);
                addProfileParam(FPS, fps, data);
                addProfileParam(BITRATE, bitrate, data);
                addProfileParam(CODEC, codec, data);
                addProfileParam(CODEC_IMPL, codecImpl, data);
                addProfileParam(QUALITY, quality, data);
                addProfileParam(PROFILE, profile, data);
                addProfileParam(LEVEL, level, data);
                addProfileParam(PRESET, preset, data);
                provideMapRow(context, data);
            }
        }
    }

    /**
     * Null values get no column at all, and the others are stored as their toString text, so a row
     * lists only the fields a profile sets.
     */
    private void addProfileParam(String name, Object value, Map<String, String> data) {
        if ((value != null)) {
            data.put(name, value.toString());
        }
    }

    @Usage("cdn profile-remove")
    @Man("Profile remove")
    @Named("profile-remove")
    @Command
    public void profileRemove(InvocationContext<Map> context,
                           @Usage("profile name") @Argument(name = "profile name") @Required String profileName) {
        // Both profile exceptions are reported by printing their message; any other exception
        // propagates to the shell.
        try {
            nodeApi.removeCDNProfile(profileName);
        } catch (ProfileDoesNotExistException | ProfileInUseException e) {
            printLn(context, e.getMessage());
        }
    }
}
