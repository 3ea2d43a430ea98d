/*
 * Feeds a hand-built SimpleMessage with a two-part multipart/mixed push delivery into
 * MultipartMessageBodyConverter and checks that each body part becomes its own aggregated message.
 * The result is also printed for inspection.
 */
package com.norvanix.sip.simple.pushtests;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.simple.SimpleMessage;
import com.norvanix.sip.simple.message.cpim.MultipartMessageBodyConverter;

import org.testng.Assert;
import org.testng.annotations.Test;

public class PushMessageTest {


    @Test
    public void testDeliveryMessage() throws Exception {
        SimpleMessage msg = new SimpleMessage();
        // The boundary parameter "++" must match the "--++" delimiters in the body below, and
        // "--++--" closes the part list.
        msg.setContentType("multipart/mixed;boundary=\"++\"");
        // The first part is application/vnd.oma.push XML announcing a 28-byte message, and the
        // second is the 28-character text/plain reply it refers to.
        msg.setBody("--++\r\n" +
                "Content-Type: application/vnd.oma.push\r\n" +
                "Content-Length: 255\r\n" +
                "\r\n" +
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<sms-services xmlns=\"urn:vas:params:xml:ns:sms-services\">\r\n" +
                "<sms-service action=\"delivery_sm-indicate\">\r\n" +
                "<dmi>\r\n" +
                "<dmi-data message-id=\"gsm-0014862118-000\" Data-Length=\"28\" />\r\n" +
                "</dmi>\r\n" +
                "</sms-service>\r\n" +
                "</sms-services>\r\n" +
                "\r\n" +
                "--++\r\n" +
                "Content-Type: text/plain\r\n" +
                "Content-Length: 28\r\n" +
                "\r\n" +
                "Thanks and wish you the same\r\n" +
                "\r\n" +
                "--++--\r\n");
        msg.setFrom("<tel:+10000000004;tag=47-111936-2-tp>");
        msg.setTo("<tel:0100000005;phone-context=carrier.example>");
        msg.setMessageType("deliver_sm");

        MultipartMessageBodyConverter converter = new MultipartMessageBodyConverter(msg, null);
        InstantMessage instantMessage = converter.convert();
        // Expects one aggregated entry per body part, the push XML and the text reply, so two in
        // total.
        Assert.assertEquals(instantMessage.getAggregatedMessages().size(), 2);
        System.out.println(instantMessage.toString());

    }
}
