/*
 * Exposes stream management as subcommands of the shell's stream command: listing and filtering
 * streams, terminating them, and starting or stopping recording, video dumping and metric
 * recording for a media session id. Each subcommand calls the node API held in nodeApi and then
 * either reports through printLn or builds rows of column-name to value maps and hands them to
 * provideMapTable. A StreamNotFoundException is reported as a message rather than an error in
 * every subcommand except terminate, which also raises a CommandException.
 */
package com.norvanix.cli.command.v2;

import com.norvanix.cli.command.WCSCommand;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamFilter;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamTerminatingException;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

@Usage("Stream command")
@Named("stream")
public class StreamCommand extends WCSCommand {
    /**
     * Fetched once when the command object is built; every subcommand of this instance goes
     * through the same NodeApi.
     */
    private NodeApi nodeApi = Server.getNodeApi();

    @Man("Print all streams")
    @Usage("stream find-all")
    @Command
    @Named("find-all")
    public void findAll(InvocationContext<Map> context) {
        List<Stream> list = null;
        try {
            list = nodeApi.getStreams();
        } catch (StreamNotFoundException e) {
            // A StreamNotFoundException ends the command with this message, and no table is
            // produced.
            printLn(context, "No streams available");
            return;
        }
        // The LinkedHashSet keeps rows in the order the API returned them, but rows whose maps are
        // equal (same name, media session id, status and published flag) collapse into one.
        Set<Map<String, String>> out = new LinkedHashSet<>();
        for (Stream stream : list) {
            // LinkedHashMap fixes the column order to insertion order: Name, MediaSessionId,
            // Status, Published.
            Map<String, String> row = new LinkedHashMap<>();
            row.put("Name", stream.getName());
            row.put("MediaSessionId", stream.getMediaSessionId());
            row.put("Status", stream.getStatus().toString());
            row.put("Published", stream.isPublished().toString());
            out.add(row);
        }
        provideMapTable(context, out);
    }

