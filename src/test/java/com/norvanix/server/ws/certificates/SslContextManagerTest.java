package com.norvanix.server.ws.certificates;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.sdk.setting.SettingsLoader;

import org.junit.Test;

/**
 * The wss and https listeners take their server certificate from conf/wss.jks under AppHome.
 */
public class SslContextManagerTest {

    @Test
    public void loadsShippedKeystore() {
        SettingsLoader.init();
        assertNotNull(SslContextManager.getInstance().getServerContext());
        assertTrue(SslContextManager.getInstance().getCertificateInfo().getSubject().contains("CN=localhost"));
    }
}
