/*
 * Hands out ids built from a prefix and a rising counter, skipping any id already issued or
 * reserved through reserveId.
 */
package com.norvanix.sfu.sdp;

import java.util.HashSet;
import java.util.Set;

public class UniqueIdGenerator {
    private int counter = 0;
    private String prefix = "";

    private Set<String> usedIds = new HashSet<String>();

    public String nextId() {
        String id = prefix + counter++;
        if (usedIds.contains(id))
            return nextId();

        usedIds.add(id);

        return id;
    }

    public void reserveId(String id) {
        usedIds.add(id);
    }
}
