package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IWCSCallAgentFilter;

import java.util.List;

/**
 * State of a call agent as reported through the API: its SIP login, its connection and the calls
 * it has open.
 */
public class WCSCallAgentFilter implements IWCSCallAgentFilter {

    private static final long serialVersionUID = 1L;

    private String sipLogin;
    private Connection connection;
    private List<Call> calls;

    /**
     * Leaves all three fields null; with no setters, only the other constructor fills them.
     */
    public WCSCallAgentFilter() {
    }

    public WCSCallAgentFilter(String sipLogin, Connection connection, List<Call> calls) {
        this.sipLogin = sipLogin;
        this.connection = connection;
        this.calls = calls;
    }

    public String getSipLogin() {
        return sipLogin;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Returns the list passed to the constructor, so later changes to that list show here.
     */
    public List<Call> getCalls() {
        return calls;
    }
}
