/*
 * Session subclass whose send and addFlowWriter do nothing and whose isClosed always returns
 * false. It stores the CookieBuffer it is given and exposes a names list.
 */
package com.norvanix.server.rtmfp.model;

import com.norvanix.server.rtmfp.buffer.CookieBuffer;
import com.norvanix.server.rtmfp.flow.FlowWriter;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.message.InSessionRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Inert session that only keeps a list of names
 */
public class CollectingHandler extends Session {
    private CookieBuffer session;
    List<String> names = new ArrayList<String>();

    public CollectingHandler(CookieBuffer session) {
        this.session = session;
    }

    @Override
    public void send(InSessionRequest inSessionRequest) {
    }

    @Override
    public void addFlowWriter(FlowWriter flowWriter) {
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    /**
     * Returns the list itself, not a copy, so additions by one caller are seen by later callers.
     */
    public List<String> getNames() {
        return names;
    }
}
