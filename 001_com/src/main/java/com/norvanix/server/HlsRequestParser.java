/*
 * Pulls authentication values out of an HLS GET request's query string. Each getter decodes the
 * URI into a parameter map and picks the parameter named by a setting. Names match exactly or
 * ignoring case, depending on another setting, and the first value is taken. Any error is logged
 * and the default is returned: null for the token, "defaultApp" for the app key.
 */
package com.norvanix.server;

import com.norvanix.sdk.setting.Settings;

import java.util.List;
import java.util.Map;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to get HLS GET request parameters, such as token and appKey
 */
public class HlsRequestParser {

    private static final Logger log = LoggerFactory.getLogger ( "HLSServerHandler" );

    public static String getTokenFromRequest(HttpRequest request) {
        String token = null;
        try {
            // A trailing /video or /audio segment is stripped before decoding. For example,
            // "/s.m3u8?token=abc/video" yields the token "abc", not "abc/video".
            String uri = request.getUri().replaceAll("\\/(video|audio)$", "");
            QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
            Map<String, List<String>> map = queryStringDecoder.getParameters();
            if (log.isDebugEnabled()) log.debug("Request parameters:" + map);
            // With no parameter name configured, the token stays null and the map is never
            // searched.
            if (Settings.CLIENT_ACL_PROPERTY_NAME.getValue() != null) {
                List<String> tokenList;
                if (Settings.CASE_SENSITIVE_AUTH_MATCH.getValue()) {
                    tokenList = map.get(Settings.CLIENT_ACL_PROPERTY_NAME.getValue());
                } else {
                    tokenList = getParameterIgnoreCase(map, Settings.CLIENT_ACL_PROPERTY_NAME.getValue());
                }
                // When the parameter repeats, only its first value is used.
                token = tokenList != null ? tokenList.get(0) : null;
            }
        } catch (Exception e) {
            log.warn("Failed to parse token from request " + String.valueOf(request), e);
        }
        return token;
    }

    public static String getAppKeyFromRequest(HttpRequest request) {
        String appKey = "defaultApp";
        try {
            QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.getUri());
            Map<String, List<String>> map = queryStringDecoder.getParameters();
            if (log.isDebugEnabled()) log.debug("Request parameters:" + map);
            if (Settings.CLIENT_APPKEY_PROPERTY_NAME.getValue() != null) {
                List<String> appKeyList;
                if (Settings.CASE_SENSITIVE_AUTH_MATCH.getValue()) {
                    appKeyList = map.get(Settings.CLIENT_APPKEY_PROPERTY_NAME.getValue());
                } else {
                    appKeyList = getParameterIgnoreCase(map, Settings.CLIENT_APPKEY_PROPERTY_NAME.getValue());
                }
                // A configured name that is absent from the request falls back to "defaultApp",
                // the same value used when no name is configured.
                appKey = appKeyList != null ? appKeyList.get(0) : "defaultApp";
            }
        } catch (Exception e) {
            log.warn("Failed to parse appKey from request " + String.valueOf(request), e);
        }
        return appKey;
    }

    /**
     * Linear scan that returns the first key equal to propertyName, ignoring case. If both "Token"
     * and "token" are present, the map's iteration order decides which one wins. Returns null when
     * no key matches.
     */
    public static List<String> getParameterIgnoreCase(Map<String, List<String>> map, String propertyName) {
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(propertyName)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
