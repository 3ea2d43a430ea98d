/*
 * Checks that a licence file which cannot be verified is refused, and how ActivationResponse.parse
 * treats a JSON error reply and a reply that is not JSON.
 */
package com.norvanix.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvanix.server.commons.api.license.exception.ActivationException;
import com.norvanix.server.license.activation.ActivationResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActivationLicenceTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * A licence file that is well formed and signed is still refused: this build holds no key to
     * verify its signature with.
     */
    @Test
    public void licenceFileThatCanNotBeVerifiedIsRefused() throws Exception {
        File conf = home.newFolder("conf");
        // The file goes under conf/ of a temporary folder, which the AppHome property then points
        // to.
        Files.write(new File(conf, "norvanix.license").toPath(),
                ("{\"licenseNumber\":\"11111111-2222-3333-4444-555555555555\",\"licenseType\":\"Simple\","
                        + "\"hardwareId\":\"AB\",\"signature\":\"c2lnbmF0dXJl\"}\n").getBytes(StandardCharsets.UTF_8));
        // The previous AppHome is saved so the finally block can restore it, or clear it if it was
        // unset, leaving other tests in this JVM unaffected.
        String before = System.getProperty("com.norvanix.fms.AppHome");
        System.setProperty("com.norvanix.fms.AppHome", home.getRoot().getPath());
        try {
            // Reading the current licence number is what loads and checks the file here.
            Activation.getCurrentLicenseNumber();
            fail("an unverified licence was accepted");
        } catch (ActivationException expected) {
            // refused
        } finally {
            if (before == null) {
                System.clearProperty("com.norvanix.fms.AppHome");
            } else {
                System.setProperty("com.norvanix.fms.AppHome", before);
            }
        }
    }

    @Test
    public void serverErrorReplyCarriesItsText() throws Exception {
        // The result text of an ERROR reply is what getError returns.
        ActivationResponse response = ActivationResponse.parse("{\"result\":\"License not found: m\",\"status\":\"ERROR\"}");
        assertEquals("ERROR", response.getStatus());
        assertEquals("License not found: m", response.getError());
    }

    @Test(expected = IOException.class)
    public void replyWithoutStatusIsRejected() throws Exception {
        // An HTML body has no status field, so parse throws IOException.
        ActivationResponse.parse("<html>Bad gateway</html>");
    }
}
