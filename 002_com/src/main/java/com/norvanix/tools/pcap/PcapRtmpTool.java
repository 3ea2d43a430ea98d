/*
 * Command-line entry point that replays captured RTMP traffic to a server. main loads a config
 * named by the first argument, connects a PcapRtmpPublisher, and links a parsing thread and a
 * publishing thread through one shared ChannelHandlerContextImpl, which the parser fills and the
 * publisher drains. Shutdown is ordered so the publisher finishes sending queued packets before
 * the connection is closed.
 */
package com.norvanix.tools.pcap;

import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.tools.pcap.config.PcapConfigLoader;
import com.norvanix.tools.pcap.config.PcapConfig;
import com.norvanix.server.rtmp.rtmp.RtmpDecoder;
import com.google.common.base.Strings;

import java.net.URI;

public class PcapRtmpTool {
    private static volatile Logger logger = new Logger();

    public static void main(String[] args) throws Exception {
        Thread.currentThread().setName("PcapRtmpTool");
        // The config path is MEDIA_DIR joined with args[0]; with no argument this line throws
        // before any connection is made.
        PcapConfig config = PcapConfigLoader.load(Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/" + args[0]));
        logger.setVerbose(config.getVerbose());
        logger.setDebug(config.getDebug());

        PcapRtmpPublisher publisher = connectToServer(config.getUri());
        RtmpDecoder decoder = new RtmpDecoder();
        ChannelHandlerContextImpl ctx = new ChannelHandlerContextImpl(publisher.getChannel(), logger);
        PublishThread publishThread = new PublishThread(ctx, publisher, logger);
        ParsingThread parsingThread = new ParsingThread(ctx, decoder,  logger, config);
        try {
            parsingThread.start();
            publishThread.start();
            // parsingThread will stop automatically, but the publishThread stops by call stopPublishing without closing connection
            parsingThread.join();
            publishThread.stopPublishing();
            publishThread.join();
            logger.info("Stopped stream", 1);
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            //close all resources
            if (publisher != null) {
                // Runs even after an exception, so the stop messages are sent and the local port
                // is released.
                publisher.disconnect();
            }
            logger.info("End", 1);
        }
        System.exit(0);
    }

    private static PcapRtmpPublisher connectToServer(String uriString) throws Exception {
        logger.info("Connecting to server...", 1);
        if (Strings.isNullOrEmpty(uriString)) {
            logger.error("[ERROR] - uriString is empty!");
            System.exit(0);
        }
        URI uri = new URI(uriString.substring(0, uriString.lastIndexOf("/")));
        String streamNameFromUrl = uriString.substring(uriString.lastIndexOf("/") + 1, uriString.length());
        logger.debug("streamName=" + streamNameFromUrl);
        // Both listener callbacks are empty, so writer init and write failures are ignored.
        PcapRtmpPublisher rtmpPublisher = new PcapRtmpPublisher(uri, streamNameFromUrl, new FFOutputWriterListener() {
            @Override
            public void initFailed(FFInitException e) {
            }

            @Override
            public void writeFailed(WriteException e) {
            }
        }, logger);
        rtmpPublisher.connect();
        // connect has already returned once the socket attempt finished; this adds a fixed
        // five-second pause before the channel is handed to the threads.
        Thread.sleep(5000);
        return rtmpPublisher;
    }



}
