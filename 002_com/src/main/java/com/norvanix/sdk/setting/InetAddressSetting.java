/*
 * Setting holding one IP address resolved from text with InetAddress.getByName and written back as
 * a host name.
 */
package com.norvanix.sdk.setting;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InetAddressSetting extends Setting<InetAddress> {

    private static final Logger logger = LoggerFactory.getLogger(InetAddressSetting.class);

    public InetAddressSetting(String name, String[] aliases, boolean dynamic, String description, String[] tags) {
        // Default is the wildcard address of an unbound socket address.
        super(name, aliases, new InetSocketAddress(0).getAddress(), InetAddress.class, dynamic, description, tags);
    }

    @Override
    public boolean setValue(String value, boolean initial) {
        try {
            InetAddress ipv4 = InetAddress.getByName(value);
            // Non-initial values always go to the pending new value, even when the setting is
            // dynamic.
            if (initial) {
                initialValue = ipv4;
            } else {
                newValue = ipv4;
            }
            return true;
        } catch (UnknownHostException e) {
            logger.error("Can not get InetAddress for " + name + " by " + value);
            return false;
        }
    }

    @Override
    String getValueForRecord() throws IOException {
        // getHostName may do a reverse DNS lookup, so a literal IP can be written back as a name.
        return (newValue != null ? newValue : initialValue).getHostName();
    }

    @Override
    protected String valueToString(InetAddress value) {
        if (value != null) {
            return value.getHostName();
        }
        return null;
    }

}
