/*
 * Static helpers that resolve the server's external and local addresses from Settings and create
 * server-side softphones. newCustomSoftphone overwrites the client's outbound proxy, domain and
 * port with any non-empty Settings values, then builds a Softphone, wrapping a thrown constructor
 * exception in SoftphoneFactoryException.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.exception.SoftphoneFactoryException;
import com.google.common.base.Strings;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftphoneFactory {

    private static Logger log = LoggerFactory.getLogger("_" + SoftphoneFactory.class.getName());

    /**
     * InetAddress equality compares addresses, so a host name and the literal IP it resolves to
     * count as equal.
     */
    public static boolean isExternalEqualsLocalIp() {
        return getExternalInetAddress().equals(getLocalIp());
    }

    public static InetAddress getExternalInetAddress() {
        InetAddress ret;
        try {
            // In client mode the external address is taken from the local IP setting, so external
            // and local resolve to the same address.
            if (Settings.CLIENT_MODE.getValue()) {
                ret = InetAddress.getByName(Settings.IP_LOCAL.getValue());
            } else {
                ret = InetAddress.getByName(Settings.IP.getValue());
            }
        } catch (UnknownHostException e) {
            // A resolution failure is logged and returns null rather than throwing.
            ret = null;
            log.error("Can not return external ip", e);
        }
        return ret;
    }

    public static InetAddress getLocalIp() {
        InetAddress ret;
        try {
            ret = InetAddress.getByName(Settings.IP_LOCAL.getValue());
        } catch (UnknownHostException e) {
            ret = null;
            log.error("Can not return local ip", e);
        }
        return ret;
    }

    /**
     * Returns the raw setting string without resolving it, unlike the two address getters.
     */
    public static String getIpForCallId() {
        String ret;
        if (Settings.USE_IP_LOCAL_IN_CALL_ID.getValue()) {
            ret = Settings.IP_LOCAL.getValue();
        } else {
            ret = Settings.IP.getValue();
        }

        return ret;
    }

    /**
     * Create softphone instance at server side
     */
    public static ISoftphone newCustomSoftphone(WCSClient client) throws SoftphoneFactoryException {
        ClientConfig cfg = client.getClientConfig();
        // The password is masked and never written to the log.
        log.info("newCustomSoftphone "
                + "login=" + cfg.getLogin() + " "
                + "password=***" + " "
                + "domain=" + cfg.getDomain() + "outboundProxy=" + cfg.getOutboundProxy() + " "
                + "port=" + cfg.getPort() + " "
                + "visibleName=" + cfg.getVisibleName());

        // A non-empty server setting takes precedence over the proxy the client supplied.
        String outboundProxy = Settings.OUTBOUND_PROXY.getValue();
        if (!Strings.isNullOrEmpty(outboundProxy)) {
            cfg.setOutboundProxy(outboundProxy);
        }

        String domain = Settings.DOMAIN.getValue();

        if (domain != null && !"".equals(domain)) {
            cfg.setDomain(domain);
        }

        String outboundPort = Settings.OUTBOUND_PORT.getValue();

        if (!Strings.isNullOrEmpty(outboundPort)) {
            try {
                // For example, "5060" sets port 5060, while "50x" logs an error and leaves the
                // client's own port unchanged.
                cfg.setPort(Integer.parseInt(outboundPort));
            } catch (NumberFormatException e) {
                log.error("Property 'outbound_port' is not integer");
            }
        }

        try {
            // Bad-host and license failures are reported through the client callback without
            // throwing, so in those cases a softphone with no agent is still returned.
            return new Softphone(client);
        } catch (Exception e) {
            throw new SoftphoneFactoryException("Can not create server-side softphone instance", e);
        }
    }

}
