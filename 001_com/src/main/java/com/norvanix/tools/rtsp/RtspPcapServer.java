/*
 * Starts a replay RTSP server: it loads every regular file ending in pcap from a directory into a
 * Source, indexes each by stream name in a static map, then binds a Netty server using
 * RtspPipelineFactory. Stream names come from the captured responses, and when none can be found,
 * from the URI of the first captured OPTIONS request. Auth settings come from an optional
 * login:password[:algorithms] argument and are read by the request handler through
 * getAuthAlgorithm and auth. main fills the sources and auth settings before binding, so request
 * threads only read them.
 */
package com.norvanix.tools.rtsp;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.tools.rtsp.session.ShutdownChannelThread;
import com.norvanix.tools.rtsp.session.RtspPipelineFactory;


import io.pkts.Pcap;
import io.pkts.buffer.Buffer;
import io.pkts.packet.Packet;
import io.pkts.protocol.Protocol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.PropertyConfigurator;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspPcapServer {
    public static final Logger log;
    /**
     * This map is written only in main before the server binds, and afterwards it is only read.
     */
    private static  HashMap<String, Source> sources = new HashMap<>();
    private static String login = null;
    private static String password = null;
    /**
     * Null means no authentication is required; setupAuth sets it along with login and password.
     */
    private static String[] authAlgorithm = null;

    public static final String AUTH_NONCE = "nonce_test_string";
    public static final String AUTH_REALM = "realm_test_string";

    static {
        PropertyConfigurator.configure(Config.getFullPath("conf/log4j.properties"));
        SettingsLoader.init();
        log = LoggerFactory.getLogger(RtspPcapServer.class);
    }

    /**
     * @param args args[0] - directory with pcap files, args[1] - port to listen on, args[2] - sources rtsp port, args[3] - loop, args[4] - auth settings login:password[:algorithms]
     * if no arguments are passed, default arguments are used
     */
    public static void main(String... args) throws IOException {
        log.info("Starting");
        if (args == null || args.length == 0) {
            // The defaults serve the rtsp directory from config on port 554, with source port 554,
            // no looping and no auth.
            args = getDefaultArgs();
        }
        Path startDir = Paths.get(args[0]);
        if (!Files.isDirectory(startDir)){
            throw new IllegalArgumentException("First argument must be a directory: " + args[0]);
        }
        int port = Integer.parseInt(args[1]);
        // rtsp:// stream port
        int sourcePort = args.length > 2 ? Integer.parseInt(args[2]) : 554;
        // Boolean.parseBoolean gives true only for 'true' in any case; any other value turns
        // looping off.
        boolean loop = args.length > 3 ? Boolean.parseBoolean(args[3]) : false;
        if (args.length > 4) {
            setupAuth(args[4]);
        }
        // Files.list gives no set order, so when two captures share a name, which one is kept
        // depends on the listing order.
        Files.list(startDir).filter(p -> Files.isRegularFile(p))
                .filter(p -> p.toString().endsWith("pcap"))
                .forEach(p -> {
                    try {
                        Source source = new Source(p, sourcePort, loop);
                        String name = source.getStream().getStreamName();
                        if (name == null) {
                            log.info("Use uri as name for " + source);
                            // The pcap is opened a second time just to scan for an OPTIONS
                            // request, and the name stays null if none was captured.
                            name = parseClientURI(Pcap.openStream(p.toFile()));
                        }
                        if (sources.containsKey(name)) {
                            log.error("Already have source with stream name " + name);
                            log.error("Ignoring source " + source);
                        } else {
                            sources.put(name, source);
                        }
                    } catch (IOException e) {
                        // A file that fails to load is skipped, and the rest still load.
                        log.error("Failed to create source from path " + p);
                    }
                });
        if (sources.isEmpty()) {
            // This is also thrown when no file matched the suffix or every file failed to load.
            throw new IllegalArgumentException("Pcap directory is empty");
        }
        log.info("Available sources:");
        for (Source source : sources.values()) {
            log.info(source.toString());
        }

        startRtspServer(port);
    }

    /**
     * get auth params from argument. If algorithms are missing, MD5 is used
     */
    private static void setupAuth(String arg) {
        // The argument is split on every colon, so admin:secret:MD5,SHA-256 gives login admin,
        // password secret and the algorithms MD5 and SHA-256, while admin:secret gives the single
        // algorithm MD5.
        String[] loginPassword = arg.split(":");
        login = loginPassword[0];
        password = loginPassword[1];
        if (loginPassword.length >= 3) {
            authAlgorithm = loginPassword[2].split(",");
        } else {
            authAlgorithm = new String[]{"MD5"};
        }
    }

    /**
     * The algorithm name comes from the client's header; a name that MessageDigest does not know
     * makes digest throw IllegalArgumentException instead of returning false.
     */
    public static boolean auth(String method, String uri, String response, String algorithm) {
        // The served jain-sip keeps its digest calculation package-private, so the response without
        // qop is computed here: H(H(user:realm:password):nonce:H(method:uri)).
        String res = digest(algorithm, digest(algorithm, login + ":" + AUTH_REALM + ":" + password)
                + ":" + AUTH_NONCE + ":" + digest(algorithm, method + ":" + uri));
        // The hex digests are lowercase; the case-insensitive compare also accepts an uppercase
        // client response.
        return response.equalsIgnoreCase(res);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xFF and %02x gives two lowercase hex digits per byte, so byte -1
                // becomes ff and 10 becomes 0a.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown digest algorithm " + algorithm, e);
        }
    }

    public static String[] getAuthAlgorithm() {
        return authAlgorithm;
    }

    public static Source getSource(String name) {
        return sources.get(name);
    }

    public static Source getAnySource() {
        // Returns whichever source the HashMap iterates first; main makes sure at least one exists
        // before the server starts.
        return ((Source) sources.values().toArray()[0]);
    }

    /**
     * Read rtsp options request from pcap file to get stream name
     * @return name or null if stream doesn't have rtsp OPTIONS
     */
    private static String parseClientURI(Pcap stream) throws IOException {
        // AtomicReference lets the lambda store the result, since a captured local variable must
        // be effectively final.
        AtomicReference<String> uri = new AtomicReference<>();
        stream.loop(packet -> {
            if (packet.hasProtocol(Protocol.TCP)) {
                Packet tcp = packet.getPacket(Protocol.TCP);
                if (tcp != null) {
                    Buffer payload = tcp.getPayload();
                    if (payload != null && payload.toString().startsWith("OPTIONS")) {
                        Matcher m = Pattern.compile("OPTIONS ([^ ]*)").matcher(payload.toString());
                        m.find();
                        uri.set(m.group(1));
                        return false;
                    }
                }
            }
            return true;
        });

        return uri.get();
    }



    private static void startRtspServer(int port) {
        log.info("Starting PCAP RTSP server");

        // The boss executor accepts connections, and the worker executor runs the pipeline
        // handlers.
        ServerBootstrap bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(
                        ExecutorFactory.create("RTSP-PCAP-BOSS"),
                        ExecutorFactory.create("RTSP-PCAP"))
        );
        bootstrap.setPipelineFactory(new RtspPipelineFactory());

        // Listens on all local interfaces.
        InetSocketAddress socket = new InetSocketAddress("0.0.0.0", port);

        try {
            // bind throws ChannelException if binding fails, for example when the port is in use;
            // the error is only logged, and main returns normally.
            Channel channel = bootstrap.bind(socket);
            log.info("Listening PCAP RTSP on address " + socket.getAddress() + " port " + socket.getPort());
            // graceful shutdown
            Runtime.getRuntime().addShutdownHook(new ShutdownChannelThread(channel));
        } catch (ChannelException e) {
            log.error("Error during PCAP RTSP initialization! " + e.getMessage());
        }
    }

    private static String[] getDefaultArgs() {
        String[] defaultArgs = new String[4];
        defaultArgs[0] = Config.getFullPath("/rtsp");
        defaultArgs[1] = "554";
        defaultArgs[2] = "554";
        defaultArgs[3] = "false";
        return defaultArgs;
    }

}
