/*
 * Builds a MessageConverter on a SipUserAgent whose WCS client is a mock, then drives its
 * recipient parsing and multipart splitting. The constructor sets global Settings, wraps the
 * config in MockSipMediaClient, and returns that client from an anonymous getWCSClient override.
 * The nested test splits a message/sip part and casts the first part to CpimMessage. It then
 * re-parses that part's content with the NIST parser to show a complete SIP request is recovered.
 */
package com.norvanix.sip.simple.tests;

import com.norvanix.media.test.mock.MockSipMediaClient;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.SipFactoryHelper;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.simple.CpimMessage;
import com.norvanix.sip.simple.MessageConverter;

import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.parser.StringMsgParser;

import java.util.List;

import org.testng.Assert;
import org.testng.annotations.Test;

public class SipSimpleTest {

    MessageConverter service;

    public SipSimpleTest() throws Exception {
        //base init block
        Settings.PORT_FROM.setValue(1);
        Settings.PORT_TO.setValue(2);
        Settings.USER_AGENT.setValue("F");
        // The agent's client is a mock that holds this config, which the SIP factory helper reads.
        ClientConfig config = new ClientConfig("name", "", "sip.example", 123);
        WCSClient client = new MockSipMediaClient("SipSimpleTest", config);
        // The anonymous subclass captures the local client, so that variable must stay effectively
        // final.
        SipUserAgent sipUserAgent = new SipUserAgent() {
            @Override
            public WCSClient getWCSClient() {
                return client;
            }
        };
        // The agent and helper reference each other, and MessageConverter is built only after this
        // link is made.
        sipUserAgent.setSipFactoryHelper(new SipFactoryHelper(sipUserAgent));

        service = new MessageConverter(sipUserAgent);


    }

    @Test
    public void testRecipients() throws Exception{
        InstantMessage im = new InstantMessage();
        // Comma-separated list that mixes a tel URI, a sip URI and a bare name; the parsed result
        // is discarded, so only a throw fails the test.
        im.setRecipients("tel:123,sip:login@domain.com,tommy");
        service.parseRecipients(im.getRecipients());
    }

    /**
     * Running main executes only the constructor setup, so the wiring can be exercised without a
     * test runner.
     */
    public static void main(String[] args) throws Exception{
        SipSimpleTest test = new SipSimpleTest();

    }

    @Test
    public void testPlaceholder() throws Exception{

    }

    @Test
    void testNestedSipMessage() throws Exception{
        // Despite its name this holds the Content-Type value, whose boundary42 matches the
        // delimiters below.
        String bodyMessage = "multipart/mixed; boundary=\"boundary42\"";
        // A single part of type message/sip holding a full SIP MESSAGE, whose own body is CPIM
        // headers, a blank line and the text "j".
        String multipartBody = "--boundary42\r\n" +
                "Content-Type:message/sip\r\n" +
                "\r\n" +
                "MESSAGE sip:test_user145@sip.example SIP/2.0\r\n" +
                "To: sip:test_user145@sip.example\r\n" +
                "Cseq: 3766 MESSAGE\r\n" +
                "From: test_user141 <sip:test_user141@sip.example>;tag=47-107818-2-tp\r\n" +
                "Call-ID: 1093219064-ri-47-107818-2IMN2\r\n" +
                "Content-Type: Message/CPIM\r\n" +
                "Max-Forwards: 70\r\n" +
                "P-Served-User: <sip:test_user145@sip.example>;sescase=term;regstate=unreg;s_aliasid=\"tel:0100000002\"\r\n" +
                "Content-Length: 193\r\n" +
                "Accept-Contact: *;+g.oma.sip-im\r\n" +
                "P-Called-Party-ID: <sip:test_user145@sip.example>\r\n" +
                "P-Asserted-Identity: sip:test_user141@sip.example,tel:0100000001\r\n" +
                "User-Agent: ExamplePhone 4G D2Tech VPORT VPORT_B_2_1_0\r\n" +
                "Message-Type: submit_sm\r\n" +
                "P-User-Database: hss1.carrier.example\r\n" +
                "\r\n" +
                "From: <sip:test_user141@sip.example>\r\n" +
                "To: <sip:test_user145@sip.example>\r\n" +
                "Content-Disposition: Message\r\n" +
                "DateTime: 2012-04-26T08:48:37\r\n" +
                "Content-Type: text/plain;charset=\"UTF-8\"\r\n" +
                "Content-Length: 1\r\n" +
                "\r\n" +
                "j\r\n" +
                "\r\n" +
                "--boundary42--\r\n";

        // parseMultipartParts returns a raw List; the cast below expects the message/sip part to
        // come back as a CpimMessage whose content is the inner request.
        List parts =service.parseMultipartParts(bodyMessage, multipartBody);

        String body = ((CpimMessage) parts.get(0)).getContent();

        // The content is encoded as UTF-8 and fed to the NIST StringMsgParser; a non-null result
        // shows the inner request text came through the split intact.
        SIPMessage msg = new StringMsgParser().parseSIPMessage(body.getBytes("UTF-8"), true, false, null);

        Assert.assertNotNull(msg);

    }

    @Test
    public void testNoop() throws Exception{

    }

    @Test
    public void testEmpty() {

    }

}
