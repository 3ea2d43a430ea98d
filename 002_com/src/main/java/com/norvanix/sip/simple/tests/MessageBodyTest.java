/*
 * Parses CPIM text (headers, a blank line, then content) with CpimMessage.parse. It checks that
 * the headers encode back to the same length and that the content is kept exactly as written.
 * These tests use JUnit rather than TestNG.
 */
package com.norvanix.sip.simple.tests;

import com.norvanix.sip.simple.CpimMessage;

import junit.framework.Assert;

import org.junit.Test;

public class MessageBodyTest {
    @Test
    public void testBodyWithPlainText() {
        // Every header line, the last one included, ends in CRLF, so the expected length counts
        // six CRLFs.
        String headers = "From: <sip:test_user141@sip.example>\r\n" +
                "To: <sip:test_user145@sip.example>\r\n" +
                "Content-Disposition: Message\r\n" +
                "DateTime: 2012-04-26T08:48:37\r\n" +
                "Content-Type: text/plain;charset=\"UTF-8\"\r\n" +
                "Content-Length: 1\r\n";

        String content =
                "j\r\n" +
                        "\r\n";

        // The CRLF inserted between the two strings is the blank line that separates headers from
        // content.
        CpimMessage msg = CpimMessage.parse(headers + "\r\n" + content);

        // Only lengths are compared, so encodeHeaders can reorder headers or change their case and
        // still pass, as long as each line keeps its CRLF.
        Assert.assertEquals(msg.encodeHeaders().length(), headers.length());
        // Content is expected verbatim with both trailing CRLFs, even though Content-Length
        // declares 1.
        Assert.assertEquals(msg.getContent(), content);
    }

    @Test
    public void testBodyWithDateHeader() {
        // A second header mix: DateTime ends in Z, and Content-Description appears where the first
        // test had Content-Disposition.
        String headers =
                "To: <sip:demo_user46@sip1.example>\r\n" +
                "From: <sip:demo_user47@sip1.example>\r\n" +
                "DateTime: 2011-12-20T07:29:20Z\r\n" +
                "Content-Type: text/plain\r\n" +
                "Content-Description: Message\r\n" +
                "Content-Length: 2\r\n";
        String content = "23\r\n";
        CpimMessage msg = CpimMessage.parse(headers + "\r\n" + content);
        Assert.assertEquals(msg.encodeHeaders().length(), headers.length());
        Assert.assertEquals(msg.getContent(), content);
    }

    @Test
    public void testMultipartImdn() {
        String body = "Content-Type: message/imdn+xml\r\n" +
                "Content-Length: 292\r\n" +
                "\r\n" +
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><imdn><message-id>97f56b5c-a87c-49f8</message-id><datetime>2013-08-20T18:17:03Z</datetime><recipient-uri>sip:demo_user52@sip1.example</recipient-uri><delivery-notification><status><failed></failed></status></delivery-notification></imdn>\r\n\r\n" +
                "--++\r\n" +
                "Content-Type: message/imdn+xml\r\n" +
                "Content-Length: 292\r\n" +
                "\r\n" +
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><imdn><message-id>97f56b5c-a87c-49f8</message-id><datetime>2013-08-20T18:17:03Z</datetime><recipient-uri>sip:demo_user59@sip1.example</recipient-uri><delivery-notification><status><failed></failed></status></delivery-notification></imdn>\r\n\r\n" +
                "--++--\r\n";
        // No assertion: the test passes if parse does not throw on a body that starts with part
        // headers rather than a boundary line.
        CpimMessage msg = CpimMessage.parse(body);
        System.out.println(msg);
    }
}
