package com.norvanix.server.commons.rmi.data.impl;

/**
 * Contains mixer parameters.
 */
public class MixerConfig extends MixerAgentFilter {

    public MixerConfig() {

    }

    public MixerConfig(MixerAgentFilter mixer) {
        super(mixer);
    }
}
