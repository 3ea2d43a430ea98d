/*
 * A CDN message naming one stream access list and the changes to make to it. The constructor sets
 * the STREAM_ACCESS_LIST_UPDATE type, and the rest is plain getters and setters with no checks.
 */
package com.norvanix.cdn.message;

import java.util.Set;

/**
 * Changes one stream access list: removes the whole list if asked, then adds and removes ids.
 *
 * @since 2.2
 */
public class StreamAccessListUpdate extends CDNMessage {
    private String name;
    /**
     * False by default, so a message asks to drop the whole list only when this is set explicitly.
     */
    private boolean removeList;
    /**
     * add and remove stay null until set, and toString prints them as null; nothing here keeps one
     * id out of both sets.
     */
    private Set<String> add;
    private Set<String> remove;

    public StreamAccessListUpdate() {
        this.type = MessageType.STREAM_ACCESS_LIST_UPDATE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRemoveList() {
        return removeList;
    }

    public void setRemoveList(boolean removeList) {
        this.removeList = removeList;
    }

    public Set<String> getAdd() {
        return add;
    }

    public void setAdd(Set<String> add) {
        this.add = add;
    }

    public Set<String> getRemove() {
        return remove;
    }

    public void setRemove(Set<String> remove) {
        this.remove = remove;
    }

    @Override
    public String toString() {
        return "StreamAccessListUpdate{" +
                "name='" + name + '\'' +
                ", removeList=" + removeList +
                ", add=" + add +
                ", remove=" + remove +
                '}';
    }
}
