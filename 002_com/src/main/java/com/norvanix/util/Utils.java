/*
 * Holds shared helpers: one static Jackson ObjectMapper configured once in a static block, thread
 * naming, and host name discovery that falls back through several sources in turn.
 */
package com.norvanix.util;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.TransferObjectSerializer;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.module.SimpleModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    public static final Logger log = LoggerFactory.getLogger(Utils.class);

    public static ObjectMapper objectMapper = new ObjectMapper();
    static {
        // The mapper leaves null properties out of JSON and writes each TransferObject through
        // TransferObjectSerializer. It is public and static, so any change to its settings affects
        // every user.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        SimpleModule customTransferObjectModule = new SimpleModule("transfetObjectSerializer", Version.unknownVersion());
        customTransferObjectModule.addSerializer(TransferObject.class, new TransferObjectSerializer());
        objectMapper.registerModule(customTransferObjectModule);
    }

    public static void setThreadName(String s, Thread thread) {
        // Appends the thread's id, so "worker" on a thread with id 42 becomes worker-42.
        thread.setName(s + "-" + thread.getId());
    }

    // Tries the setting, the HOSTNAME variable, /etc/hostname, then a reverse lookup of the configured IP
    public static String discoverHostName() {
        String hostname = Settings.WCSOAM_HOSTNAME.getValue();

        if (hostname == null || hostname.isEmpty()) {
            hostname = System.getenv("HOSTNAME");
        }

        if (hostname == null || hostname.isEmpty()) {
            try {
                // Takes the first line of /etc/hostname. An empty file gives null and a read error
                // is logged; either way the next step runs.
                hostname = Files.lines(Paths.get("/etc/hostname")).findFirst().orElse(null);
            } catch (Exception e) {
                log.error("Can not get hostname via /etc/hostname", e);
            }
        }

        if (hostname == null || hostname.isEmpty()) {
            try {
                // Reverse lookup of the configured IP. If it throws, the raw IP setting is
                // returned in place of a host name.
                hostname = InetAddress.getByName(Settings.IP.getValue()).getHostName();
                System.out.println("Read from dns ptr " + hostname);
            } catch (Exception e) {
                log.error("Can not get hostname via InetAddress.getByName(Settings.IP.getValue())", e);
                hostname = Settings.IP.getValue();
                System.out.println("Read from ip " + hostname);
            }
        }

        return hostname;
    }}
