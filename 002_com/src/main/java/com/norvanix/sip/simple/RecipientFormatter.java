package com.norvanix.sip.simple;

import java.util.List;

/**
 * Writes a recipient list as an application/resource-lists+xml document (RFC 4826, with the
 * copyControl attribute of RFC 5364), the body part that names the recipients of a
 * multiple-recipient MESSAGE.
 */
public class RecipientFormatter {

    private static final RecipientFormatter instance = new RecipientFormatter();

    public static RecipientFormatter getInstance() {
        return instance;
    }

    /**
     * Every recipient is marked copyControl "to". An empty list gives an empty list element.
     */
    public String format(List<String> recipients) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        sb.append("<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\" xmlns:cp=\"urn:ietf:params:xml:ns:copycontrol\">\r\n");
        sb.append("<list>\r\n");
        for (String recipient : recipients) {
            sb.append("<entry uri=\"").append(escape(recipient)).append("\" cp:copyControl=\"to\"/>\r\n");
        }
        sb.append("</list>\r\n");
        sb.append("</resource-lists>\r\n");
        return sb.toString();
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again. Example: a&"b becomes a&amp;&quot;b.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
