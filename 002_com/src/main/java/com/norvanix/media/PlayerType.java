/*
 * String names of player types, with case-insensitive checks of a given name against each name or
 * against a list.
 */
package com.norvanix.media;

import java.util.List;

public class PlayerType {
    public static final String WEBRTC = "WebRTC";
    public static final String FLASH = "Flash";
    public static final String MSE = "MSE";
    public static final String WS_PLAYER = "WSPlayer";
    public static final String HLS = "HLS";
    public static final String RTSP = "RTSP";
    public static final String VOD = "VOD";

    /**
     * Case is ignored, so "webrtc" matches WEBRTC; a null name returns false.
     */
    public static boolean isWebRtc(String playerType) {
        return WEBRTC.equalsIgnoreCase(playerType);
    }

    public static boolean isFlash(String playerType) {
        return FLASH.equalsIgnoreCase(playerType);
    }

    public static boolean isMse(String playerType) {
        return MSE.equalsIgnoreCase(playerType);
    }

    public static boolean isWsPlayer(String playerType) {
        return WS_PLAYER.equalsIgnoreCase(playerType);
    }

    public static boolean isHls(String playerType) {
        return HLS.equalsIgnoreCase(playerType);
    }

    public static boolean isRtsp(String playerType) {
        return RTSP.equalsIgnoreCase(playerType);
    }

    public static boolean isVod(String playerType) {
        return VOD.equalsIgnoreCase(playerType);
    }

    /**
     * An empty list gives false and a null name matches nothing; a null element in the list throws
     * NullPointerException.
     */
    public static boolean containsIgnoreCase(String playerType, List<String> playerTypes) {
        for (String pt: playerTypes) {
            if (pt.equalsIgnoreCase(playerType)) {
                return true;
            }
        }
        return false;
    }
}
