/*
 * Holds one configured SIP trunk: its ports, proxy domain, publish URL and answer SDP, plus a main
 * client and one extra client per called user. The constructor builds the main SipTrunkWCSClient,
 * then a custom softphone from it, then hands the softphone back to the client, because each needs
 * the other. createClient records a per-user client both in clientsByUser and in the global
 * WCSClients registry, and releaseClient undoes both. The URL and SDP getters feed the callback
 * handler when it answers and republishes calls.
 */
package com.norvanix.sip.trunk;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.sdk.softphone.Softphone;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.sdk.softphone.exception.SoftphoneFactoryException;
import com.norvanix.server.client.WCSClients;
import com.norvanix.sip.SipUserAgent;

import gov.nist.javax.sip.address.SipUri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipTrunk {

    private static final Logger LOG = LoggerFactory.getLogger("SipTrunk");

    private int localPort;
    private String domain;
    private int remotePort;
    private String url;
    private String sdp;
    private String[] sdpParams;
    private ISoftphone softphone;
    private SipTrunkWCSClient client;
    private String visibleName;
    /**
     * Keyed by the user part of the SIP URI given to createClient; releaseClient removes entries
     * by the same key.
     */
    private ConcurrentHashMap<String, WCSClient> clientsByUser = new ConcurrentHashMap<>();

    public SipTrunk(int localPort, String domain, int remotePort, String url, String identifier, String sdp,
                    String[] sdpParams, String visibleName) throws SoftphoneFactoryException {
        this.localPort = localPort;
        this.domain = domain;
        this.remotePort = remotePort;
        this.url = url;
        this.sdp = sdp;
        this.sdpParams = sdpParams;
        this.visibleName = visibleName;
        // The client must exist before the factory can take it, and its getSoftphone returns null
        // until setSoftphone runs.
        client = new SipTrunkWCSClient(identifier, createClientConfig(identifier), this);
        softphone = SoftphoneFactory.newCustomSoftphone(client);
        client.setSoftphone(softphone);
    }

    /**
     * Returns null when the softphone is any ISoftphone other than the concrete Softphone, so
     * callers must check.
     */
    public SipUserAgent getSipUserAgent2() {
        if (softphone instanceof Softphone) {
            return ((Softphone) softphone).getSipUserAgent();
        } else {
            return null;
        }
    }

    public void createClient(SipUri sipUri) {
        String identifier = sipUri.getAuthority().getUser();
        // The random UUID prefix keeps client IDs distinct even for the same user; user 1001 gives
        // "<uuid>1001".
        String clientId = UUID.randomUUID() + identifier;
        SipTrunkWCSClient client = new SipTrunkWCSClient(clientId, createClientConfig(identifier), this);
        try {
            ISoftphone clientSoftphone = SoftphoneFactory.newCustomSoftphone(client);
            CallParams callParams = new CallParams();
            callParams.setStreamName(identifier);
            clientSoftphone.setDefaultCallParams(callParams);
            client.setSoftphone(clientSoftphone);
            clientsByUser.put(sipUri.getAuthority().getUser(), client);
            WCSClients.getInstance().add(clientId, null, client);
        } catch (Exception e) {
            LOG.error("Failed to create softphone in response to " + sipUri, e);
        }
    }

    public void releaseClient(String callee) {
        // Removing first means a second release for the same callee finds nothing and does
        // nothing.
        WCSClient client = clientsByUser.remove(callee);
        if (client != null) {
            ISoftphone clientSoftphone = client.getSoftphone();
            try {
                clientSoftphone.release("Normal disconnect");
                // Deregisters by the UUID-prefixed ID from createClient, not by the callee key.
                WCSClients.getInstance().remove(client.getClient().getClientId());
            } catch (Exception e) {
                LOG.error("Failed to release softphone " + clientSoftphone, e);
            }
        }
    }

    /**
     * The domain serves as both SIP domain and outbound proxy, the login doubles as authentication
     * name, and the auth date is the moment of creation.
     */
    private ClientConfig createClientConfig(String login) {
        ClientConfig config = new ClientConfig();
        config.setDomain(domain);
        config.setOutboundProxy(domain);
        config.setLogin(login);
        config.setAuthenticationName(login);
        config.setPort(remotePort);
        config.setLocalPort(localPort);
        config.setAuthDate(new Date());
        config.setVisibleName(visibleName);
        return config;
    }

    /**
     * Returns a copy, so callers can iterate while clients change; the trunk's main client is not
     * included.
     */
    public List<WCSClient> getClients() {
        List<WCSClient> clients = new ArrayList<>(clientsByUser.size());
        clients.addAll(clientsByUser.values());
        return clients;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getUrl() { return url; }

    public String getSdp() {
        return sdp;
    }

    public String[] getSdpParams() {
        return sdpParams;
    }
}
