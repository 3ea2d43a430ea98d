/*
 * Starts the server through its main method with no arguments once before the tests; the empty
 * test passes when that startup throws nothing.
 */
package com.norvanix.server.startup.test;

import com.norvanix.server.Server;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerStartupTest {
    
    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[]{});
    }

    @Test
    public void serverStartsWithoutError() {}

}