    @Man("Find stream")
    @Usage("stream find")
    @Command
    @Named("find")
    public void findStream(
            InvocationContext<Map> context,
            @Usage("media session id") @Option(names = {"msId", "mediaSessionId"}) String mediaSessionId,
            @Usage("stream name") @Option(names = {"n", "name"}) String name,
            @Usage("is published") @Option(names = {"p", "published"}) String published,
            @Usage("stream status") @Option(names = {"s", "status"}) StreamStatus status) {
        // Options left out stay null in the filter; which null fields count as unset is decided by
        // StreamFilter and findStreams.
        StreamFilter filter = new StreamFilter();
        filter.setMediaSessionId(mediaSessionId);
        filter.setName(name);
        // published arrives as text so that leaving it out leaves the filter flag untouched;
        // parseBoolean gives true only for "true" in any letter case, so "TRUE" gives true while
        // "yes" or "1" give false.
        if (published != null) {
            filter.setPublished(Boolean.parseBoolean(published));
        }
        filter.setStatus(status);
        List<Stream> list = null;
        try {
            list = nodeApi.findStreams(filter);
        } catch (StreamNotFoundException e) {
            printLn(context, "No streams available");
            return;
        }
        Set<Map<String, String>> out = new LinkedHashSet<>();
        for (Stream stream : list) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("Name", stream.getName());
            row.put("MediaSessionId", stream.getMediaSessionId());
            row.put("Status", stream.getStatus().toString());
            row.put("Published", stream.isPublished().toString());
            // Unlike find-all, the filtered listing adds a SessionId column, which also keeps rows
            // of otherwise identical streams apart in the set.
            row.put("SessionId", stream.getSessionId());
            out.add(row);
        }
        provideMapTable(context, out);
    }

    @Man("Terminate stream")
    @Usage("stream terminate")
    @Command
    @Named("terminate")
    public void terminate(
            InvocationContext<Map> context,
            @Usage("media session id") @Argument(name = "media session ids") @Required List<String> mediaSessionIds)
            throws CommandException {
        try {
            // A null or empty id list does nothing and prints nothing; otherwise all ids go to
            // terminateStream in a single call.
            if (mediaSessionIds != null && mediaSessionIds.size() > 0) {
                nodeApi.terminateStream(mediaSessionIds);
                printLn(context, "Stream terminated");
            }
        } catch (Throwable e) {
            // The two known failures get a readable line first, but every failure, these included,
            // is then rethrown as an EVALUATION CommandException carrying the original message, so
            // the shell sees the command fail.
            if (e instanceof StreamNotFoundException) {
                printLn(context, "Stream not found");
            } else if (e instanceof StreamTerminatingException) {
                printLn(context, "Already terminating");
            }
            throw new CommandException(ErrorKind.EVALUATION, e.getMessage());
        }
    }

    @Man("Start stream recording")
    @Usage("stream record-start")
    @Command
    @Named("record-start")
    public void recordStart(
            InvocationContext<Map> context,
            @Usage("media session id") @Argument(name = "mediaSessionId") @Required String mediaSessionId,
            @Usage("record template") @Option(names = {"template"}) String template,
            @Usage("rotation") @Option(names = {"rotation"}) String rotation) {
        try {
            // A fresh config per call; template and rotation replace its values only when given,
            // otherwise FileRecordConfig keeps whatever it was constructed with.
            FileRecordConfig config = new FileRecordConfig();
            if (template != null) {
                config.setFileTemplate(template);
            }
            if (rotation != null) {
                config.setRotation(rotation);
            }
            nodeApi.startRecording(mediaSessionId, config);
            printLn(context, "Recording started");
        } catch (Throwable e) {
            if (e instanceof StreamNotFoundException) {
                printLn(context, "Stream not found");
            } else {
                printLn(context, e.getMessage());
            }
        }
    }

    @Man("Stop stream recording")
    @Usage("stream record-stop")
    @Command
    @Named("record-stop")
    public void recordStop(
            InvocationContext<Map> context,
            @Usage("media session id") @Argument(name = "mediaSessionId") @Required String mediaSessionId) {
        try {
            nodeApi.stopRecording(mediaSessionId);
            printLn(context, "Recording stopped");
        } catch (Throwable e) {
            if (e instanceof StreamNotFoundException) {
                printLn(context, "Stream not found");
            } else {
                printLn(context, e.getMessage());
            }
        }
    }

    @Man("Start stream video dumping")
    @Usage("stream dump-start")
    @Command
    @Named("dump-start")
    public void dumpStart(
            InvocationContext<Map> context,
            @Usage("media session id") @Argument(name = "mediaSessionId") @Required String mediaSessionId) {
        try {
            nodeApi.startVideoDumper(mediaSessionId);
            printLn(context, "Dump started");
        } catch (Throwable e) {
            if (e instanceof StreamNotFoundException) {
                printLn(context, "Stream not found");
            } else {
                printLn(context, e.getMessage());
            }
        }
    }

    @Man("Stop stream video dumping")
    @Usage("stream dump-stop")
    @Command
    @Named("dump-stop")
    public void dumpStop(
            InvocationContext<Map> context,
            @Usage("media session id") @Argument(name = "mediaSessionId") @Required String mediaSessionId) {
        try {
            nodeApi.stopVideoDumper(mediaSessionId);
            printLn(context, "Dump stopped");
        } catch (Throwable e) {
            if (e instanceof StreamNotFoundException) {
                printLn(context, "Stream not found");
            } else {
                printLn(context, e.getMessage());
            }
        }
    }

    @Man("Start metrics recording")
    @Usage("stream record-metrics-start")
    @Command
    @Named("record-metrics-start")
    public void recordMetricsStart(
            InvocationContext<Map> context,
            @Usage("media session id") @Argument(name = "mediaSessionId") @Required String mediaSessionId,
            @Usage("rate") @Option(names = {"rate"}) Integer rate) {
        try {
            // Without the rate option, metric recording is started with 1000; the value is passed
            // to startMetricRecord unchanged.
            if (rate == null) {
                rate = 1000;
            }
            nodeApi.startMetricRecord(mediaSessionId, rate);
            printLn(context, "Recording started");
        } catch (Throwable e) {
            if (e instanceof StreamNotFoundException) {
                printLn(context, "Stream not found");
            } else {
                printLn(context, e.getMessage());
            }
        }
    }

    @Man("Stop metrics recording")
    @Usage("stream record-metrics-stop")
    @Command
    @Named("record-metrics-stop")
    public void recordMetricsStop(
            InvocationContext<Map> context,
            @Usage("media session id") @Argument(name = "mediaSessionId") @Required String mediaSessionId) {
        try {
            nodeApi.stopMetricRecord(mediaSessionId);
            printLn(context, "Recording stopped");
        } catch (Throwable e) {
            if (e instanceof StreamNotFoundException) {
                printLn(context, "Stream not found");
            } else {
                printLn(context, e.getMessage());
            }
        }
    }

    @Man("Show stream metrics")
    @Usage("stream show-metrics")
    @Command
    @Named("show-metrics")
    public void metrics(
            InvocationContext<Map> context,
            @Usage("media session id") @Option(names = {"mediaSessionId", "msid"}) String mediaSessionId,
            @Usage("stream name") @Option(names = {"streamName", "name", "sn"}) String streamName) {
        try {
            // At least one identifier is required; both may be given and are forwarded together,
            // leaving getMetrics to decide how they combine.
            if (streamName == null && mediaSessionId == null) {
                printLn(context, "Please specify mediaSessionId or streamName");
                return;
            }
            Map<String, Number> metrics = nodeApi.getMetrics(mediaSessionId, streamName);
            // The result is a one-row table: each metric name becomes a column and its value the
            // cell, so {a=1, b=2} prints one row with columns a and b in the iteration order of
            // the returned map.
            Set<Map<String, String>> out = new LinkedHashSet<>();
            Map<String, String> row = new LinkedHashMap<>();
            for (Map.Entry<String, Number> metric : metrics.entrySet()) {
                row.put(metric.getKey(), metric.getValue().toString());
            }
            out.add(row);
            provideMapTable(context, out);
        } catch (Throwable e) {
            if (e instanceof StreamNotFoundException) {
                printLn(context, "Stream not found");
            } else {
                printLn(context, e.getMessage());
            }
        }
    }
}
