package com.norvanix.cli;

import com.norvanix.cli.plugin.DBAuthenticationPlugin;
import com.norvanix.cli.plugin.RSAKeyAuthenticationPlugin;
import com.norvanix.cli.plugin.WCSCommandResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.crsh.plugin.CRaSHPlugin;
import org.crsh.plugin.PluginContext;
import org.crsh.plugin.PluginLifeCycle;
import org.crsh.plugin.ServiceLoaderDiscovery;
import org.crsh.ssh.SSHPlugin;
import org.crsh.ssh.term.SSHLifeCycle;
import org.crsh.vfs.FS;
import org.apache.sshd.SshServer;

/**
 * Starts a CRaSH shell (SSH) for one CLI version: the plugins CRaSH finds on the class path plus
 * the server's command resolver of that version and its two authentication plugins (rsa-key,
 * dbauth). The configuration (port, host, key paths) is set with setConfig before bootstrap.
 */
public class CliBootstrap extends PluginLifeCycle {

    private final ClassLoader loader;
    private final FS cmdFS;
    private final FS confFS;

    public CliBootstrap(ClassLoader loader, FS cmdFS, FS confFS) {
        this.loader = loader;
        this.cmdFS = cmdFS;
        this.confFS = confFS;
    }

    public CliBootstrap(ClassLoader loader) {
        this(loader, new FS(), new FS());
    }

    /**
     * setConfig must come before this call, because bindSshHost reads crash.ssh.host from
     * getConfig.
     */
    public void bootstrap(CliVersion version) throws Exception {
        List<CRaSHPlugin<?>> plugins = new ArrayList<>();
        for (CRaSHPlugin<?> plugin : new ServiceLoaderDiscovery(loader).getPlugins()) {
            plugins.add(plugin);
        }
        // The version's resolver and both authentication plugins come after the discovered ones in
        // the plugin list.
        plugins.add(new WCSCommandResolver(version));
        plugins.add(new RSAKeyAuthenticationPlugin());
        plugins.add(new DBAuthenticationPlugin());
        // The lambda hands the same list each time, so the context sees exactly these plugins.
        PluginContext context = new PluginContext(() -> plugins, new HashMap<>(), cmdFS, confFS, loader);
        context.refresh();
        // start must come before bindSshHost, because the SSH server exists only once the plugins
        // have started.
        start(context);
        bindSshHost(context);
    }

    /**
     * The served CRaSH SSH connector has no host setting and listens on every address; its SSH
     * server is started again on the address of crash.ssh.host (CLI_ADDRESS, CLI_V2_ADDRESS).
     */
    private void bindSshHost(PluginContext context) throws Exception {
        String host = getConfig() == null ? null : getConfig().getProperty("crash.ssh.host");
        SSHPlugin ssh = context.getPlugin(SSHPlugin.class);
        // Without a host, or without the SSH plugin, the server keeps listening on every address.
        if (host == null || ssh == null) {
            return;
        }
        // These private field names must match the CRaSH classes on the class path. Otherwise
        // NoSuchFieldException ends bootstrap.
        Field lifeCycle = SSHPlugin.class.getDeclaredField("lifeCycle");
        lifeCycle.setAccessible(true);
        Field server = SSHLifeCycle.class.getDeclaredField("server");
        server.setAccessible(true);
        SshServer sshd = (SshServer) server.get(lifeCycle.get(ssh));
        // The host is only taken at start, so the server is stopped, given the host, then started
        // again.
        sshd.stop();
        sshd.setHost(host);
        sshd.start();
    }

    public void shutdown() {
        stop();
    }
}
