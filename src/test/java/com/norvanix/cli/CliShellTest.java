package com.norvanix.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.crsh.shell.Shell;
import org.crsh.shell.ShellFactory;
import org.crsh.shell.ShellProcessContext;
import org.crsh.shell.ShellResponse;
import org.junit.Test;

/**
 * Boots the CLI plugins of version 2 as CliInitializer does and runs a command line through the
 * CRaSH shell in-process (the SSH transport is left out): WCSCommandResolver must resolve the
 * server's "connection" command and its answer must reach the screen.
 */
public class CliShellTest {

    @Test(timeout = 30000)
    public void v2ConnectionCommandRunsInShell() throws Exception {
        CliBootstrap bootstrap = new CliBootstrap(getClass().getClassLoader());
        bootstrap.bootstrap(CliVersion.V2);
        try {
            Shell shell = bootstrap.getContext().getPlugin(ShellFactory.class).create(null);
            StringWriter out = new StringWriter();
            ShellResponse[] response = new ShellResponse[1];
            CountDownLatch ended = new CountDownLatch(1);
            shell.createProcess("connection debug-add -a 127.0.0.1").execute(new Context(new PrintWriter(out)) {
                @Override
                public void end(ShellResponse r) {
                    response[0] = r;
                    ended.countDown();
                }
            });
            assertTrue("command did not end", ended.await(20, TimeUnit.SECONDS));
            assertEquals(response[0].getMessage(), ShellResponse.Ok.class, response[0].getClass());
            assertTrue(out.toString(), out.toString().contains("IP address added"));
        } finally {
            bootstrap.shutdown();
        }
    }

    private abstract static class Context extends FileScreenContext implements ShellProcessContext {
        Context(PrintWriter pw) {
            super(pw);
        }

        public boolean takeAlternateBuffer() { return false; }

        public boolean releaseAlternateBuffer() { return false; }

        public String getProperty(String name) { return null; }

        public String readLine(String prompt, boolean echo) { return null; }
    }
}
