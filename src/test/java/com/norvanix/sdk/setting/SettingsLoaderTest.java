package com.norvanix.sdk.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

/**
 * conf/norvanix.properties (under AppHome) is read into the registered settings by their
 * lower-case names; a reload keeps the running values and applies only dynamic changes.
 */
public class SettingsLoaderTest {

    @After
    public void reset() {
        Settings.resetSettings();
    }

    @Test
    public void loadsConfFileIntoSettings() {
        // With true, every value of the file is applied, static ones included.
        assertTrue(SettingsLoader.reloadSettings(true));
        assertEquals("127.0.0.1", Settings.IP.getValue());
        assertEquals(Integer.valueOf(8080), Settings.WS_PORT.getValue());
        InetAddress[] addresses = Settings.WS_ADDRESS.getValue();
        assertTrue(addresses[0].isLoopbackAddress());
        // The lookup is by lower-case name and gives back the registered instance itself.
        assertSame(Settings.WS_PORT, Settings.getSetting("ws_port"));
    }

    /**
     * A reload keeps the running values: a static change in the file waits for a restart, a dynamic one
     * is applied, and a setting removed from the file goes back to its default (pending if static).
     */
    @Test
    public void reloadKeepsRunningValuesAndAppliesOnlyDynamicChanges() throws Exception {
        File home = Files.createTempDirectory("settings").toFile();
        Path conf = new File(home, "conf").toPath();
        Files.createDirectories(conf);
        // SettingsLoader reads conf/norvanix.properties under this directory. The property is
        // cleared in the finally block so other tests do not see this home.
        System.setProperty("com.norvanix.fms.AppHome", home.getPath());
        try {
            // The first file: rtp_bundle and a keep-alive interval of 20000 are set here and are
            // removed in the second file below.
            Files.writeString(conf.resolve("norvanix.properties"), "ip=127.0.0.1\nip_local=127.0.0.1\nhttp_port=9000\ndtmf=info\nrtp_bundle=true\n"
                    + "hide_all=true\nstreaming_sessions_keep_alive_interval=20000\n");
            assertTrue(SettingsLoader.reloadSettings(true));
            // Against the first file, dtmf (static) and hide_all (dynamic) change, rtp_bundle and
            // the keep-alive interval are gone, and http_port stays the same.
            Files.writeString(conf.resolve("norvanix.properties"), "ip=127.0.0.1\nip_local=127.0.0.1\nhttp_port=9000\ndtmf=inband\nhide_all=false\n");
            Settings.resetSettings();
            assertTrue(SettingsLoader.reloadSettings(false));
        } finally {
            System.clearProperty("com.norvanix.fms.AppHome");
        }
        // Checked after the property is cleared, because the values were taken during the reload.
        assertEquals(Integer.valueOf(9000), Settings.HTTP_PORT.getValue());
        assertNull(Settings.HTTP_PORT.getNewValue());
        assertEquals("info", Settings.DTMF.getValue());
        assertEquals("inband", Settings.DTMF.getNewValue());
        assertEquals(true, Settings.RTP_BUNDLE.getValue());
        // rtp_bundle is no longer in the file, so its default of false waits as the new value.
        assertEquals(false, Settings.RTP_BUNDLE.getNewValue());
        assertEquals(false, Settings.HIDE_ALL.getValue());
        // Removed from the file, the keep-alive interval goes back to 30000 at once, as a dynamic
        // setting does.
        assertEquals(Integer.valueOf(30000), Settings.STREAMING_SESSIONS_KEEP_ALIVE_INTERVAL.getValue());
    }
}
