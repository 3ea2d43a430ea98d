/*
 * Loads RTSP credentials from conf/rtsp.auth into a map keyed by URL, when the class initializes
 * and again on each reloadConfig call, and answers lookups by exact URL. Each line must hold
 * exactly three space-separated fields: URL, username and password.
 */
package com.norvanix.sdk.config;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspCredentials {

    private static final Logger log = LoggerFactory.getLogger("RtspCredentials");

    Map<String, RtspCredential> credentials = new HashMap<>();
    /**
     * Created eagerly at class load, so the credential file is read before the first getInstance
     * call.
     */
    private static RtspCredentials rtspCredentials = new RtspCredentials();

    public static RtspCredentials getInstance() {
        if (rtspCredentials == null) {
            rtspCredentials = new RtspCredentials();
        }

        return rtspCredentials;
    }

    private RtspCredentials() {
        reloadConfig();
    }

    public RtspCredential getCredential(String url) {
        return credentials.get(url);
    }

    public void reloadConfig() {
        // The map is cleared first, so a failed read leaves it empty or holding only the rows read
        // before the failure.
        credentials.clear();
        try {
            FileInputStream in = new FileInputStream(Config.getFullPath("conf/rtsp.auth"));
            String data = IOUtils.toString(in);
            for (String row : data.split("\n")) {
                String[] splits = row.split(" ");
                if (splits.length != 3) {
                    // the row is not logged since it may contain a password
                    log.warn("RTSP credential has wrong format");
                    continue;
                }
                // A URL appearing on several rows keeps the credentials from the last one.
                credentials.put(splits[0], new RtspCredential(splits[0], splits[1], splits[2]));
            }
            log.info("RTSP credentials loaded: " + credentials.size());
        } catch (Exception e) {
            log.error("Error load RTSP credentials", e);
        }

    }

    public class RtspCredential {
        private String url;
        private String username;
        private String password;

        public RtspCredential(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public String getUrl() {
            return url;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
