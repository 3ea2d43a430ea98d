/*
 * Defines file-extension constants and suffix checks used to classify media files by name. The
 * checks use case-sensitive endsWith, so only lower-case suffixes such as ".mp4" match.
 */
package com.norvanix.server.http;

public class MediaFileExtensions {
	
	public static final String JS_EXTENSION = ".js";
	
	public static final String CSS_EXTENSION = ".CSS";
	
	public static final String SWF_EXTENSION = ".SWF";
	
	public static final String XML_EXTENSION = ".XML";
	
	public static final String MP4_EXTENSION = ".mp4";
	
	public static final String MP3_EXTENSION = ".mp3";
	
	public static final String TS_EXTENSION = ".ts";
	
	public static final String FLV_EXTENSION = ".flv";
	
	public static final String WEBM_EXTENSION = ".webm";

    /**
     * Counts only paths ending in ".mp4", ".mp3" or ".webm" as streamable; ".MP4", ".ts" and
     * ".flv" return false.
     */
    public static boolean isStreamable(String filePath) {
        return filePath.endsWith(MP4_EXTENSION)
                || filePath.endsWith(MP3_EXTENSION)
                || filePath.endsWith(WEBM_EXTENSION);
    }

    public static boolean isMp4(String filePath) {
        return filePath.endsWith(MP4_EXTENSION);
    }
	
}
