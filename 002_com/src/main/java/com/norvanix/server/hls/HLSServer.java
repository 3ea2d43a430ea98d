/*
 * Starts the HTTP and HTTPS servers for HLS clients. Unless cleanup is disabled it first deletes
 * every subdirectory of the HLS directory except the preloader marker, and if the HLS server is
 * disabled it stops there. Otherwise it makes sure the preloader directory holds a set of
 * transport-stream files for each resolution, copied from classpath resources, then binds separate
 * HTTP and HTTPS bootstraps on every configured address. A failed bind is logged and the remaining
 * addresses are still tried.
 */
package com.norvanix.server.hls;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a HTTP server to provide HTTP Live Streams to clients
 */
public class HLSServer {

    private static Logger logger = LoggerFactory.getLogger("HLSServer");

    private static String preloaderMarker = ".preloader";
    /**
     * Each entry names both a classpath folder under /hls/ and a subdirectory of the preloader
     * directory.
     */
    private static String[] resolutions = {"16x9", "4x3", "2x1"};

    private HLSServer() {
    }

    public static void startServer() {
        if (!Settings.HLS_DISABLE_CLEANUP.getValue()) {
            // Cleanup hls dir
            try {
                String hlsDir = Config.getFullPath(Settings.HLS_DIR.getValue());
                File hlsDirFile = new File(hlsDir);
                // listFiles returns null when the directory is missing or unreadable, in which
                // case nothing is deleted.
                if (hlsDirFile.listFiles() != null) {
                    for (final File file : hlsDirFile.listFiles()) {
                        // Only directories are deleted; plain files at the top level and the entry
                        // named by preloaderMarker are kept.
                        if (!preloaderMarker.equals(file.getName()) && file.isDirectory()) {
                            FileUtils.deleteDirectory(file);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to remove files in directory", e);
            }
        }

        // Do not start http server if hls server is disabled
        if (!Settings.HLS_SERVER_ENABLED.getValue()) {
            return;
        }

        // Init preloader
        createPreloaderDir();
        for (String resolution : resolutions) {
            writePreloader(resolution);
        }

        // Define server bootstrap
        ServerBootstrap httpBootstrap = new ServerBootstrap(Server.createServerSocketFactory(
                ExecutorFactory.createExecutor("HLS-HTTP-BOSS"),
                ExecutorFactory.createExecutor("HLS-HTTP")));
        // The boolean passed to HttpPipelineFactory is false for the plain HTTP bootstrap and true
        // for the HTTPS one below.
        httpBootstrap.setPipelineFactory(new HttpPipelineFactory(false));
        // Bind to all configured addresses
        for (InetAddress binding : Settings.HLS_ADDRESS.getValue()) {
            InetSocketAddress address = new InetSocketAddress(binding, Settings.HLS_HTTP_PORT.getValue());
            try {
                httpBootstrap.bind(address);
                logger.info("Listening HLS on address " + address.getAddress() + " HTTP port " + address.getPort());
            } catch (ChannelException e) {
                logger.error("Error while init HLS with HTTP! " + e.getMessage());
            }
        }

        ServerBootstrap httpsBootstrap = new ServerBootstrap(Server.createServerSocketFactory(
                ExecutorFactory.createExecutor("HLS-HTTPS-BOSS"),
                ExecutorFactory.createExecutor("HLS-HTTPS")));
        httpsBootstrap.setPipelineFactory(new HttpPipelineFactory(true));
        // Bind to all configured addresses
        for (InetAddress binding : Settings.HLS_ADDRESS.getValue()) {
            InetSocketAddress address = new InetSocketAddress(binding, Settings.HLS_HTTPS_PORT.getValue());
            try {
                httpsBootstrap.bind(address);
                logger.info("Listening HLS on address " + address.getAddress() + " HTTPS port " + address.getPort());
            } catch (ChannelException e) {
                logger.error("Error while init HLS with HTTPS! " + e.getMessage());
            }
        }
    }

    /**
     * Make all required directories for preloader
     */
    private static void createPreloaderDir() {
        String preloaderFolder = Config.getFullPath(Settings.HLS_PRELOADER_DIR.getValue());
        // If preloader dir does not exist - create it
        File rootFolder = new File(preloaderFolder);
        if (!rootFolder.exists()) {
            rootFolder.mkdirs();
        }
    }

    /**
     * Copies preloader files to directory if no files exist
     */
    private static void writePreloader(String resolution) {
        String preloaderFolder = Config.getFullPath(Settings.HLS_PRELOADER_DIR.getValue() + "/" + resolution);
        File folder = new File(preloaderFolder);
        // If preloader files does not exist or exists but empty - write it
        if (!folder.exists() || folder.isDirectory() && folder.listFiles().length == 0) {
            logger.info("Make HLS preloader directory " + preloaderFolder);
            // Create and fill preloader files
            folder.mkdirs();
            // The loop covers index0.ts to index19.ts, twenty files per resolution.
            for (int i = 0; i <= 19; i++) {
                String name = "index" + i + ".ts";
                // Read TS from resources
                InputStream is = Server.class.getResourceAsStream("/hls/" + resolution + "/" + name);
                File f = new File(preloaderFolder + "/" + name);
                // Write TS file
                try (OutputStream outputStream = new FileOutputStream(f)) {
                    // A failed copy is logged and the loop moves on to the next file.
                    IOUtils.copy(is, outputStream);
                } catch (Exception e) {
                    logger.error("Failed to create HLS preloader", e);
                }
            }
        }
    }
}
