/*
 * Boots the media server process. A static block first checks the license. `main` then writes a
 * PID file, loads configuration and settings, and either starts only the CLI and CDN service
 * (standalone CDN mode) or runs the full startup. The full startup brings up an RMI registry,
 * native codec warm-up and a series of Netty listeners (HTTP, HTTPS, RTMP, RTMFP, WebSocket, WSS,
 * policy, RTSP, TURN), binding each on its configured addresses. Most start steps catch and log
 * their own bind failures, so one listener failing doesn't block the rest. Shared state lives in
 * static fields: the PID path, the transcoder router process, and the volatile CPU load values
 * written by a background thread.
 */
package com.norvanix.server;

import com.norvanix.cli.CliInitializer;
import com.norvanix.media.stats.StatSamplerThread;
import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.codec.audio.ffmpeg.FFAudioGenericCodec;
import com.norvanix.media.codec.audio.ffmpeg.FFAudioGenericSettings;
import com.norvanix.media.test.TestRunner;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.transcoder.ffmpeg.FFQueueStatisticAdapter;
import com.norvanix.media.transcoder.ffmpeg.NativeShutdownHook;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.image.BasePictureCache;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.frep.FrepService;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.turn.StunFrameDecoder;
import com.norvanix.server.rtsp.RtspPipelineFactory;
import com.norvanix.server.rtsp.RtspShutdownHandler;
import com.norvanix.server.turn.TurnServerHandler;
import com.norvanix.server.client.handler.DelegateHandler;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.operations.INodeApiRemote;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.http.FlashPolicyHandler;
import com.norvanix.server.http.HttpPipelineFactory;
import com.norvanix.server.license.manager.ILicenseManager;
import com.norvanix.server.license.manager.LicenseManager;
import com.norvanix.server.remote.RemoteStreamAutoStart;
import com.norvanix.server.rmi.NodeApiRemote;
import com.norvanix.server.rtmp.rtmp.server.RtmpPipelineFactory;
import com.norvanix.server.rtmp.rtmp.server.RtmpShutdownHook;
import com.norvanix.server.rtmp.connection.RtmpConnection;
import com.norvanix.server.rtmfp.RtmfpOrderedExecutor;
import com.norvanix.server.rtmfp.RtmfpPipelineFactory;
import com.norvanix.server.rtmfp.RtmfpShutdownThread;
import com.norvanix.server.rtmfp.loadbalancing.NodeRequestHandler;
import com.norvanix.server.rtmfp.session.SessionManager;
import com.norvanix.server.session.SessionKeepAlive;
import com.norvanix.server.bandwidth.BandwidthMonitor;
import com.norvanix.server.hls.HLSServer;
import com.norvanix.server.ws.WSShutdownThread;
import com.norvanix.server.ws.WsPipelineFactory;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.sip.trunk.SipTrunkRegistry;
import com.norvanix.util.CommandExecutor;
import com.norvanix.watchdog.impl.WatchDogServerRegister;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.socket.nio.DeadlockAwareNioWorkerPool;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import org.jboss.netty.logging.InternalLoggerFactory;
import org.jboss.netty.logging.Slf4JLoggerFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.ThreadNameDeterminer;
import org.jboss.netty.util.ThreadRenamingRunnable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * Main entry point of the media server
 */
public class Server {

  /**
   * File name only; createPidFile decides which directory it goes in.
   */
  private static final String CORE_PID_FILE = "AcmeMainWebCallServer.pid";
  /**
   * Single NodeApi instance, wrapped by the RMI export in startRMIServer and handed out by
   * getNodeApi.
   */
  private static final NodeApi nodeApi = new NodeApi();
  /**
   * Null until createPidFile runs at the start of main; getProccessId reads the file at this path.
   */
  public static String PID_FILE;
  public static Channel channel;
  /**
   * Stays null if the static initializer below fails to obtain the manager.
   */
  public static ILicenseManager licenseManager = null;
  private static Logger logger = LoggerFactory.getLogger("Server");
  private static NodeApiRemote rmiApi;
  /**
   * Transcoder router child process; set only by initNative in queue mode, otherwise null, which
   * stopRouter tolerates.
   */
  private static Process router = null;
  /**
   * Written only by the CPU statistic thread; volatile so other threads see its latest value
   * without locking.
   */
  public static volatile boolean serverOverload = false;
  /**
   * Latest moving average of system CPU load in percent, updated once per CPU_LOAD_REFRESH period
   * by the same thread.
   */
  public static volatile double serverLoadAvg = 0;

  static {
    // Runs once when the class is loaded, before main. Expired updates log a banner and end the
    // JVM with status 0. Any exception, including one from getInstance, is only logged, and
    // startup goes on with licenseManager possibly null.
    try {
      licenseManager = LicenseManager.getInstance();
      if (licenseManager.isUpdatesExpired()) {
        logger.warn("########################################################################################");
        logger.warn("Period of free updates has expired for your license " + licenseManager.getActivationData().getLicenseNumber());
        logger.warn("########################################################################################");
        System.exit(0);
      }
    } catch (Exception e2) {
      logger.error("CAN'T CREATE LICENSE MANAGER", e2);
    }
  }


