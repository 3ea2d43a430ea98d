/*
 * Setting holding a list of IP addresses parsed from comma-separated text, with each entry
 * resolved by InetAddress.getByName and written back as comma-joined host names.
 */
package com.norvanix.sdk.setting;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InetAddressListSetting extends Setting<InetAddress[]> {

    /**
     * Uses the InetAddressSetting logger name, so messages from this class appear under that
     * logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(InetAddressSetting.class);

    public InetAddressListSetting(String name, String[] aliases, boolean dynamic, String description, String[] tags) {
        // Default is a one-element array holding the wildcard address of an unbound socket
        // address.
        super(name, aliases, new InetAddress[]{new InetSocketAddress(0).getAddress()}, InetAddress[].class, dynamic, description, tags);
    }

    @Override
    public boolean setValue(String value, boolean initial) {
        List<InetAddress> addresses = new ArrayList<>();
        if (value != null) {
            // Entries that fail to resolve are logged and skipped while the rest are kept, so
            // three entries with one unresolvable yield two addresses.
            for (String addr : value.trim().split(",")) {
                try {
                    addresses.add(InetAddress.getByName(addr.trim()));
                } catch (UnknownHostException e) {
                    logger.error("Can not get InetAddress for " + name + " by " + value);
                }
            }
        }
        // Null input, or input with no resolvable entry, returns false and leaves both values
        // unchanged.
        if (addresses.size() > 0) {
            InetAddress[] array = addresses.toArray(new InetAddress[0]);
            // Unlike the base Setting, a non-initial value always becomes the pending new value,
            // even for a dynamic setting.
            if (initial) {
                initialValue = array;
            } else {
                newValue = array;
            }
            return true;
        }
        return false;
    }

    @Override
    String getValueForRecord() throws IOException {
        // The pending value wins over the initial one, and getHostName may do a reverse DNS
        // lookup, so a name can be written in place of a literal IP.
        return Lists.newArrayList(newValue != null ? newValue : initialValue).stream().map(InetAddress::getHostName)
                .collect(Collectors.joining(","));
    }

    @Override
    protected String valueToString(InetAddress[] value) {
        if (value != null) {
            return Lists.newArrayList(value).stream().map(InetAddress::getHostName)
                    .collect(Collectors.joining(","));
        } else {
            return null;
        }
    }

}
