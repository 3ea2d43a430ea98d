/*
 * Boots the CLI plugins in-process through CliBootstrap and drives command lines through the CRaSH
 * shell, capturing what the commands write to the screen. Each shell test hands
 * createProcess(...).execute a Context whose end callback counts down a latch. It then waits on
 * the latch with a limit, since the command may finish on another thread. Bootstraps are shut down
 * in finally blocks. The last test instead starts the full CliInitializer and logs in over SSH
 * with the Apache SSHD client.
 */
package com.norvanix.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.ClientSession;
import org.apache.sshd.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.crsh.shell.Shell;
import org.crsh.shell.ShellFactory;
import org.crsh.shell.ShellProcessContext;
import org.crsh.shell.ShellResponse;
import org.junit.Test;

import com.norvanix.sdk.setting.Settings;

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
            // The shell is created with a null argument to the factory; its commands are the ones
            // of the version just booted.
            Shell shell = bootstrap.getContext().getPlugin(ShellFactory.class).create(null);
            StringWriter out = new StringWriter();
            // A one-element array lets the anonymous Context store the response, since a captured
            // local must be effectively final.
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
            // The response's message is used as the failure text, so an error from the shell shows
            // what went wrong.
            assertEquals(response[0].getMessage(), ShellResponse.Ok.class, response[0].getClass());
            assertTrue(out.toString(), out.toString().contains("IP address added"));
        } finally {
            bootstrap.shutdown();
        }
    }

    /** A command's screen output piped through "grep" reaches the grep and its matching line the screen. */
    @Test(timeout = 30000)
    public void outputPipedThroughGrepKeepsMatchingLine() throws Exception {
        CliBootstrap bootstrap = new CliBootstrap(getClass().getClassLoader());
        bootstrap.bootstrap(CliVersion.V2);
        try {
            Shell shell = bootstrap.getContext().getPlugin(ShellFactory.class).create(null);
            StringWriter out = new StringWriter();
            CountDownLatch ended = new CountDownLatch(1);
            // The pipe passes the command's screen output to grep, so only lines containing
            // "added" can reach the writer; finding the full confirmation there shows the line
            // went through the pipe intact.
            shell.createProcess("connection debug-add -a 127.0.0.1 | grep added").execute(new Context(new PrintWriter(out)) {
                @Override
                public void end(ShellResponse r) {
                    ended.countDown();
                }
            });
            assertTrue("command did not end", ended.await(20, TimeUnit.SECONDS));
            assertTrue(out.toString(), out.toString().contains("IP address added"));
        } finally {
            bootstrap.shutdown();
        }
    }

    /** "add authorized_key" keeps the keys already in the authorized keys file. */
    @Test(timeout = 30000)
    public void addedAuthorizedKeyKeepsTheOthers() throws Exception {
        // The temporary files start with one key each, each line ending in a newline, so the
        // expected result after adding is exactly both lines in order.
        File keys = File.createTempFile("authorized_keys", "");
        File added = File.createTempFile("key", ".pub");
        Files.write(keys.toPath(), "ssh-rsa AAAA1 first\n".getBytes());
        Files.write(added.toPath(), "ssh-rsa AAAA2 second\n".getBytes());
        // The setting must point at the temporary file before bootstrap, so the command writes to
        // it and not to a configured keys file.
        Settings.CLI_AUTH_KEYS.setValue(keys.getPath());
        CliBootstrap bootstrap = new CliBootstrap(getClass().getClassLoader());
        // This command is booted with the version 1 plugins, unlike the two tests above.
        bootstrap.bootstrap(CliVersion.V1);
        try {
            Shell shell = bootstrap.getContext().getPlugin(ShellFactory.class).create(null);
            CountDownLatch ended = new CountDownLatch(1);
            shell.createProcess("add authorized_key -f " + added.getPath()).execute(new Context(new PrintWriter(new StringWriter())) {
                @Override
                public void end(ShellResponse r) {
                    ended.countDown();
                }
            });
            assertTrue("command did not end", ended.await(20, TimeUnit.SECONDS));
            // The original key must stay first and the added one must follow it, each line
            // newline-terminated.
            assertEquals("ssh-rsa AAAA1 first\nssh-rsa AAAA2 second\n", new String(Files.readAllBytes(keys.toPath())));
        } finally {
            bootstrap.shutdown();
        }
    }

    /**
     * Supplies the parts of ShellProcessContext that FileScreenContext lacks: no alternate buffer
     * and no properties. readLine returns null, so a command that prompts gets no input.
     * Subclasses must implement end.
     */
    private abstract static class Context extends FileScreenContext implements ShellProcessContext {
        Context(PrintWriter pw) {
            super(pw);
        }

        public boolean takeAlternateBuffer() { return false; }

        public boolean releaseAlternateBuffer() { return false; }

        public String getProperty(String name) { return null; }

        public String readLine(String prompt, boolean echo) { return null; }
    }

    /**
     * The CLI as the server starts it (CliInitializer, version 1 on CLI_PORT): the first user of
     * conf/database.yml logs in over SSH on loopback, is greeted by the login script and "show users"
     * lists it; a wrong password is refused.
     */
    @Test(timeout = 60000)
    public void sshLoginOfFirstUserRunsShowUsers() throws Exception {
        // The application home is set to the working directory only when unset, so a value given
        // to the test run is kept.
        if (System.getProperty("com.norvanix.fms.AppHome") == null) {
            System.setProperty("com.norvanix.fms.AppHome", System.getProperty("user.dir"));
        }
        // Both CLI ports are fixed before init; the test connects only to the version 1 port.
        Settings.CLI_PORT.setValue(20491);
        Settings.CLI_V2_PORT.setValue(20492);
        CliInitializer cli = new CliInitializer();
        cli.init();
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        try {
            // The wrong password is tried on a session of its own, so its failure cannot affect
            // the session that logs in afterwards.
            ClientSession refused = client.connect("admin", "127.0.0.1", 20491).await().getSession();
            refused.addPasswordIdentity("wrong");
            assertFalse(refused.auth().await().isSuccess());

            ClientSession session = client.connect("admin", "127.0.0.1", 20491).await().getSession();
            session.addPasswordIdentity("admin");
            assertTrue(session.auth().await().isSuccess());
            // Keystrokes reach the remote shell through a pipe, and its output and error streams
            // both go into one buffer that the checks below search.
            ChannelShell shell = (ChannelShell) session.createChannel("shell");
            shell.setPtyColumns(120);
            PipedOutputStream keys = new PipedOutputStream();
            shell.setIn(new PipedInputStream(keys));
            ByteArrayOutputStream screen = new ByteArrayOutputStream();
            shell.setOut(screen);
            shell.setErr(screen);
            shell.open().await();
            // The carriage return acts as the Enter key of a terminal.
            keys.write("show users\r".getBytes());
            keys.flush();
            // This loop has no deadline of its own and relies on the 60 second test timeout;
            // "admin" appearing on screen means the users list was printed.
            while (!screen.toString().contains("admin")) {
                Thread.sleep(200);
            }
            // The greeting from the login script must also be in the same buffer.
            assertTrue(screen.toString(), screen.toString().contains("Norvanix media server CLI"));
        } finally {
            // The client is stopped before the CLI is destroyed, even when an assertion failed.
            client.stop();
            cli.destroy();
        }
    }
}
