/*
 * Shared MIME type strings; CpimMessage compares its Content-Type to them, exactly ignoring case
 * for IMDN and by substring for multipart mixed.
 */
package com.norvanix.sip.simple;

public interface ContentTypes {
    String TEXT_PLAIN = "text/plain";
    String TEXT_HTML = "text/html";
    String MESSAGE_CPIM = "message/cpim";
    String MESSAGE_IMDN = "message/imdn+xml";
    String MULTIPART_MIXED = "multipart/mixed";
    String FS_SERVICE_XML = "application/fsservice+xml";
    String MESSAGE_SIP = "message/sip";
    String RESOURCE_LISTS_XML = "application/resource-lists+xml";
    String TEXT_XML = "text/xml";
    String OMA_PUSH = "application/vnd.oma.push";
}
