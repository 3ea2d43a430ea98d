/*
 * Produces a minimal HTML page holding one link whose zclient URL carries the room name and pin as
 * parameters. Both values are escaped for use inside a double-quoted attribute.
 */
package com.norvanix.sfu.zclient;

/**
 * Generates simplest page for joining conference via zclient,
 * using a zclient:// protocol link
 */
public class JoinPage {
    public static final String pageHeader = "<html lang=\"en\">\n" +
            "<head>\n" +
            "    <meta charset=\"UTF-8\">\n" +
            "    <title>Join zclient conference</title>\n" +
            "</head>\n" +
            "<body>";

    public static final String pageFooter = "</body>\n" +
            "</html>";

    /**
     * A null name or pin stays null through escapeHtml, and StringBuilder.append writes it as the
     * text null.
     */
    public static String buildJoinPage(String roomName, String roomPin) {
        StringBuilder sb = new StringBuilder();
        sb.append(pageHeader)
                .append("<a href=\"zclient://roomName=")
                .append(escapeHtml(roomName))
                .append("&roomPin=")
                .append(escapeHtml(roomPin))
                .append("\">Join conference in WCSZClient</a>")
                .append(pageFooter);
        return sb.toString();
    }

    // Escapes a value placed inside a double-quoted HTML attribute
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again. For example, a"b&c becomes a&quot;b&amp;c, whereas quote-first would give
        // a&amp;quot;b&amp;c.
        return value.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
