/*
 * Builds Softphone instances after copying settings from the global Config properties into the
 * RTMP client's config, and resolves two configured addresses. newSoftphone always takes the
 * domain and port from the sip_provider properties, while newCustomSoftphone overrides the
 * outbound proxy and domain only when their properties are non-empty. Both set the port, then
 * construct the Softphone and wrap any exception it throws in SoftphoneFactoryException. The
 * config must be filled in first, because the Softphone constructor reads it to check the outbound
 * proxy and to decide on automatic registration.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.rtmp.RtmpClientConfig;
import com.norvanix.sdk.softphone.exception.SoftphoneFactoryException;

import gov.nist.javax.sip.SipStackImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SoftphoneFactory {
    /**
     * Resolves the "ip" property; an unresolvable name is logged and yields null, so callers must
     * handle null.
     */
    public static InetAddress getExternalInetAddress(){
        try {
            return InetAddress.getByName(Config.getInstance().getProperty("ip"));
        } catch (UnknownHostException e) {
            Logger.logger.error(e);
        }
        return null;
    }
    
    /**
     * Same as getExternalInetAddress, for the "ip_local" property.
     */
    public static InetAddress getLocalIp() {
        try {
            return InetAddress.getByName(Config.getInstance().getProperty("ip_local"));
        } catch (UnknownHostException e) {
            Logger.logger.error(e);
        }
        return null;        
    }

    /**
     * Returns new Softphone instance
     * @return ISoftphone interface to Softphone instance
     */
    @Deprecated
    public static ISoftphone newSoftphone(IRtmpClient rtmpClient) throws SoftphoneFactoryException {

        RtmpClientConfig rtmpClientConfig = rtmpClient.getRtmpClientConfig();

        Logger.logger.info(4, "SoftphoneFactory newSoftphone login=" + rtmpClientConfig.getLogin()
                + " ip=" + Config.getInstance().getProperty("sip_provider.ip")
                + " domain=" + Config.getInstance().getProperty("sip_provider.domain")
                + " sip_port=" + Config.getInstance().getProperty("sip_provider.port"));

        // Unlike newCustomSoftphone, the domain is overwritten even when the property is missing
        // or empty.
        rtmpClientConfig.setDomain(Config.getInstance().getProperty("sip_provider.domain"));

        String outbound_port = Config.getInstance().getProperty("sip_provider.port");
        // Port choice: a numeric value is used (e.g. "5080" gives 5080), a non-numeric one such as
        // "abc" falls back to 5060, and a missing or empty one uses SipStackImpl.OUTBOUND_PORT.
        if (outbound_port != null && !"".equals(outbound_port)) {
            try {
                rtmpClientConfig.setPort(Integer.parseInt(outbound_port));
            } catch (NumberFormatException e) {
                rtmpClientConfig.setPort(5060);
            }
        } else {
            rtmpClientConfig.setPort(SipStackImpl.OUTBOUND_PORT);
        }

        try {
            // A bad proxy address or license check does not throw here: the constructor reports it
            // through rtmpClient.fail and still returns an instance without a SIP user agent.
            return (new Softphone(rtmpClient));
        } catch (Exception e) {
            throw new SoftphoneFactoryException("Can not create server-side softphone instance", e);
        }
        
    }
    
    public static ISoftphone newCustomSoftphone(IRtmpClient rtmpClient) throws SoftphoneFactoryException {
        RtmpClientConfig rtmpClientConfig = rtmpClient.getRtmpClientConfig();
        Logger.logger.info(4, "SoftphoneFactory newCustomSoftphone login=" + rtmpClientConfig.getLogin()
                + " domain=" + rtmpClientConfig.getDomain()
                + "outboundProxy=" + rtmpClientConfig.getOutboundProxy()
                + " port=" + rtmpClientConfig.getPort()
                + " visibleName=" + rtmpClientConfig.getVisibleName());
        
        String outbound_proxy = Config.getInstance().getProperty("outbound_proxy");
        // A missing or empty property keeps the value the client already supplied.
        if (outbound_proxy != null && !"".equals(outbound_proxy)) {
            rtmpClientConfig.setOutboundProxy(outbound_proxy);
        }
         
        String domain = Config.getInstance().getProperty("domain");
        if (domain != null && !"".equals(domain)) {
            rtmpClientConfig.setDomain(domain);
        }
        
        // Same port rule as in newSoftphone, read from "outbound_port" instead.
        String outbound_port = Config.getInstance().getProperty("outbound_port");
        if (outbound_port != null && !"".equals(outbound_port)) {
            try {
                rtmpClientConfig.setPort(Integer.parseInt(outbound_port));
            } catch (NumberFormatException e) {
                rtmpClientConfig.setPort(5060);
            }
        } else {
            rtmpClientConfig.setPort(SipStackImpl.OUTBOUND_PORT);
        }

        try {
            return (new Softphone(rtmpClient));
        } catch (Exception e) {
            throw new SoftphoneFactoryException("Can not create server-side softphone instance", e);
        }
    }
    
}