  public static void main(String[] args) throws IOException {
    // Signal handlers are registered before configuration is loaded or any listener is bound.
    addSignalHandler();
    // Netty picks its logger factory when its loggers are created, so this is set before any
    // bootstrap or channel factory is built.
    InternalLoggerFactory.setDefaultFactory(new Slf4JLoggerFactory());
    ThreadRenamingRunnable.setThreadNameDeterminer(ThreadNameDeterminer.CURRENT);

    // Logs the throwable and, when present, its cause as a second entry; the thread still dies.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
      logger.error("Uncaught exception", e);
      if(e.getCause() != null) {
        logger.error("Uncaught exception inner error", e.getCause());
      }
    });

    // Only needs a system property, so it can run before configuration is loaded.
    createPidFile();
    // Configuration and Settings must be initialized here, before any Settings value below is
    // read.
    ConfigLoader.getInstance();
    SettingsLoader.init();
    logger.info("PID file: " + PID_FILE);
    logger.info("Starting server...");

    // Standalone CDN mode starts only the CLI and CDN service: no RMI, native codecs or listeners.
    // startCDN still checks CDN_ENABLED, so with that flag off nothing but the CLI starts.
    if (Settings.CDN_STANDALONE.getValue()) {
      startCli();
      startCDN();
      return;
    }

    // Initialize RMI server
    try {
      // A failing registry or bind (for example a port already in use) is logged, and the rest of
      // startup continues without RMI.
      startRMIServer();
    } catch (Exception e) {
      logger.error("Can't start RMI server", e);
    }

    // Native setup runs before any listener is bound. In queue mode this includes launching the
    // router process and its pinger.
    initNative();
    startStatHttpServer();
    startStatHttpsServer();
    initSip();
    startRTMPServer();
    startRTMFPServer();
    initWS();
    initWSS();
    startFlashPolicyServer();
    startHlsServer();
    startRtspServer();
    startLoadBalancing();
    startStreamingSessionKeepAliveThread();
    startBandwidthStat();
    startCDN();
    startCli();
    startCpuLoadStatistic();
    startTurnServer();

    // Creates the SIP trunk registry singleton eagerly; the instance itself is not kept here.
    SipTrunkRegistry.getInstance();

    try {
      // Registration failure is logged at info level and ignored.
      WatchDogServerRegister.register();
    } catch (Exception e) {
      logger.info(e.getMessage(), e);
    }

    try {
        postStart();
    } catch (Exception e) {
        logger.warn("Post start job failed", e);
    }

    if (Settings.START_TEST.getValue()) {
        new TestRunner().start();
    }

    // Last startup step; a failure is logged and main simply returns.
    RemoteStreamAutoStart remoteStreamAutoStart = new RemoteStreamAutoStart();
    try {
        remoteStreamAutoStart.start();
    } catch (Exception e) {
        logger.error("Failed to pull streams", e);
    }
  }

    /**
     * Add signal handler from signalHandlers system property
     */
    private static void addSignalHandler() {
        // Comma-separated list of signal names, e.g. "TERM,INT" gives two registerSignal calls.
        // Names are not trimmed, so "TERM, INT" passes " INT". A missing or empty property
        // registers nothing.
        String signalHandlers = System.getProperty("signalHandlers");
        if (Strings.isNullOrEmpty(signalHandlers)) {
            return;
        }
        ShutdownSignalHandler.getInstance();
        for (String signalHandName : signalHandlers.split(",")) {
            ShutdownSignalHandler.getInstance().registerSignal(signalHandName);
        }
    }

    /**
   * Creates PID file.
   *
   * @throws IOException
   */
  private static void createPidFile() throws IOException {
    // WCS_NON_ROOT=true puts the file under bin/, resolved by Utils.getFullPath. Otherwise it uses
    // the absolute /var/run path, which typically needs root to write.
    boolean isNonRootAllowed = Boolean.parseBoolean(System.getProperty("WCS_NON_ROOT", "false"));

    if (isNonRootAllowed)
      PID_FILE = Utils.getFullPath("bin/" + CORE_PID_FILE);
    else
      PID_FILE = "/var/run/" + CORE_PID_FILE;
    File f = new File(PID_FILE);
    // mkdirs creates missing parent directories. createNewFile does nothing if the file already
    // exists; the non-append stream below then overwrites it from the start.
    f.getParentFile().mkdirs();
    f.createNewFile();
    // The runtime name is usually "pid@host". The text before '@' is the PID, e.g. "12345@node1"
    // writes "12345". With no '@', indexOf returns -1 and substring throws.
    String name = ManagementFactory.getRuntimeMXBean().getName();
    FileOutputStream fileOutputStream = new FileOutputStream(f);
    fileOutputStream.write(name.substring(0, name.indexOf("@")).getBytes());
    // The file is removed only on normal JVM termination, not when the process is killed.
    f.deleteOnExit();
  }

  public static NodeApi getNodeApi() {
    return nodeApi;
  }

  /**
   * Starts RMI server
   *
   * @throws Exception
   */
  private static void startRMIServer() throws Exception {
    // The registry and the exported object both use RMI_PORT. bind throws if "NodeApi" is already
    // bound, and main catches and logs that.
    Registry registry = LocateRegistry.createRegistry(Settings.RMI_PORT.getValue());
    rmiApi = new NodeApiRemote(nodeApi);
    INodeApiRemote stub = (INodeApiRemote) UnicastRemoteObject.exportObject(rmiApi, Settings.RMI_PORT.getValue());
    registry.bind("NodeApi", stub);
  }

    /**
     * Initialize and start RTMP server
     */
    private static void startRTMPServer() {
        // Each protocol gets its own named boss and worker executors, so thread names show which
        // listener they serve.
        final ExecutorService bossExecutor = ExecutorFactory.createExecutor("RTMP-BOSS");
        final ExecutorService workerExecutor = ExecutorFactory.createExecutor("RTMP");
        NioServerSocketChannelFactory channelFactory = createServerSocketFactory(bossExecutor, workerExecutor);

        ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
        bootstrap.setPipelineFactory(new RtmpPipelineFactory());
        // A fixed predictor makes every read allocate a buffer of exactly the configured size
        // instead of adapting to traffic.
        bootstrap.setOption("child.receiveBufferSizePredictorFactory", new FixedReceiveBufferSizePredictorFactory(Settings.RTMP_RECEIVE_BUFFER_SIZE_PREDICTOR_FACTORY.getValue()));
        // The OS socket receive buffer is set only for a positive value; zero or negative leaves
        // the OS default.
        if (Settings.RTMP_SERVER_CHANNEL_RECEIVE_BUFFER_SIZE.getValue() > 0) {
            bootstrap.setOption("child.receiveBufferSize", Settings.RTMP_SERVER_CHANNEL_RECEIVE_BUFFER_SIZE.getValue());
        }
        // Disables Nagle's algorithm so small media packets go out immediately, and enables TCP
        // keep-alive probes.
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.keepAlive", true);
        // Once pending outbound bytes on a connection exceed the high mark, Netty marks it
        // unwritable until they fall below the low mark.
        bootstrap.setOption("child.writeBufferHighWaterMark", Settings.RTMP_SERVER_CHANNEL_HIGH_WATER_MARK.getValue());
        bootstrap.setOption("child.writeBufferLowWaterMark", Settings.RTMP_SERVER_CHANNEL_LOW_WATER_MARK.getValue());
        bootstrap.setOption("child.sendBufferSize", Settings.RTMP_SERVER_CHANNEL_SEND_BUFFER_SIZE.getValue());

        // Binds one listener per configured address, all on RTMP_PORT with the shared bootstrap. A
        // ChannelException on one address is logged and the others still bind. Each bound channel
        // gets its own shutdown hook.
        Arrays.asList(Settings.RTMP_ADDRESS.getValue()).forEach(address -> {
            InetSocketAddress socketAddress = new InetSocketAddress(address, Settings.RTMP_PORT.getValue());
            try {
                Channel channel = bootstrap.bind(socketAddress);
                logger.info("Listening RTMP on address " + socketAddress.getAddress() + " port " + socketAddress.getPort() + ", bufferSize: " + Settings.RTMP_SERVER_CHANNEL_RECEIVE_BUFFER_SIZE.getValue());
                Runtime.getRuntime().addShutdownHook(new RtmpShutdownHook(bootstrap, channel));
            } catch (ChannelException e) {
                logger.error("Error while init RTMP! " + e.getMessage());
            }
        });
    }

    /**
     * Initialize and start RTMFP server
     */
    private static void startRTMFPServer() {
        // Creates the RTMFP session manager singleton before the first datagram can arrive.
        SessionManager.getInstance();

        ExecutorService executor = Executors.newCachedThreadPool();

        ChannelFactory channelFactory;
        // DATAGRAM_CHANNEL_FACTORY must equal the simple class name NioDatagramChannelFactory or
        // OioDatagramChannelFactory. Any other value throws. main does not catch it, so startup
        // stops here with the earlier listeners already bound.
        if (NioDatagramChannelFactory.class.getSimpleName().equals(Settings.DATAGRAM_CHANNEL_FACTORY.getValue()))
            channelFactory = new NioDatagramChannelFactory(executor);
        else if (OioDatagramChannelFactory.class.getSimpleName().equals(Settings.DATAGRAM_CHANNEL_FACTORY.getValue()))
            channelFactory = new OioDatagramChannelFactory(executor);
        else {
            throw new RuntimeException("Can not start server! Wrong property DATAGRAM_CHANNEL_FACTORY: " + Settings.DATAGRAM_CHANNEL_FACTORY.getValue());
        }

        ConnectionlessBootstrap bootstrap = new ConnectionlessBootstrap(channelFactory);
        // The size arguments evaluate to 10485760 (10 MiB) and 1073741824 (1 GiB); the second
        // still fits in an int. Their meaning is defined by RtmfpOrderedExecutor.
        RtmfpOrderedExecutor rtmfpOrderedExecutor = new RtmfpOrderedExecutor(10, 10 * 1024 * 1024, 1024 * 1024 * 1024);
        bootstrap.setPipelineFactory(new RtmfpPipelineFactory(rtmfpOrderedExecutor));

        // A connectionless bootstrap has no accepted child channels, so its options take no
        // "child." prefix and apply to the bound datagram channel.
        bootstrap.setOption("receiveBufferSizePredictorFactory", new FixedReceiveBufferSizePredictorFactory(Settings.SEND_RECEIVE_BUFFER_SIZE.getValue()));

        Arrays.asList(Settings.RTMFP_ADDRESS.getValue()).forEach(address -> {
            InetSocketAddress socketAddress = new InetSocketAddress(address, Settings.RTMFP_PORT.getValue());
            try {
                Channel channel = bootstrap.bind(socketAddress);
                logger.info("Listening RTMFP on address " + socketAddress.getAddress() + " port " + socketAddress.getPort() + ", bufferSize: " + Settings.SEND_RECEIVE_BUFFER_SIZE.getValue());
                Runtime.getRuntime().addShutdownHook(new RtmfpShutdownThread(bootstrap, channel));
            } catch (ChannelException e) {
                logger.error("Error while init RTMFP! " + e.getMessage());
            }
        });
    }

    /**
     * Plain WebSocket listener: passes false to WsPipelineFactory, where initWSS passes true, and
     * binds each WS_ADDRESS on WS_PORT.
     */
    public static void initWS() {
        NioServerSocketChannelFactory factory = createServerSocketFactory(ExecutorFactory.createExecutor("WS-BOSS"), ExecutorFactory.createExecutor("WS"));

        ServerBootstrap bootstrap = new ServerBootstrap(factory);

        // When read timeouts are enabled, each call creates its own HashedWheelTimer for the
        // pipeline factory; otherwise null is passed.
        if (Settings.WS_READ_SOCKET_TIMEOUT.getValue()) {
            HashedWheelTimer timer = new HashedWheelTimer();
            bootstrap.setPipelineFactory(new WsPipelineFactory(false, timer));
        } else {
            bootstrap.setPipelineFactory(new WsPipelineFactory(false, null));
        }

        Arrays.asList(Settings.WS_ADDRESS.getValue()).forEach(address -> {
            InetSocketAddress socketAddress = new InetSocketAddress(address, Settings.WS_PORT.getValue());
            try {
                Channel channel = bootstrap.bind(socketAddress);
                logger.info("Listening WebSocket on address " + socketAddress.getAddress() + " port " + socketAddress.getPort() + ", bufferSize: " + Settings.SEND_RECEIVE_BUFFER_SIZE.getValue());
                Runtime.getRuntime().addShutdownHook(new WSShutdownThread(channel));

            } catch (ChannelException e) {
                logger.error("Error while init WS! " + e.getMessage());
            }
        });
    }

    /**
     * With deadlock-aware workers enabled, the pool size is twice the available processors, e.g. 8
     * cores give 16 workers. Otherwise Netty's default worker count is used. Every TCP listener in
     * this class gets its factory here.
     */
    public static NioServerSocketChannelFactory createServerSocketFactory(Executor bossExecutor, Executor workerExecutor) {
        if (Settings.NETTY_DEADLOCK_AWARE_SERVER_WORKERS.getValue()) {
            return new NioServerSocketChannelFactory(bossExecutor, new DeadlockAwareNioWorkerPool(workerExecutor, Runtime.getRuntime().availableProcessors() * 2, true));
        } else {
            return new NioServerSocketChannelFactory(bossExecutor, workerExecutor);
        }
    }

  /**
   * Same as initWS, but passes true to WsPipelineFactory and uses its own executors and the WSS
   * address list and port.
   */
  public static void initWSS() {
    NioServerSocketChannelFactory factory = createServerSocketFactory(ExecutorFactory.createExecutor("WSS-BOSS"), ExecutorFactory.createExecutor("WSS"));

    ServerBootstrap bootstrap = new ServerBootstrap(factory);
    if (Settings.WS_READ_SOCKET_TIMEOUT.getValue()) {
      HashedWheelTimer timer = new HashedWheelTimer();
      bootstrap.setPipelineFactory(new WsPipelineFactory(true, timer));
    } else {
      bootstrap.setPipelineFactory(new WsPipelineFactory(true, null));
    }
    Arrays.asList(Settings.WSS_ADDRESS.getValue()).forEach(address -> {
      InetSocketAddress socketAddress = new InetSocketAddress(address, Settings.WSS_PORT.getValue());
      try {
        Channel channel = bootstrap.bind(socketAddress);
        logger.info("Listening WebSocket ssl on address " + socketAddress.getAddress() + " port " + socketAddress.getPort() + ", bufferSize: " + Settings.SEND_RECEIVE_BUFFER_SIZE.getValue());
        Runtime.getRuntime().addShutdownHook(new WSShutdownThread(channel));
      } catch (ChannelException e) {
        logger.error("Error while init WSS! " + e.getMessage());
      }
    });
  }

  /**
   * Start Flash Policy server
   */
  private static void startFlashPolicyServer() {
    // Each accepted connection gets a fresh pipeline holding only FlashPolicyHandler; there is no
    // decoder, so the handler sees raw buffers.
    ChannelPipelineFactory channelPipelineFactory = new ChannelPipelineFactory() {
      @Override
      public ChannelPipeline getPipeline()
              throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("handler", new FlashPolicyHandler());
        return pipeline;
      }
    };
    final ExecutorService bossExecutor = ExecutorFactory.createExecutor("FlashPolicy-BOSS");
    final ExecutorService workerExecutor = ExecutorFactory.createExecutor("FlashPolicy");
    NioServerSocketChannelFactory channelFactory = createServerSocketFactory(bossExecutor, workerExecutor);

    ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
    bootstrap.setPipelineFactory(channelPipelineFactory);

    // Binds on the RTMFP address list, with FLASH_POLICY_PORT as the port.
    Arrays.asList(Settings.RTMFP_ADDRESS.getValue()).forEach(address -> {
      InetSocketAddress socketAddress = new InetSocketAddress(address, Settings.FLASH_POLICY_PORT.getValue());
      try {
        bootstrap.bind(socketAddress);
        logger.info("Listening Flash Policy on address " + socketAddress.getAddress() + " port " + socketAddress.getPort());
      } catch (ChannelException e) {
        logger.error("Error while init  Flash Policy! " + e.getMessage());
      }
    });
  }

  /**
   * Starts a daemon thread that samples system CPU load, keeps a moving average in serverLoadAvg,
   * and raises or clears serverOverload with a time window so short spikes don't flip it.
   */
  private static void startCpuLoadStatistic() {
    Thread thread = new Thread(() -> {
      int refreshPeriod = Settings.CPU_LOAD_REFRESH.getValue();
      int windowMs = Settings.CPU_LOAD_WINDOW.getValue();
      int triggerLoad = Settings.CPU_LOAD_THRESHOLD.getValue();
      int avgSize = Settings.CPU_LOAD_AVG_SIZE.getValue();
      // Ring buffer of the last avgSize samples. It starts at zero, so early averages are low:
      // with avgSize 4, a first sample of 80 gives an average of 20.
      double[] values = new double[avgSize];
      int i = 0;
      OperatingSystemMXBean osMXB = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
      long loadTimeStartMillis = 0;
      long goodTimeStartMillis = 0;
      while (!Thread.interrupted()) {
        try {
          Thread.sleep(refreshPeriod);
        } catch (InterruptedException e) {
          break;
        }
        // getSystemCpuLoad returns a 0.0–1.0 fraction, or a negative value if unavailable, scaled
        // here to percent.
        double cpuLoad = osMXB.getSystemCpuLoad() * 100;
        values[i] = cpuLoad;
        // The index wraps at avgSize, so each new sample overwrites the oldest one.
        i++;
        if (i == avgSize) {
          i = 0;
        }
        double avg = 0;
        for (int j = 0; j < avgSize; j++) {
          avg += values[j];
        }
        avg = avg / (double) avgSize;
        serverLoadAvg = avg;
        //логика заполнения переменной serverOverload
        if (avg > triggerLoad) {
          if (loadTimeStartMillis == 0) {
            loadTimeStartMillis = System.currentTimeMillis();
          }
          if (System.currentTimeMillis() - loadTimeStartMillis > windowMs) {
            serverOverload = true;
            goodTimeStartMillis = 0;
          }
        } else {
          // Mirror rule: the good timer is cleared only when overload is set. The flag clears on a
          // below-threshold sample more than windowMs after the first such sample since then.
          if (goodTimeStartMillis == 0) {
            goodTimeStartMillis = System.currentTimeMillis();
          }
          if (System.currentTimeMillis() - goodTimeStartMillis > windowMs) {
            serverOverload = false;
            loadTimeStartMillis = 0;
          }
        }
      }
    });
    // Daemon, so it never keeps the JVM alive; an interrupt during sleep ends the loop.
    thread.setDaemon(true);
    thread.setName("CPU statistic thread");
    thread.start();
  }

  /**
   * Starts a TCP TURN listener with a STUN frame decoder. It resolves unset TURN addresses from
   * the general IP settings before binding.
   */
  private static void startTurnServer() {
    final ExecutorService bossExecutor = ExecutorFactory.createExecutor("TurnServer-BOSS");
    final ExecutorService workerExecutor = ExecutorFactory.createExecutor("TurnServer");
    NioServerSocketChannelFactory channelFactory = createServerSocketFactory(bossExecutor, workerExecutor);
    ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
    ChannelPipelineFactory channelPipelineFactory = () -> {
      ChannelPipeline pipeline = Channels.pipeline();
      pipeline.addLast("decoder", new StunFrameDecoder());
      pipeline.addLast("handler", new TurnServerHandler());
      return pipeline;
    };
    bootstrap.setPipelineFactory(channelPipelineFactory);
    bootstrap.setOption("child.tcpNoDelay", true);
    bootstrap.setOption("child.keepAlive", true);
    bootstrap.setOption("child.sendBufferSize", Settings.TURN_SERVER_CHANNEL_SEND_BUFFER_SIZE.getValue());
    bootstrap.setOption("child.receiveBufferSize", Settings.TURN_SERVER_CHANNEL_RECEIVE_BUFFER_SIZE.getValue());

    // A TURN_IP_LOCAL equal to the wildcard address (what new InetSocketAddress(0) yields) is
    // replaced by the resolved IP_LOCAL. The setting is updated too, so later readers see it. If
    // resolution fails, the listener binds on the wildcard address.
    InetAddress address = Settings.TURN_IP_LOCAL.getValue();
    if (address.equals(new InetSocketAddress(0).getAddress())) {
      try {
        address = InetAddress.getByName(Settings.IP_LOCAL.getValue());
        Settings.TURN_IP_LOCAL.resetValue();
        Settings.TURN_IP_LOCAL.setValue(address);
      } catch (UnknownHostException e) {
        logger.info("Can't set TURN_IP_LOCAL as IP_LOCAL: " + Settings.IP_LOCAL.getValue());
      }
    }

    // TURN_IP gets the same fallback from IP. It is only written back to the settings and is not
    // used for the bind below.
    if (Settings.TURN_IP.getValue().equals(new InetSocketAddress(0).getAddress())) {
      try {
        InetAddress ip = InetAddress.getByName(Settings.IP.getValue());
        Settings.TURN_IP.resetValue();
        Settings.TURN_IP.setValue(ip);
      } catch (UnknownHostException e) {
        logger.info("Can't set TURN_IP as IP: " + Settings.IP.getValue());
      }
    }

    // A single bind on one address; unlike the other listeners it catches any Exception, not just
    // ChannelException.
    try {
      InetSocketAddress socketAddress = new InetSocketAddress(address, Settings.TURN_PORT.getValue());
      bootstrap.bind(socketAddress);
      logger.info("Listening TURN on address " + socketAddress.getAddress() + " port " + socketAddress.getPort());
    } catch (Exception e) {
      logger.error("Error while init  TURN server! " + e.getMessage());
    }
  }

  /**
   * Start a HTTP server
   */
  private static void startStatHttpServer() {
    final ExecutorService bossExecutor = ExecutorFactory.createExecutor("HTTP-BOSS");
    final ExecutorService workerExecutor = ExecutorFactory.createExecutor("HTTP");
    NioServerSocketChannelFactory channelFactory = createServerSocketFactory(bossExecutor, workerExecutor);
    ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
    bootstrap.setPipelineFactory(new HttpPipelineFactory(false));
    Arrays.asList(Settings.HTTP_ADDRESS.getValue()).forEach(address -> {
      InetSocketAddress socketAddress = new InetSocketAddress(address, Settings.HTTP_PORT.getValue());
      try {
        bootstrap.bind(socketAddress);
        // With manager ports enabled, the same pipeline is also bound on 9091. If that bind
        // throws, the success log is skipped, though the main port is already bound.
        if (Settings.MANAGER_HTTP_PORTS_ENABLED.getValue()) {
          bootstrap.bind(new InetSocketAddress(address, 9091));
        }
        logger.info("Listening HTTP on address " + socketAddress.getAddress() + " port " + socketAddress.getPort());
      } catch (ChannelException e) {
        logger.error("Error while init HTTP! " + e.getMessage());
      }
    });
  }

  /**
   * Start a HTTPS server
   */
  private static void startStatHttpsServer() {
    // When HTTPS is off, it returns before creating any executors.
    if (!Settings.HTTPS_ENABLED.getValue()) {
      return;
    }
    final ExecutorService bossExecutor = ExecutorFactory.createExecutor("HTTPS-BOSS");
    final ExecutorService workerExecutor = ExecutorFactory.createExecutor("HTTPS");
    NioServerSocketChannelFactory channelFactory = createServerSocketFactory(bossExecutor, workerExecutor);
    ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
    bootstrap.setPipelineFactory(new HttpPipelineFactory(true));
    Arrays.asList(Settings.HTTPS_ADDRESS.getValue()).forEach(address -> {
      InetSocketAddress socketAddress = new InetSocketAddress(address, Settings.HTTPS_PORT.getValue());
      try {
        bootstrap.bind(socketAddress);
        if (Settings.MANAGER_HTTP_PORTS_ENABLED.getValue()) {
          // The HTTPS counterpart of the extra manager port is 8888.
          bootstrap.bind(new InetSocketAddress(address, 8888));
        }
        logger.info("Listening HTTPS on address " + socketAddress.getAddress() + " port " + socketAddress.getPort());
      } catch (ChannelException e) {
        logger.error("Error while init HTTPS! " + e.getMessage());
      }
    });
  }

  /**
   * Start the HLS server
   */
  private static void startHlsServer() {
    HLSServer.startServer();
  }

  /**
   * Start the RTSP server
   */
  private static void startRtspServer() {
    // When disabled, nothing is created. Each bound RTSP channel gets its own shutdown hook.
    if (!Settings.RTSP_SERVER_ENABLED.getValue()) {
      return;
    }
    logger.info("Starting RTSP server");
    final ExecutorService bossExecutor = ExecutorFactory.createExecutor("RTSP-BOSS");
    final ExecutorService workerExecutor = ExecutorFactory.createExecutor("RTSP");
    NioServerSocketChannelFactory channelFactory = createServerSocketFactory(bossExecutor, workerExecutor);
    ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
    ChannelPipelineFactory pipelineFactory = new RtspPipelineFactory();
    bootstrap.setPipelineFactory(pipelineFactory);
    Arrays.asList(Settings.RTSP_ADDRESS.getValue()).forEach(address -> {
      InetSocketAddress socketAddress = new InetSocketAddress(address, Settings.RTSP_PORT.getValue());
      try {
        Channel channel = bootstrap.bind(socketAddress);
        logger.info("Listening RTSP on address " + socketAddress.getAddress() + " port " + socketAddress.getPort());
        Runtime.getRuntime().addShutdownHook(new RtspShutdownHandler(channel));
      } catch (ChannelException e) {
        logger.error("Error while init RTSP! " + e.getMessage());
      }
    });
  }

  private static void startLoadBalancing() {
    // The handler singleton is created whether or not load balancing is on; its manager starts
    // only when enabled.
    NodeRequestHandler nodeRequestHandler = NodeRequestHandler.getInstance();
    if (Settings.LOAD_BALANCING_ENABLED.getValue()) {
      nodeRequestHandler.getManager().start();
    }
  }

  private static void startStreamingSessionKeepAliveThread() {
    if (Settings.KEEP_ALIVE_SESSIONS_ENABLED.getValue()) {
      // Creating the singleton is the whole start step; nothing else is called on it here.
      SessionKeepAlive.getInstance();
    }
  }

  private static void startBandwidthStat() {
    BandwidthMonitor.getInstance();
  }

  /**
   * Initial sip
   */
  private static void initSip() {
    if (!Settings.SIP_PRE_INIT.getValue()) {
      logger.info("SIP pre-initializing is disabled");
      return;
    }
    logger.info("Init Sip");
    WCS4Handler h = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
    WSClient client = new WSClient(new RtmpConnection(), new DelegateHandler(), null);
    client.setAppKey("defaultApp");
    Connection conn = new Connection();
    conn.setSipLogin("sipLogin");
    conn.setSipPassword("sipPassword");
    conn.setSipDomain("127.0.0.1");
    conn.setSipRegisterRequired(false);
    conn.setMediaProviders(Lists.newArrayList("WebRTC"));
    conn.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
    try {
      h.connection(client, conn);
      h.disconnect(client, "Normal disconnect");
    } catch (Throwable e) {
      logger.error(e.getMessage(), e);
    }
    logger.info("Sip initialized");
  }

  /**
   * Daemon thread polling the transcoder router over a ZeroMQ REQ socket. REQ requires strict
   * send/receive alternation, so each loop sends PING and blocks for a reply. It drops the reply's
   * first frame and passes the second to FFQueueStatisticAdapter. Because recvMsg blocks, an
   * interrupt is noticed only after a reply arrives or during the sleep. STOP is sent on exit.
   */
  public static void startProcessPingerThread() {
    logger.info("Zeromq pinger is starting....");
    Thread thread = new Thread(() -> {
      ZContext ctx = new ZContext(1);
      ZMQ.Socket socket = ctx.createSocket(ZMQ.REQ);
      socket.connect(Settings.QUEUE_TRANSCODER_CORE_ROUTER_URI.getValue());
      socket.setIdentity("1".getBytes(ZMQ.CHARSET));
      // A send high-water mark of 1 lets at most one outbound message queue.
      socket.setSndHWM(1);
      logger.info("Zeromq pinger started....");
      while (!Thread.interrupted()) {
        ZMsg msg = new ZMsg();
        msg.add("PING");
        msg.send(socket);
        ZMsg replyMsg = ZMsg.recvMsg(socket);
        if (replyMsg != null) {
          replyMsg.pop();
          ZFrame data = replyMsg.pop();
          if (data != null) {
            FFQueueStatisticAdapter.getInstance().processStatistic(data.getData());
          }
        }
        try {
          Thread.sleep(Settings.QUEUE_PING_PERIOD.getValue());
        } catch (InterruptedException e) {
          break;
        }
      }
      ZMsg msg = new ZMsg();
      msg.add("STOP");
      msg.send(socket);
      socket.close();
      ctx.close();
    });
    thread.setDaemon(true);
    thread.setName("ZMQ Pinger thread");
    thread.start();
  }

  private static void initNative() {
    // Queue mode is chosen when either the encoder or the decoder mode is QUEUE. The router binary
    // gets the core and worker URIs and the log directory. inheritIO sends its output to this
    // process's stdout and stderr.
    if (TranscoderMode.QUEUE.equals(Settings.ENCODER_MODE.getValue()) ||
            TranscoderMode.QUEUE.equals(Settings.DECODER_MODE.getValue())) {
      try {
        new File(Utils.getFullPath("logs/transcoder")).mkdirs();
      } catch (Exception e) {
        logger.error("Can not create transcoder log directory: " + e.getMessage(), e);
      }
      final ProcessBuilder pb = new ProcessBuilder();
      pb.inheritIO();
      pb.command(Utils.getFullPath("bin/transcoder_router"), "router",
              Settings.QUEUE_TRANSCODER_CORE_ROUTER_URI.getValue(), Settings.QUEUE_TRANSCODER_WORKER_ROUTER_URI.getValue(),
              Utils.getFullPath("logs/transcoder"));
      try {
        logger.info("Starting shm router");
        router = pb.start();
        // Waits one second and treats an already-exited router as a failure. The pinger starts
        // only if the router is alive. Either failure is logged, and codec warm-up below still
        // runs.
        Thread.sleep(1000);
        if (!router.isAlive()) {
          throw new IOException("Process exited");
        }
        startProcessPingerThread();
      } catch (InterruptedException | IOException e) {
        logger.error("Could not start process: " + e.getMessage(), e);
      }
    }
    logger.info("Init Native");
    // Warm up FFmpeg by creating and closing an encoder and a decoder
    EncoderConfig eMobConfig = new EncoderConfig("VP8", new AVRational(1, 90000), 640, 480, false, true);
    // Each config is used only to create one codec, which is closed right away.
    DecoderConfig decConfig = new DecoderConfig("VP8", new AVRational(1, 30), true);
    FFEncoder encoder = FFCodecFactory.createEncoder(eMobConfig);
    FFDecoder d = FFCodecFactory.createDecoder(decConfig);
    encoder.close();
    d.close();
    // Registered after the warm-up; it runs at JVM shutdown.
    Runtime.getRuntime().addShutdownHook(new NativeShutdownHook());

    logger.info("Native initialized");
  }

  /**
   * Warm-up after all listeners are bound. It opens and closes an audio codec pair (AAC to
   * PCM_S16LE at 44100 Hz, stereo to mono, and back), then creates several service singletons. The
   * elapsed milliseconds are logged. main logs any exception as a warning.
   */
  private static void postStart() {
    long start = System.currentTimeMillis();
    FFAudioGenericSettings fromAACtoSpeex = new FFAudioGenericSettings("AAC",
            "PCM_S16LE", 44100, 44100, 2, 1, 0);
    FFAudioGenericSettings fromSpeextoAAC = new FFAudioGenericSettings("PCM_S16LE",
            "AAC", 44100, 44100, 1, 2, 0);
    FFAudioGenericCodec codec = new FFAudioGenericCodec(fromAACtoSpeex, fromSpeextoAAC);
    codec.init();
    codec.close();
    // The result is discarded; the call only forces NumberUtils to load and initialize.
    NumberUtils.byteArrayToHexString(new byte[]{0, 0});
    BasePictureCache.getInstance();
    StatSamplerThread.getInstance();
    FrepService.getInstance();
    RemoteEventLogger.getInstance();
    logger.info("Post start took "+(System.currentTimeMillis()-start));
  }

  private static void startCDN() {
    if (Settings.CDN_ENABLED.getValue()) {
      // Getting the instance starts the CDN service; nothing else is called on it here.
      CdnService.getInstance();
    }
  }

  private static void startCli() {
    if (Settings.CLI_ENABLED.getValue()) {
      // Constructs and initializes the CLI only when enabled; called both in standalone CDN mode
      // and at the end of normal startup.
      new CliInitializer().init();
    }
  }

  /**
   * Reads the PID back by running cat on PID_FILE, removing newlines and parsing. Non-numeric
   * output returns null; IOException from the command propagates. Before createPidFile runs,
   * PID_FILE is null, so the command becomes "cat null".
   */
  public static Integer getProccessId() throws IOException {
    try {
      return Integer.parseInt(CommandExecutor.execute("cat " + PID_FILE).replaceAll("\n", ""));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Does nothing unless initNative started the router. destroy requests termination and returns
   * without waiting for the process to exit.
   */
  public static void stopRouter() {
    if (router != null) {
      router.destroy();
    }
  }


}
