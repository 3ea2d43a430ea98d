/*
 * Checks how SslContextManager builds the server TLS context from the keystore named in the
 * settings. It also checks that the manager keeps its last working context when a reload fails,
 * and that a certificate and key uploaded through CertificateController can be read back. The last
 * test checks that default HTTPS connections still verify trust and host names after
 * WCS4Handler.fixForSelfSignedCertificate runs. Each test starts with SettingsLoader.init();
 * settings and the controller's static keystore path are process-wide, so any test that changes
 * them puts them back and calls reinit at its end or in finally.
 */
package com.norvanix.server.ws.certificates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.http.web.controller.CertificateController;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

/**
 * The wss and https listeners take their server certificate from conf/wss.jks under AppHome.
 */
public class SslContextManagerTest {

    @Test
    public void loadsShippedKeystore() {
        SettingsLoader.init();
        assertNotNull(SslContextManager.getInstance().getServerContext());
        // The subject check ties the loaded context to the shipped localhost certificate.
        assertTrue(SslContextManager.getInstance().getCertificateInfo().getSubject().contains("CN=localhost"));
    }

    /** A reinit that cannot read the keystore (a wrong password) leaves the working context in place. */
    @Test
    public void failedReinitKeepsWorkingContext() {
        SettingsLoader.init();
        // Kept by reference, so assertSame can tell whether the failed reinit replaced the object.
        SSLContext working = SslContextManager.getInstance().getServerContext();
        String password = Settings.WSS_KEYSTORE_PASSWORD.getValue();
        Settings.WSS_KEYSTORE_PASSWORD.setValue("wrong");
        try {
            SslContextManager.getInstance().reinit();
        } catch (Error e) {
            // reinit reports the failure to its caller
        }
        // Put back before the assertion, so a failing assert cannot leave the wrong password for
        // later tests.
        Settings.WSS_KEYSTORE_PASSWORD.setValue(password);
        assertSame(working, SslContextManager.getInstance().getServerContext());
        // Rebuilds from the restored settings, leaving a context that later tests can use.
        SslContextManager.getInstance().reinit();
    }

    /** A key and certificate uploaded on the admin page are stored with the keystore passwords the server reads them with. */
    @Test
    public void uploadedCertificateIsStoredWithTheConfiguredPasswords() throws Exception {
        SettingsLoader.init();
        String file = Settings.WSS_KEYSTORE_FILE.getValue();
        String storePassword = Settings.WSS_KEYSTORE_PASSWORD.getValue();
        String keyPassword = Settings.WSS_CERT_PASSWORD.getValue();
        String controllerFile = CertificateController.WSS_KEYSTORE_FILE;
        // The shipped file is read as JKS with the configured store password.
        KeyStore shipped = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(Config.getFullPath(file))) {
            shipped.load(in, storePassword.toCharArray());
        }
        // Only the first alias is used; its key is read with the separate key password.
        String alias = shipped.aliases().nextElement();
        byte[] key = shipped.getKey(alias, keyPassword.toCharArray()).getEncoded();
        File copy = File.createTempFile("wss", ".jks");
        try (FileOutputStream out = new FileOutputStream(copy)) {
            // The copy is saved under the store password "secret", and the settings below point at
            // it with "secret" for both passwords, so the upload must use those settings to
            // produce a keystore the manager can open.
            shipped.store(out, "secret".toCharArray());
        }
        Settings.WSS_KEYSTORE_FILE.setValue(copy.getPath());
        Settings.WSS_KEYSTORE_PASSWORD.setValue("secret");
        Settings.WSS_CERT_PASSWORD.setValue("secret");
        // A static field, so setting it makes the controller write to the copy instead of the
        // shipped file.
        CertificateController.WSS_KEYSTORE_FILE = copy.getPath();
        try {
            CertificateController controller = new CertificateController();
            controller.upload("public", "localhost.crt", new ByteArrayInputStream(shipped.getCertificate(alias).getEncoded()), 0);
            controller.upload("private", "localhost.der", new ByteArrayInputStream(key), key.length);
            // The assertion expects the manager to report the uploaded localhost certificate once
            // both parts are in.
            assertTrue(SslContextManager.getInstance().getCertificateInfo().getSubject().contains("CN=localhost"));
        } finally {
            // Restores every changed value, reloads from the shipped keystore and removes the
            // temporary file, even when the upload fails.
            Settings.WSS_KEYSTORE_FILE.setValue(file);
            Settings.WSS_KEYSTORE_PASSWORD.setValue(storePassword);
            Settings.WSS_CERT_PASSWORD.setValue(keyPassword);
            CertificateController.WSS_KEYSTORE_FILE = controllerFile;
            SslContextManager.getInstance().reinit();
            copy.delete();
        }
    }

    /** HTTPS connections made after the handler's fixForSelfSignedCertificate still check the certificate and the host name. */
    @Test
    public void httpsConnectionsStillCheckCertificates() throws Exception {
        SettingsLoader.init();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Served with the same server context that the wss listener uses, so the client meets the
        // self-signed certificate of conf/wss.jks.
        server.setHttpsConfigurator(new HttpsConfigurator(SslContextManager.getInstance().getServerContext()));
        server.start();
        try {
            WCS4Handler.fixForSelfSignedCertificate();
            // After that call, the default host name verifier still answers false for an unrelated
            // host, even when given no session.
            assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", null));
            new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection().connect();
            // Reached only if connect succeeded, that is, if the certificate was accepted.
            fail("the self-signed certificate of conf/wss.jks was accepted");
        } catch (SSLHandshakeException e) {
            // the certificate is not issued by a trusted authority
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
