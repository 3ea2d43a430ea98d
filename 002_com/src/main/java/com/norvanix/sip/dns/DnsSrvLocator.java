/*
 * Resolves a SIP domain into an ordered queue of candidate servers. A literal IP address is
 * returned as-is. Other names are looked up as _sip._udp SRV records through a JNDI DNS context
 * created once in the static initializer, and the parsed records are ordered by
 * SrvRecord.compareTo. Any lookup problem yields a single default record for the domain on port
 * 5060.
 */
package com.norvanix.sip.dns;

import com.google.common.net.InetAddresses;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Hashtable;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsSrvLocator {
    /*
      DNS SRV lookup for outbound SIP requests
     */
    private static Logger logger = LoggerFactory.getLogger("DNSServerLocator");

    /**
     * Shared by all lookups. It stays null if creation fails, and then each lookup throws inside
     * its try block and falls back to the default record.
     */
    private static DirContext dirContext;

    static {
        Hashtable environment = new Hashtable();
        environment.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        environment.put("java.naming.provider.url", "dns:");
        try {
            dirContext = new InitialDirContext(environment);
        } catch (NamingException e) {
            logger.error("Exception: ", e);
        }
    }

    /**
     * using JNDI get Native SRV records
     *
     * @param domain query key
     * @return list of SRV records
     */
    public static Deque<SrvRecord> lookup(String domain) {
        Deque<SrvRecord> resultQueue = new ArrayDeque<SrvRecord>();
        if (InetAddresses.isInetAddress(domain)) {
        	if (logger.isDebugEnabled()) logger.debug("Host " + domain + " is a numeric IP address, no DNS SRV lookup to be done.");
            // A literal address gets one record with priority 10, weight 100 and port 5060, the
            // same values as the fallback below.
            resultQueue.add(new SrvRecord(10, 100, 5060, domain));
            return resultQueue;
        }

        String srvLookupString = "_sip._udp." + domain;
        if (logger.isDebugEnabled()) logger.debug("Lookup DNS SRV record for " + srvLookupString);
        SortedSet<SrvRecord> sortedSet;
        try {
            Attributes attributes = dirContext.getAttributes(srvLookupString, new String[]{"SRV"});
            if (attributes.size() > 0) {
                NamingEnumeration all = attributes.get("srv").getAll();

                // The TreeSet orders records by lower priority, then lower weight, then host name.
                // Two records equal on all three, e.g. the same host on two ports, are kept once.
                sortedSet = new TreeSet<SrvRecord>();
                while (all.hasMore()) {
                    SrvRecord srvRecord = parseSrvRecord((String) all.next());
                    sortedSet.add(srvRecord);

                    if (logger.isDebugEnabled()) logger.debug("found srv record: " + srvRecord);
                }
                for (SrvRecord record : sortedSet) {
                    resultQueue.add(record);
                }

                all.close();

                return resultQueue;
            }
        } catch (Exception e) {
            logger.error("Exception: ", e);
        }
        // Reached when the answer has no attributes or any exception is thrown, including a record
        // that fails to parse.
        resultQueue.add(new SrvRecord(10, 100, 5060, domain));
        return resultQueue;
    }

    private static SrvRecord parseSrvRecord(String srv) {
        if (logger.isDebugEnabled()) logger.debug("Create SRV object from string " + srv);
        // Expects "priority weight port target." with single spaces between fields. For 10, 60,
        // 5060 and a host ending in a dot, the record gets 10, 60, 5060 and the host without that
        // dot. Fewer fields or a non-number throw, and lookup catches that.
        String[] split = srv.split(" ");
        int priority = Integer.parseInt(split[0]);
        int weight = Integer.parseInt(split[1]);
        int port = Integer.parseInt(split[2]);
        String host = split[3].substring(0, split[3].length() - 1);
        SrvRecord result = new SrvRecord(priority, weight, port, host);
        return result;
    }
}
