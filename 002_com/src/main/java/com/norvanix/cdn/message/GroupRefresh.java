/*
 * A CDN message carrying a list of group names. The constructor fixes its type to GROUP_REFRESH,
 * and groups stays null until set; toString then prints groups=null.
 */
package com.norvanix.cdn.message;

import java.util.List;

/**
 * Is used to notify CDN nodes about node groups.
 *
 * @since 2.1
 */
public class GroupRefresh extends CDNMessage {
    private List<String> groups;

    public GroupRefresh() {
        this.type = MessageType.GROUP_REFRESH;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    @Override
    public String toString() {
        return "GroupRefresh{" +
                "groups=" + groups +
                '}';
    }
}
