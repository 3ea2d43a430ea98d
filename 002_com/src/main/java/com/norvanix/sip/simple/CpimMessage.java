/*
 * Turns a CPIM body into plain headers, an IMDN namespace and content, and writes it back out.
 * parse splits the text on CRLF and treats lines before the first empty line as headers. It
 * gathers imdn-prefixed headers into one ImdnNamespace and keeps everything after that line as
 * content. encode writes the namespaces, then the plain headers, then a blank line and the
 * content. getContentType, isImdnMessage and isMultipart all go through findHeaderByName, so they
 * need a Content-Type header among the plain headers.
 */
package com.norvanix.sip.simple;

import com.norvanix.sip.simple.namespace.AbstractNamespace;
import com.norvanix.sip.simple.namespace.imdn.ImdnNamespace;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpimMessage {

    private static Logger LOG = LoggerFactory.getLogger("CpimBodyPart");

    private String content;

    /**
     * Headers without a namespace prefix, in the order parsed or added; encodeHeaders writes each
     * as subject, colon, value and CRLF.
     */
    private List<SipHeaderNames> headers;
    /**
     * Written before the plain headers by encode; parse adds at most one entry, the IMDN
     * namespace.
     */
    private List<AbstractNamespace> namespaces;

    public CpimMessage() {
        // Content starts empty rather than null, so encode writes the blank separator line unless
        // setContent(null) is called.
        this.content = "";
        this.headers = new ArrayList<>();
        this.namespaces = new ArrayList<>();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the live list, so a caller's changes show up in later encodes and lookups.
     */
    public List<SipHeaderNames> getHeaders() {
        return headers;
    }

    public static CpimMessage parse(String cpimBody) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("parse: {}", cpimBody);
        }
        CpimMessage cpimMessage = new CpimMessage();
        // String.split drops trailing empty strings, so blank lines at the very end are lost here
        // and partly restored after the loop.
        String[] fragments = cpimBody.split("\r\n");

        boolean contentDetected = false;
        // One namespace object collects every imdn header; it is attached only if at least one was
        // seen.
        ImdnNamespace namespace = new ImdnNamespace();
        boolean hasImdnNamespace = false;
        for (String fragment : fragments) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("fragment: {}", fragment);
            }
            // Once the blank line is seen, each later line, blank or not, is content, and its CRLF
            // is put back.
            if (contentDetected) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("contentDetected: {}", cpimMessage.content);
                }
                cpimMessage.content = cpimMessage.content + fragment + "\r\n";
                continue;
            }
            // an empty line separates the headers from the content
            if (fragment.length() == 0) {
                contentDetected = true;
                continue;
            }
            // Each header line must contain a colon; without one, indexOf gives -1 and substring
            // throws.
            int separatorIndex = fragment.indexOf(":");
            String subject = fragment.substring(0, separatorIndex);
            SimpleHeader header = new SimpleHeader(subject, fragment.substring(separatorIndex + 1).trim());
            // A dot before the colon marks a prefix: "imdn.Message-ID: 34" goes to the namespace,
            // while other prefixes land in neither list.
            int prefixIndex = subject.indexOf(".");
            if (prefixIndex > -1) {
                // prefixed headers belong to a namespace; only "imdn" is collected
                String prefix = subject.substring(0, prefixIndex);
                if ("imdn".equals(prefix)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("addHeader {}", header);
                        LOG.debug("prefix: {}", prefix);
                    }
                    namespace.addHeader(header);
                    hasImdnNamespace = true;
                }
            } else {
                cpimMessage.headers.add(new SimpleHeader(subject, fragment.substring(separatorIndex + 1).trim()));
            }
        }

        if (hasImdnNamespace) {
            LOG.debug("hasImdnNamespace true");
            cpimMessage.addNamespace(namespace);
        }
        // Worked case: "Content-Type: text/plain\r\n\r\nHi\r\n\r\n" splits to three fragments,
        // content becomes "Hi\r\n", and this step makes it "Hi\r\n\r\n" again.
        if (cpimBody.endsWith("\r\n\r\n") && cpimMessage.content.endsWith("\r\n")) {
            cpimMessage.content += "\r\n";
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("cpimBody:\n {}", cpimMessage.encode());
            LOG.debug("defaultHeaders: " + cpimMessage.headers);
            LOG.debug("cpimNamespaces: " + cpimMessage.namespaces);
        }

        return cpimMessage;
    }

    public void addHeader(String subject, String value) {
        headers.add(new SimpleHeader(subject, value));
    }

    public void addNamespace(AbstractNamespace namespace) {
        namespaces.add(namespace);
    }

    public String encodeHeaders() {
        LOG.debug("encodeHeaders");
        StringBuffer sb = new StringBuffer();
        for (SipHeaderNames simpleHeader : headers) {
            sb.append(simpleHeader.getDateTime());
        }
        return sb.toString();
    }

    private String encodeNamespaces() {
        LOG.debug("encodeCpimNamespaces");
        StringBuffer sb = new StringBuffer();
        for (AbstractNamespace namespace : namespaces) {
            sb.append(namespace.encode());
        }
        return sb.toString();
    }

    /**
     * Output order is namespaces, plain headers, CRLF, then content, for example "Content-Type:
     * text/plain\r\n\r\nHi\r\n".
     */
    public String encode() {
        LOG.debug("encode");
        StringBuffer sb = new StringBuffer();
        sb.append(encodeNamespaces());
        sb.append(encodeHeaders());
        if (content != null) {
            sb.append("\r\n");
            sb.append(content);
        }
        return sb.toString();
    }

    /**
     * Compares subjects ignoring case and returns the first match, or null when none matches.
     */
    public SipHeaderNames findHeaderByName(String headerName) {
        LOG.debug("findHeaderByName {}", headerName);
        for (SipHeaderNames simpleHeader : headers) {
            if (headerName.equalsIgnoreCase(simpleHeader.getSubject())) {
                LOG.debug("return {}", simpleHeader);
                return simpleHeader;
            }
        }
        return null;
    }

    /**
     * Same lookup over namespaces by prefix, ignoring case; null when none matches.
     */
    public AbstractNamespace findNamespaceByPrefix(String prefix) {
        LOG.debug("findNamespaceByPrefix {}", prefix);
        for (AbstractNamespace namespace : namespaces) {
            if (prefix.equalsIgnoreCase(namespace.getPrefix())) {
                LOG.debug("return {}", namespace);
                return namespace;
            }
        }
        return null;
    }

    public String getContentType() {
        // With no Content-Type header, findHeaderByName returns null and this throws
        // NullPointerException.
        return findHeaderByName("Content-Type").getContentType();
    }

    public boolean isImdnMessage() {
        // Needs an exact match ignoring case, so a value with parameters after the type does not
        // count.
        return ContentTypes.MESSAGE_IMDN.equalsIgnoreCase(getContentType());
    }

    public boolean isMultipart() {
        // Substring test, so "multipart/mixed; boundary=x" matches; this comparison is
        // case-sensitive.
        return getContentType().contains(ContentTypes.MULTIPART_MIXED);
    }
}
