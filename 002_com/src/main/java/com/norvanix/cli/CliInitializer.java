package com.norvanix.cli;

import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.util.Properties;

import org.crsh.util.Utils;
import org.crsh.vfs.FS;
import org.crsh.vfs.spi.file.FileMountFactory;
import org.crsh.vfs.spi.url.ClassPathMountFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initialize and configure CLI subsystem.
 *
 */
public class CliInitializer {

    private static final Logger log = LoggerFactory.getLogger("CliInitializer");
    private CliBootstrap bootstrap;
    private CliBootstrap v1Bootstrap;

    /**
     * Init CLI servers for versions V1 and V2
     */
    public void init() {
        // Both versions share one bootstrap field, so the V1 bootstrap is also kept separately and
        // destroy shuts down both.
        init(CliVersion.V1);
        v1Bootstrap = bootstrap;
        init(CliVersion.V2);
    }

    private void init(CliVersion cliVersion) {
        try {
            // Two separate builders are needed because each FS instance is built from its own
            // builder. The command file system holds the shell's login script (its welcome and prompt).
            bootstrap = new CliBootstrap(getClass().getClassLoader(),
                    createBuilder().mount("classpath:/cli/").build(), createBuilder().build());
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            bootstrap = new CliBootstrap(getClass().getClassLoader());
        }
        Properties configProps = new Properties();

        switch (cliVersion) {
            case V1:
                configProps.put("crash.ssh.port", Settings.CLI_PORT.getValue().toString());
                configProps.put("crash.ssh.host", Settings.CLI_ADDRESS.getValue());
                break;
            case V2:
                configProps.put("crash.ssh.port", Settings.CLI_V2_PORT.getValue().toString());
                configProps.put("crash.ssh.host", Settings.CLI_V2_ADDRESS.getValue());
                break;
        }

        configProps.put("crash.auth.key.path", Settings.CLI_AUTH_KEYS.getValue());
        configProps.put("crash.ssh.keypath", Settings.CLI_AUTH_SERVER_KEYS.getValue());
        // Both RSA key and database authentication are enabled for every version.
        configProps.put("crash.auth", "rsa-key,dbauth");
        bootstrap.setConfig(configProps);
        // Startup errors are logged only; init never throws to its caller.
        try {
            bootstrap.bootstrap(cliVersion);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Shutdown CLI server
     */
    public void destroy() {
        if (bootstrap != null) {
            bootstrap.shutdown();
            bootstrap = null;
        }
        if (v1Bootstrap != null) {
            v1Bootstrap.shutdown();
            v1Bootstrap = null;
        }
    }

    private FS.Builder createBuilder() throws IOException {
        // The file mount is rooted at the current working directory at call time.
        FileMountFactory fileMountFactory = new FileMountFactory(Utils.getCurrentDirectory());
        ClassPathMountFactory cpMountFactory =
            new ClassPathMountFactory(Thread.currentThread().getContextClassLoader());

        return new FS.Builder()
            .register("file", fileMountFactory)
            .register("classpath", cpMountFactory);
    }
}
