/*
 * Starts the server once through Server.main before this class's tests; the empty test passes
 * whenever that startup returns.
 */
package com.norvanix.server.tests;

import com.norvanix.server.Server;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerStartTest {

    @Test
    public void testServerStarts() {

    }

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[]{});
    }
}
