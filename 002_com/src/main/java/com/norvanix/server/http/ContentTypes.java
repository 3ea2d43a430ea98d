/*
 * String constants for the MIME types this server sets as Content-Type, grouped so response code
 * can share one spelling of each.
 */
package com.norvanix.server.http;

public class ContentTypes {

    public final static String TEXT_HTML = "text/html";
    
    public final static String TEXT_PLAIN = "text/plain";
    
    public final static String TEXT_XML = "text/xml";
    
    public final static String TEXT_CSS = "text/css";
    
    public final static String APPLICATION_JSON = "application/json";
    
    public final static String APPLICATION_JAVASCRIPT = "application/x-javascript";
    
    public final static String APPLICATION_FLASH = "application/x-shockwave-flash";
    
    public final static String APPLICATION_XML = "application/xml";
    
    public final static String APPLICATION_OCTET_STREAM = "application/octet-stream";
    
    public final static String VIDEO_MP4 = "video/mp4";

}
