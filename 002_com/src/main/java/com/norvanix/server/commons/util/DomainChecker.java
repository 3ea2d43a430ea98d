/*
 * Decides whether the host in a request origin appears on a comma-separated allow list read from
 * settings. A single lazily created instance parses the list at construction and again whenever
 * the listener registered with SettingsLoader runs. checkDomain reads the parsed list and the
 * empty-origin flag under a shared lock, parses the origin as a URL, and compares its host with
 * each entry, either exactly or as a wildcard suffix. An empty list admits every origin that
 * parses.
 */
package com.norvanix.server.commons.util;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainChecker {
    private final static Logger log = LoggerFactory.getLogger("DomainChecker");

    /**
     * Created lazily by getInstance; the listener registered in the constructor keeps this one
     * instance in step with settings.
     */
    private static DomainChecker instance;
    
    /**
     * Entries must match this to be kept: lowercase letters, digits and hyphens, at least one dot,
     * and an optional leading "*.", so "Example.com" or "localhost" is skipped.
     */
    private static final Pattern domainRegex = Pattern.compile("^(\\*\\.)?((?!-))((xn--)?[a-z0-9][a-z0-9-_]{0,61}[a-z0-9]{0,1}\\.){1,}(xn--)?([a-z0-9\\-]{1,61}|[a-z0-9-]{1,30}\\.[a-z]{2,})$");

    /**
     * Raw setting text from the last rebuild, compared on reload so an unchanged value is not
     * parsed again.
     */
    private String allowedDomainsConfig = "";
    private boolean allowEmptyDomains = false;
    /**
     * Replaced by a new list on each rebuild rather than edited, so checkDomain can iterate a
     * reference it took under the lock after releasing it.
     */
    private ArrayList<String> domainsList = new ArrayList<String>();
    private final Object lock = new Object();

    /**
     * Loads once now, then registers the same loader with SettingsLoader so later setting changes
     * rebuild the list.
     */
    private DomainChecker() {
        loadAllowDomainsList();
        SettingsLoader.addListener(this::loadAllowDomainsList);
    }

    public static synchronized DomainChecker getInstance() {
        if (instance == null) {
            instance = new DomainChecker();
        }

        return instance;
    }

    private static boolean isWildcard(String domain) {
        return domain.indexOf("*.") == 0;
    }

    private static boolean validateDomain(String domain) {
        Matcher matcher = domainRegex.matcher(domain);
        return matcher.matches();
    }

    /**
     * Exact, case-sensitive match; a non-wildcard entry admits no subdomains.
     */
    private static boolean checkDomain(String host, String template) {
        return host.equals(template);
    }

    private static boolean checkDomainWildcard(String host, String template) {
        // Drops the leading "*.", so "*.example.com" yields the suffix "example.com".
        String hostSubString = template.substring(2);

        // lastIndexOf returns the last occurrence, so a host that also holds the suffix earlier, such
        // as "example.com.example.com", is tested at the position of its trailing suffix.
        int hostSubStringIndex = host.lastIndexOf(hostSubString);
        boolean isFound = hostSubStringIndex != -1;
        if (!isFound) {
            return false;
        }

        // A suffix found only in the middle of the host fails here: "example.com.other.org" holds
        // it at index 0 but does not end with it.
        boolean isAtEnd = host.endsWith(hostSubString);
        if (!isAtEnd) {
            return false;
        }

        // Index 0 means the host is the suffix itself, so "*.example.com" also admits
        // "example.com".
        boolean isTopLevelDomain = hostSubStringIndex == 0;
        if (isTopLevelDomain) {
            return true;
        }
        // Requires a label boundary: "a.example.com" (index 2, preceded by '.') passes, while
        // "badexample.com" (index 3, preceded by 'd') fails.
        if (host.charAt(hostSubStringIndex - 1) == '.') {
            return true;
        }
        return false;
    }

    private static boolean isDomainAllowed(String host, String allowedDomain) {
        if (isWildcard(allowedDomain)) {
            if (checkDomainWildcard(host, allowedDomain)) {
                return true;
            }
        } else {
            if (checkDomain(host, allowedDomain)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDomainEmpty(String origin) {
        return (origin == null || "".equals(origin));
    }

    /**
     * A null or empty origin returns the empty-origin flag, and an origin that does not parse as a
     * URL is refused; otherwise its host must match some entry, unless the list is empty.
     */
    public boolean checkDomain(String origin) {
        ArrayList<String> domainsList = null;
        boolean allowEmptyDomains = false;
        String host = null;
        // Both values are read together under the lock so they come from the same reload.
        synchronized(lock) {
            domainsList = this.domainsList;
            allowEmptyDomains = this.allowEmptyDomains;
        }

        if (isDomainEmpty(origin)) {
            return allowEmptyDomains;
        }

        URL originUrl = null;
        try {
            // A bare host such as "example.com" has no protocol and is rejected here; a WebSocket
            // address (ws://, wss://) is read as its http form, which java.net.URL knows.
            originUrl = new URL(origin.replaceFirst("^ws(s?)://", "http$1://"));
        } catch (MalformedURLException e) {
            log.info("Can't parse origin as URL " + origin);
            return false;
        }
        host = originUrl.getHost();

        // Reached only after the origin has parsed, so with no entries configured a malformed
        // origin is still refused while any parsable one passes.
        if (domainsList.isEmpty()) {
            return true;
        } else {
            for(String allowedDomain: domainsList) {
                if (isDomainAllowed(host, allowedDomain)) return true;
            }
            return false;
        }
    }

    /**
     * Runs at construction and on each settings notification; every write happens under the lock
     * that checkDomain reads with.
     */
    private void loadAllowDomainsList() {
        synchronized(lock) {
            // Read before the unchanged-text early return, so toggling only this flag still takes
            // effect.
            allowEmptyDomains = Settings.ALLOW_DOMAINS_ALLOW_EMPTY_ORIGIN.getValue();

            String allowedDomainsConfig = Settings.ALLOW_DOMAINS.getValue();
            // When the setting is null, equals is false here and the branch below clears the list,
            // keeping the cached text non-null.
            if (this.allowedDomainsConfig.equals(allowedDomainsConfig)) {
                return;
            }
            if (allowedDomainsConfig == null || "".equals(allowedDomainsConfig)) {
                this.allowedDomainsConfig = "";
                this.domainsList = new ArrayList<String>();
            } else {
                this.allowedDomainsConfig = allowedDomainsConfig;
                this.domainsList = new ArrayList<String>();
                // Entries are not trimmed: "a.com, b.com" keeps "a.com" and skips " b.com",
                // because the space fails the pattern.
                for (String domain : allowedDomainsConfig.split(",")) {
                    if (validateDomain(domain)) {
                        this.domainsList.add(domain);
                    } else {
                        log.info("allow_domain: " + domain + " - not a domain, skipping!");
                    }
                }
            }
        }
    }

}
