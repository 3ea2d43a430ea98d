package com.norvanix.server.remote.vod;

public class VodUrls {

    public static boolean isVodUrl(String uri) {
        return uri.contains("vod://") && uri.length() > "vod://".length();
    }

    public static boolean isVodLiveUrl(String uri) {
        return uri.startsWith("vod-live://") && uri.length() > "vod-live://".length();
    }

    public static String extractVodPath(String uri) {
        if (uri.contains("vod://")) {
            return uri.split("vod://")[1];
        } else {
            return uri.split("vod-live://")[1];
        }
    }
}
