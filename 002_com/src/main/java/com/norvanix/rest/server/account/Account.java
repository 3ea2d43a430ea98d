/*
 * A mutable SIP account record: SIP connection settings plus runtime fields (type, state, session
 * id, client and two flags) that are set through plain setters. Each instance takes a process-wide
 * unique id from a static counter when it is created. createConnection copies only the SIP
 * settings into a new Connection.
 */
package com.norvanix.rest.server.account;

import com.norvanix.server.commons.rmi.data.impl.Connection;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A SIP account of conf/accounts.xml that AccountManager hands out to connections. Each account
 * gets the next id when it is created.
 */
public class Account {

    /**
     * Shared by every instance and safe across threads; incrementAndGet makes the first account's
     * id 1, the next 2, and so on, so no two accounts get the same id until the int wraps.
     */
    private static final AtomicInteger ID_COUNTER = new AtomicInteger();

    /**
     * Assigned during construction and never changed, since there is no setter; the id follows
     * creation order, not the order in which the fields are later filled.
     */
    private final int id = ID_COUNTER.incrementAndGet();
    private String login;
    private String password;
    private String authenticationName;
    private String domain;
    private String outboundProxy;
    private int port;
    private String visibleName;
    private boolean registerRequired;
    private AccountType type;
    private AccountState state;
    private String sessionId;
    private String client;
    /**
     * Boxed on purpose: besides true and false it can be null when never set, and getUseWsTunnel
     * returns that null as is, so callers that unbox it must check first.
     */
    private Boolean useWsTunnel;
    private boolean toActiveStateAfterRegistration;

    public int getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthenticationName() {
        return authenticationName;
    }

    public void setAuthenticationName(String authenticationName) {
        this.authenticationName = authenticationName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getOutboundProxy() {
        return outboundProxy;
    }

    public void setOutboundProxy(String outboundProxy) {
        this.outboundProxy = outboundProxy;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getVisibleName() {
        return visibleName;
    }

    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

    public boolean isRegisterRequired() {
        return registerRequired;
    }

    public void setRegisterRequired(boolean registerRequired) {
        this.registerRequired = registerRequired;
    }

    public AccountType getType() {
        return type;
    }

    public void setType(AccountType type) {
        this.type = type;
    }

    public AccountState getState() {
        return state;
    }

    public void setState(AccountState state) {
        this.state = state;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public Boolean getUseWsTunnel() {
        return useWsTunnel;
    }

    public void setUseWsTunnel(Boolean useWsTunnel) {
        this.useWsTunnel = useWsTunnel;
    }

    public boolean isToActiveStateAfterRegistration() {
        return toActiveStateAfterRegistration;
    }

    public void setToActiveStateAfterRegistration(boolean toActiveStateAfterRegistration) {
        this.toActiveStateAfterRegistration = toActiveStateAfterRegistration;
    }

    /**
     * @return the connection parameters that register this account with its SIP server
     */
    public Connection createConnection() {
        // Each call builds a fresh Connection from the eight SIP settings only; type, state,
        // session id, client and the two flags are not carried over, and setters called on this
        // account afterwards do not change a connection already made.
        Connection connection = new Connection();
        connection.setSipLogin(login);
        connection.setSipPassword(password);
        connection.setSipAuthenticationName(authenticationName);
        connection.setSipDomain(domain);
        connection.setSipOutboundProxy(outboundProxy);
        connection.setSipPort(port);
        connection.setSipVisibleName(visibleName);
        connection.setSipRegisterRequired(registerRequired);
        return connection;
    }

    @Override
    public String toString() {
        // Prints only id, login, type, state and session id; the password and the other SIP
        // settings are not included in the text.
        return "Account{id=" + id + ", login='" + login + "', type=" + type + ", state=" + state
                + ", sessionId='" + sessionId + "'}";
    }
}
