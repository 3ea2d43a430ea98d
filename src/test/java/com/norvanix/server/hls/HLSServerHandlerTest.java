package com.norvanix.server.hls;

import static org.junit.Assert.assertEquals;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler;
import com.norvanix.server.Server;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.junit.Test;

/**
 * Binds the HLS pipeline on loopback as HLSServer does and asks for the playlist of a stream that
 * nobody publishes: HLSStreamManager creates its provider, the provider finds no stream, closes,
 * and the waiting request is answered with 404.
 */
public class HLSServerHandlerTest {

    /** The provider's engine client loads this callback class by name; naming it here compiles it. */
    static final Class<?> CALLBACK = WCS4CallbackHandler.class;

    @Test(timeout = 30000)
    public void playlistOfUnpublishedStreamIsNotFound() throws Exception {
        ServerBootstrap bootstrap = new ServerBootstrap(Server.createServerSocketFactory(
                ExecutorFactory.createExecutor("HLS-TEST-BOSS"), ExecutorFactory.createExecutor("HLS-TEST")));
        bootstrap.setPipelineFactory(new HttpPipelineFactory(false));
        Channel listener = bootstrap.bind(new InetSocketAddress("127.0.0.1", 0));
        try {
            int port = ((InetSocketAddress) listener.getLocalAddress()).getPort();
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/nostream/playlist.m3u8").openConnection();
            c.setReadTimeout(20000);
            assertEquals(404, c.getResponseCode());
            assertEquals(false, HLSStreamManager.getInstance().hasProvider("nostream"));
        } finally {
            listener.close().awaitUninterruptibly();
        }
    }
}
