package com.norvanix.sdk.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;

/**
 * conf/norvanix.properties (under AppHome) is read into the registered settings by their
 * lower-case names; a reset brings back the defaults.
 */
public class SettingsLoaderTest {

    @After
    public void reset() {
        Settings.resetSettings();
    }

    @Test
    public void loadsConfFileIntoSettings() {
        assertTrue(SettingsLoader.reloadSettings(true));
        assertEquals("127.0.0.1", Settings.IP.getValue());
        assertEquals(Integer.valueOf(8080), Settings.WS_PORT.getValue());
        InetAddress[] addresses = Settings.WS_ADDRESS.getValue();
        assertTrue(addresses[0].isLoopbackAddress());
        assertSame(Settings.WS_PORT, Settings.getSetting("ws_port"));
    }

    @Test
    public void staticChangeWaitsForRestartAndResetRestoresDefault() {
        Setting<Integer> port = Settings.HTTP_PORT;
        assertTrue(port.setValue("9000", true));
        assertTrue(port.setValue("9001", false));
        assertEquals(Integer.valueOf(9000), port.getValue());
        Settings.resetSettings();
        assertEquals(port.getDefaultValue(), port.getValue());
    }
}
