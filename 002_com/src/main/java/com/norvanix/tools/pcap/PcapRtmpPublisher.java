/*
 * Publishes RTMP messages to a server over a Netty client connection, reusing the RtmpConnection
 * base with a mock media client. connect moves the state from NEW or NEED_AUTH to CONNECTING under
 * stateLock, reserves a local port, builds the bootstrap and opens the socket, then marks the
 * connection CONNECTED; the connected hook later sets PUBLISHING. playAudio and playVideo stamp
 * the current stream id onto each message and write it to the shared channel, so they depend on a
 * successful connect. disconnect sends the stop sequence, closes the channel and returns the port.
 */
package com.norvanix.tools.pcap;

import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.port.RtmpPortManagerHolder;
import com.norvanix.server.remote.rtmp.PublisherRole;
import com.norvanix.server.remote.rtmp.PublisherState;
import com.norvanix.server.remote.rtmp.RtmpConnection;
import com.norvanix.server.remote.rtmp.RtmpPipelineFactory;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.message.RtmpMessageFactory;
import com.norvanix.server.rtmp.rtmp.RtmpDecoder;
import com.google.common.base.Strings;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

public class PcapRtmpPublisher extends RtmpConnection {
    /**
     * Changed under stateLock in connect, disconnect and connected, so concurrent callers see one
     * transition at a time.
     */
    private PublisherState state = PublisherState.NEW;
    private ClientBootstrap bootstrap;
    private Channel channel = null;
    private final InetSocketAddress dstHost;

    /**
     * Starts at 1 and can be replaced through setStreamId; it is written into every outgoing media
     * header and into the deleteStream stop message.
     */
    private int streamId = 1;
    /**
     * Reserved from the shared port manager in connect, bound as the bootstrap's local address and
     * released in disconnect.
     */
    private int localPort;
    private final Object stateLock = new Object();
    private final String streamName;
    private Logger logger;
    private RtmpDecoder decoder;

    public Channel getChannel() {
        return channel;
    }

    PcapRtmpPublisher(URI uri, String streamName, FFOutputWriterListener listener, Logger logger) {
        super(new MockMediaClient("pcap_publisher"), uri, streamName, listener, PublisherRole.PUBLISHER);
        if (Strings.isNullOrEmpty(streamName)) {
            logger.error("Stream name is empty!");
            System.exit(0);
        }
        int port = uri.getPort() != -1 ? uri.getPort() : 1935;
        dstHost = new InetSocketAddress(uri.getHost(), port);
        this.streamName = streamName;
        this.logger = logger;
    }

    @Override
    public void connect() {
        synchronized (stateLock) {
            // Any other state, such as CONNECTING or PUBLISHING, turns a repeated connect into a
            // call that only logs and returns.
            if (!state.equals(PublisherState.NEW) && !state.equals(PublisherState.NEED_AUTH)) {
                logger.error("Can't connect with state " + state);
                return;
            } else {
                try {
                    // The port is reserved before the bootstrap is built because createBootstrap
                    // reads localPort for the localAddress option; if allocation fails the state
                    // is left unchanged.
                    localPort = RtmpPortManagerHolder.getPortManager().allocate();
                } catch (PortAllocationException e) {
                    logger.error(e.getMessage());
                    return;
                }
                setState(PublisherState.CONNECTING);
            }
        }
        createBootstrap(Executors.newCachedThreadPool());
        // The connect runs on its own named thread but is joined at once, so connect returns only
        // after the attempt has succeeded or failed.
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("PcapRtmpPublisher-connect");
                try {
                    ChannelFuture future = bootstrap.connect(dstHost);

                    future.awaitUninterruptibly();
                    if (!future.isSuccess()) {
                        logger.error("error creating client connection: " + future.getCause().getMessage());
                        close("Can't create connection");
                        System.exit(0);
                    } else {
                        logger.info("Rtmp client connected to " + dstHost, 1);
                        channel = future.getChannel();
                        // The decoder is taken from the pipeline only when the handler named
                        // decoder is an RtmpDecoder; otherwise the field keeps its earlier value.
                        if (channel.getPipeline().get("decoder") instanceof RtmpDecoder) {
                            decoder = (RtmpDecoder) channel.getPipeline().get("decoder");
                        }
                        setState(PublisherState.CONNECTED);
                    }
                } catch (Exception e) {
                    logger.error("error creating client connection: " + e.getMessage());
                    close("Error creating connection");
                }
            }
        });
        connectThread.start();
        try {
            connectThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disconnect() {
        synchronized (stateLock) {
            // Checking and setting STOPPED under the lock makes a second disconnect return at
            // once, so the stop messages are sent and the port released a single time.
            if (state.equals(PublisherState.STOPPED)) {
                return;
            } else {
                state = PublisherState.STOPPED;
            }
        }
        // The stop messages are queued on the channel before it is closed, so they go out ahead of
        // the close.
        if (channel != null && channel.isConnected()) {
            for (RtmpMessage m : getStopMessages()) {
                channel.write(m);
            }
        }
        Thread connectThread = new Thread(() -> {
            Thread.currentThread().setName("PcapRtmpPublisher-connect");
            if (channel != null) {
                channel.close();
            }
            if (bootstrap != null) {
                // Releasing the factory's external resources also stops the executor that
                // createBootstrap handed to the channel factory.
                bootstrap.getFactory().releaseExternalResources();
            }
            RtmpPortManagerHolder.getPortManager().release(localPort);
            logger.info("Disconnect", 1);
        });
        connectThread.start();
        try {
            connectThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected RtmpMessage[] getStopMessages() {
        return new RtmpMessage[]{RtmpMessageFactory.unpublish(streamName),
                RtmpMessageFactory.deleteStream(streamId), RtmpMessageFactory.closeConnection()};
    }

    @Override
    protected void connected() {
        synchronized (stateLock) {
            state = PublisherState.PUBLISHING;
        }
    }

    /**
     * Changes the header's stream id on the given message object; any exception from the write,
     * including one from a channel that was never set, is logged and the message is dropped.
     */
    void playAudio(RtmpMessage message) {
        try {
            message.getHeader().setStreamId(streamId);
            channel.write(message);
        } catch (Exception e) {
            logger.error("Failed play audio, " + e.getMessage());
        }
    }

    public RtmpDecoder getDecoder() {
        return decoder;
    }

    public void setDecoder(RtmpDecoder decoder) {
        this.decoder = decoder;
    }

    void playVideo(RtmpMessage message) {
        try {
            message.getHeader().setStreamId(streamId);
            channel.write(message);
        } catch (Exception e) {
            logger.error("Failed play video, " + e.getMessage());
        }
    }

    @Override
    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    private void createBootstrap(Executor executor) {
        // The bootstrap is built once; a later connect reuses it with the options set the first
        // time.
        if (bootstrap == null) {
            // One executor serves as both the boss and the worker pool.
            NioClientSocketChannelFactory factory = new NioClientSocketChannelFactory(executor, executor);
            ClientBootstrap bootstrap = new ClientBootstrap(factory);
            bootstrap.setPipelineFactory(new RtmpPipelineFactory(this));
            bootstrap.setOption("localAddress", new InetSocketAddress("0.0.0.0", localPort));
            bootstrap.setOption("tcpNoDelay", true);
            bootstrap.setOption("keepAlive", true);
            this.bootstrap = bootstrap;
        }
    }
}
