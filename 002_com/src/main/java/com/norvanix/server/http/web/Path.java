/*
 * Holds string constants for the web layer's URL prefixes, request parameter names, action values
 * and filesystem locations. The directory and page constants are resolved once, through
 * Config.getFullPath, when the class is first loaded, so later configuration changes do not affect
 * them.
 */
package com.norvanix.server.http.web;

import com.norvanix.sdk.config.Config;

/**
 * Path constants.
 */
public class Path {

    //urls
    public static final String CLIENT_PATH = "/client2";
    public static final String EMBED_PLAYER = "/embed_player";
    public static final String CLIENT_RECORDS_PATH = "/client/records";
    public static final String SHARED_PATH = "/shared";
    public static final String WEB_PATH = "/web";
    /**
     * Unlike the prefixes above, API and UPLOAD carry no leading slash, so they are bare path
     * segments rather than full prefixes.
     */
    public static final String API = "api";
    public static final String UPLOAD = "upload";

    /**
     * ADMIN_DIR already ends in "/", so the page paths built from it at 24 to 26 contain a doubled
     * separator, for example ".../web//login.html".
     */
    public static final String ADMIN_DIR = Config.getFullPath("web") + "/";
    public static final String CLIENT_DIR = Config.getFullPath("client2") + "/";
    /**
     * Points at a single HTML file inside the client2 tree, not at a directory, despite the _DIR
     * suffix.
     */
    public static final String EMBED_PLAYER_DIR = Config.getFullPath("client2") + "/examples/demo/streaming/embed_player/player.html";
    public static final String RECORDS_DIR = Config.getFullPath("records") + "/";
    public static final String ACTIVATION_PAGE = ADMIN_DIR + "/activation.html";
    public static final String NOT_FOUND_PAGE = ADMIN_DIR + "/404.html";
    public static final String LOGIN_PAGE = ADMIN_DIR + "/login.html";
    public static final String ADMIN_LOCATION = "/admin/";
    public static final String DEMO_FILE = "demo.html";
    public static final String HEALTH_CHECK = "health-check";
    public static final String REST_PATH = "rest";
    public static final String REST_API_PATH = "/rest-api/";
    /**
     * The constants from here on are query parameter names; STAT_ACTION through DECRYPT_TOKEN are
     * values of the "action" parameter.
     */
    public static final String ACTION_PARAMETER = "action";
    public static final String FORMAT_PARAMETER = "format";

    public static final String STAT_ACTION = "stat";
    public static final String INFO_ACTION = "info";
    public static final String SERVER_LIST_ACTION = "server_list";
    public static final String DECRYPT_TOKEN = "decrypt_token";
}
