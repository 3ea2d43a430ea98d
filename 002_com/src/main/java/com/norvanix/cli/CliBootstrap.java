package com.norvanix.cli;

import com.norvanix.cli.plugin.DBAuthenticationPlugin;
import com.norvanix.cli.plugin.RSAKeyAuthenticationPlugin;
import com.norvanix.cli.plugin.WCSCommandResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.crsh.plugin.CRaSHPlugin;
import org.crsh.plugin.PluginContext;
import org.crsh.plugin.PluginLifeCycle;
import org.crsh.plugin.ServiceLoaderDiscovery;
import org.crsh.vfs.FS;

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

    public void bootstrap(CliVersion version) throws Exception {
        List<CRaSHPlugin<?>> plugins = new ArrayList<>();
        for (CRaSHPlugin<?> plugin : new ServiceLoaderDiscovery(loader).getPlugins()) {
            plugins.add(plugin);
        }
        plugins.add(new WCSCommandResolver(version));
        plugins.add(new RSAKeyAuthenticationPlugin());
        plugins.add(new DBAuthenticationPlugin());
        PluginContext context = new PluginContext(() -> plugins, new HashMap<>(), cmdFS, confFS, loader);
        context.refresh();
        start(context);
    }

    public void shutdown() {
        stop();
    }
}
