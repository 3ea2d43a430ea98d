package com.norvanix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandExecutor {
    public  static Logger logger = LoggerFactory.getLogger("_com.norvanix.server.manager.watchdog.ProcessExecutor");

    // Runs the command through bash and returns its standard output
    public static String execute(String command) throws IOException {
        logger.debug(String.format("%-9s %-20s - %s","exec","","command: "+command));
        List<String> comms = Arrays.asList(new String[] {"/bin/bash", "-c", command});
        ProcessBuilder pb1 = new ProcessBuilder();
        pb1.command(comms);
        pb1.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process p1 = pb1.start();
        // Reads until the child closes its standard output, decoding with the platform charset.
        // Standard error goes to this process's standard error, and the exit code is not checked.
        String s = IOUtils.toString(p1.getInputStream());
        logger.debug(String.format("%-9s %-20s - %s", "exec","","result: "+s));
        return s;
    }

    private static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int length;
        // Bytes are collected first and decoded as UTF-8 only at the end, so multi-byte characters
        // are never split between reads.
        while ((length = stream.read()) != -1) {
            result.write(length);
        }
        String s = result.toString("UTF-8");
        logger.info("Result - "+s);
        return s;
    }

}
