/*
 * TestNG test that reads a NOTIFY body from a file under the working directory, runs
 * RegistrationParser over it and prints the resulting registrations.
 */
package com.norvanix.sip.registration.test;

import com.norvanix.sip.registration.Registration;
import com.norvanix.sip.registration.RegistrationParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.testng.annotations.Test;

public class RegistrationParserTest {

	@Test
	public void testParseNotifyMessage() throws Exception {
            String fileName = new File("").getAbsolutePath() + "\\server\\flashphoner\\src\\com\\flashphoner\\sip\\subscribe\\test\\NOTIFY_MESSAGE";
            FileInputStream fileInputStream = new FileInputStream(fileName);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Copies the file byte by byte until read returns -1, then decodes it as UTF-8.
            while (true) {
                    int read = fileInputStream.read();
                    if (read == -1) {
                            break;
                    }
                    byteArrayOutputStream.write(read);
            }
            byte[] fileBytes = byteArrayOutputStream.toByteArray();

            String notifyMessage = new String(fileBytes, "UTF-8");
            
            RegistrationParser parser = new RegistrationParser();
            List<Registration> parsedRegistrations = parser.parseRegistrations(notifyMessage);
            
            // Nothing is asserted, so the test fails only when opening, reading or parsing throws.
            System.out.println(parsedRegistrations);
	}

}
