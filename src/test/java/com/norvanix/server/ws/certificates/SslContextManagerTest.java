package com.norvanix.server.ws.certificates;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;

import javax.net.ssl.SSLContext;

import org.junit.Test;

/**
 * The wss and https listeners take their server certificate from conf/wss.jks under AppHome.
 */
public class SslContextManagerTest {

    @Test
    public void loadsShippedKeystore() {
        // Loads the settings, including the keystore password the context is built with.
        SettingsLoader.init();
        assertNotNull(SslContextManager.getInstance().getServerContext());
        assertTrue(SslContextManager.getInstance().getCertificateInfo().getSubject().contains("CN=localhost"));
    }

    /** A reinit that cannot read the keystore (a wrong password) leaves the working context in place. */
    @Test
    public void failedReinitKeepsWorkingContext() {
        SettingsLoader.init();
        SSLContext working = SslContextManager.getInstance().getServerContext();
        String password = Settings.WSS_KEYSTORE_PASSWORD.getValue();
        Settings.WSS_KEYSTORE_PASSWORD.setValue("wrong");
        try {
            // Catching Error lets the test reach the check whether or not reinit throws.
            SslContextManager.getInstance().reinit();
        } catch (Error e) {
            // reinit reports the failure to its caller
        }
        // The password is restored before the assertion, so a failing check does not leave the
        // wrong one set.
        Settings.WSS_KEYSTORE_PASSWORD.setValue(password);
        assertSame(working, SslContextManager.getInstance().getServerContext());
        // Rebuilds from the real password so later tests find a working context.
        SslContextManager.getInstance().reinit();
    }
}
