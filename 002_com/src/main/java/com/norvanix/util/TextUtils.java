package com.norvanix.util;

/**
 * Text sent to clients.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * @return the text without control characters and angle brackets, so it can be shown in a
     * page as is; null stays null
     */
    public static String sanitize(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Characters are dropped, not escaped: "<b>x</b>" becomes "bx/b". Ampersands and
            // quotes pass through unchanged.
            if (!Character.isISOControl(c) && c != '<' && c != '>') {
                out.append(c);
            }
        }
        return out.toString();
    }
}
