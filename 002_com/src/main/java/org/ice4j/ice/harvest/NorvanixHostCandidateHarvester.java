package org.ice4j.ice.harvest;

import com.norvanix.sdk.setting.Settings;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Addresses of the host candidates: the ICE sockets bind to the local interface address, and the
 * candidates offered to peers carry the external address of the server.
 */
public final class NorvanixHostCandidateHarvester {

    private NorvanixHostCandidateHarvester() {
    }

    /**
     * @return the address of the local interface the media sockets listen on ({@code ip_local}).
     */
    public static InetAddress getStunLocalAddress() {
        return resolve(Settings.IP_LOCAL.getValue());
    }

    /**
     * @return the address peers reach the server at ({@code ip}).
     */
    public static InetAddress getStunExternalAddress() {
        return resolve(Settings.IP.getValue());
    }

    /**
     * getByName takes a literal address or a host name, and a name is looked up on every call. An
     * unresolvable value fails with IllegalStateException instead of the checked exception.
     */
    private static InetAddress resolve(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Cannot resolve ICE host address " + address, e);
        }
    }
}
