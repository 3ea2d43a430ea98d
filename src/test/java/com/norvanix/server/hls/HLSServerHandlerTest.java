package com.norvanix.server.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Binds the HLS pipeline on loopback as HLSServer does and sends it HTTP GETs.
 */
public class HLSServerHandlerTest {

    /** The provider's engine client loads this callback class by name; naming it here compiles it. */
    static final Class<?> CALLBACK = WCS4CallbackHandler.class;

    /**
     * One listener serves every test in the class, on a port the OS picks.
     */
    private static Channel listener;
    private static int port;

    @BeforeClass
    public static void bind() {
        ServerBootstrap bootstrap = new ServerBootstrap(Server.createServerSocketFactory(
                ExecutorFactory.createExecutor("HLS-TEST-BOSS"), ExecutorFactory.createExecutor("HLS-TEST")));
        bootstrap.setPipelineFactory(new HttpPipelineFactory(false));
        // Port 0 asks the OS for a free port, which is read back on the next line.
        listener = bootstrap.bind(new InetSocketAddress("127.0.0.1", 0));
        port = ((InetSocketAddress) listener.getLocalAddress()).getPort();
    }

    @AfterClass
    public static void unbind() {
        // Waits for the close to finish so the listener is gone before the next test class runs.
        listener.close().awaitUninterruptibly();
    }

    private static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // A 20-second read timeout under the 30-second test timeouts makes a hung request fail
        // with an exception of its own.
        c.setReadTimeout(20000);
        return c;
    }

    /**
     * The playlist of a stream nobody publishes: HLSStreamManager creates its provider, the
     * provider finds no stream, closes, and the waiting request is answered with 404.
     */
    @Test(timeout = 30000)
    public void playlistOfUnpublishedStreamIsNotFound() throws Exception {
        assertEquals(404, get("/nostream/playlist.m3u8").getResponseCode());
        // The closed provider leaves the manager right after it has answered.
        for (int i = 0; i < 50 && HLSStreamManager.getInstance().hasProvider("nostream"); i++) {
            Thread.sleep(100);
        }
        assertEquals(false, HLSStreamManager.getInstance().hasProvider("nostream"));
    }

    /**
     * A segment is served from the stream's folder in the HLS directory; a name that climbs out of
     * that directory is refused even when the file exists.
     */
    @Test(timeout = 30000)
    public void segmentIsServedFromHlsDirectoryOnly() throws Exception {
        // Resolved through Config.getFullPath, as the handler resolves HLS_DIR, so both look at
        // the same folder.
        File streamDir = new File(Config.getFullPath(Settings.HLS_DIR.getValue() + "/segtest"));
        // A real file outside the HLS directory, so a refusal below cannot come from a missing
        // file.
        File outside = new File(Config.getFullPath("segtest-outside.ts"));
        byte[] segment = {0x47, 0x40, 0x00, 0x10, 1, 2, 3};
        try {
            streamDir.mkdirs();
            Files.write(new File(streamDir, "seg0.ts").toPath(), segment);
            Files.write(outside.toPath(), segment);

            HttpURLConnection ok = get("/segtest/seg0.ts");
            assertEquals(200, ok.getResponseCode());
            assertEquals("video/MP2T", ok.getHeaderField("Content-Type"));
            try (InputStream in = ok.getInputStream()) {
                assertArrayEquals(segment, IOUtils.toByteArray(in));
            }

            // The slashes are percent-encoded so the client sends the path as is; 404 means the
            // climb out was refused.
            assertEquals(404, get("/segtest/..%2F..%2Fsegtest-outside.ts").getResponseCode());
        } finally {
            // Removed even when an assertion fails, so a rerun starts without the files.
            FileUtils.deleteQuietly(streamDir);
            FileUtils.deleteQuietly(outside);
        }
    }

    /** With segments kept in memory, a segment of a stream nobody publishes is answered with 404. */
    @Test(timeout = 30000)
    public void inMemorySegmentOfUnknownStreamIsNotFound() throws Exception {
        // The setting is global; it is set back to null in finally so the other tests do not run
        // with it on.
        Settings.HLS_STORE_SEGMENT_IN_MEMORY.setValue(true);
        try {
            assertEquals(404, get("/nostream2/seg0.ts").getResponseCode());
        } finally {
            Settings.HLS_STORE_SEGMENT_IN_MEMORY.setValue(null);
        }
    }
}
