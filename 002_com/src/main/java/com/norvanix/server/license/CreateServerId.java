/*
 * Prints the hardware id generated for this machine with no trailing newline, so a script can
 * capture it exactly; it uses the same generator that activation sends as the hardware id.
 */
package com.norvanix.server.license;

import com.norvanix.server.license.hardwareid.HardwareIdGenerator;
import com.norvanix.server.license.hardwareid.errors.HardwareIdException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main method for printing the generated serverId
 */
public class CreateServerId {

    /** The logger */
    private static Logger log = LoggerFactory.getLogger("norvanix_license.CreateServerId");

    public static void main(String[] args) throws IOException, HardwareIdException {
        log.debug("main");
        // Generate server id
        String hardwareId = HardwareIdGenerator.generate();
        System.out.print(hardwareId);
    }
}
