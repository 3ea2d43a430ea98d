/*
 * Bean naming a room and the on/off flag for its waiting room, filled through setters.
 */
package com.norvanix.sfu.handler;

/**
 * Switches the waiting room (join authorization) of a room on or off.
 */
public class WaitingRoomConfig {

    private String name;
    /**
     * A primitive boolean, so a config on which setEnabled was never called reads false, meaning
     * off.
     */
    private boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WaitingRoomConfig{");
        sb.append("name='").append(name).append('\'');
        sb.append(", enabled=").append(enabled);
        sb.append('}');
        return sb.toString();
    }
}
