/*
 * Builds raw SIP MESSAGE requests as text and parses them with the agent's message factory. It
 * then checks how PagerModeClient extracts a SimpleMessage and how MessageConverter turns one into
 * an InstantMessage. The constructor sets the global Settings values and wires a SipUserAgent to
 * its SipFactoryHelper before creating the client, so all tests use the same service. Each test
 * goes from request text to Request to SimpleMessage. Two tests go further to an InstantMessage
 * and assert its body text or IMDN state.
 */
package com.norvanix.sip.simple.tests;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.InstantMessageState;
import com.norvanix.sip.SipFactoryHelper;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.simple.MessageConverter;
import com.norvanix.sip.simple.SimpleMessage;
import com.norvanix.sip.simple.PagerModeClient;

import javax.sip.message.Request;

import org.testng.Assert;
import org.testng.annotations.Test;

public class InstantMessageTest {
    /**
     * Client under test; its getSipUserAgent() chain also supplies the message factory used to
     * parse each raw request.
     */
    PagerModeClient service;

    /**
     * Settings values are written process-wide before any SIP object is created, so other tests in
     * the same JVM see them too.
     */
    public InstantMessageTest() throws Exception {
        //base init block
        Settings.PORT_FROM.setValue(1);
        Settings.PORT_TO.setValue(2);
        Settings.USER_AGENT.setValue("F");
        ClientConfig config = new ClientConfig("name", "", "sip.example", 123);
        SipUserAgent sipUserAgent = new SipUserAgent();
        // The helper receives the agent and is then stored on it, so both refer to each other
        // before PagerModeClient is built on top.
        sipUserAgent.setSipFactoryHelper(new SipFactoryHelper(sipUserAgent));

        service = new PagerModeClient(sipUserAgent);
    }

    @Test
    public void testExtractsFromAndTo() throws Exception {
        // Two-part body whose boundary "++" matches the Content-Type header below: push XML first,
        // then a text/plain part carrying "Test 8".
        String body = "--++\r\n" +
                "Content-Type: application/vnd.oma.push\r\n" +
                "Content-Length: 254\r\n" +
                "\r\n" +
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<sms-services xmlns=\"urn:vas:params:xml:ns:sms-services\"><sms-service action=\"delivery_sm-indicate\"><dmi><dmi-data message-id=\"gsm-0000504220-000\" Data-Length=\"7\" /></dmi></sms-service></sms-services>\r\n" +
                "--++\r\n" +
                "Content-Type: text/plain\r\n" +
                "Content-Length: 7\r\n" +
                "\r\n" +
                "Test 8\r\n" +
                "\r\n" +
                "--++--\r\n";

        // Content-Length is computed with body.length(), which counts chars; every character in
        // the body is ASCII, so this equals its byte count.
        String header = "MESSAGE sip:test_user141@203.0.113.1:30009 SIP/2.0\r\n" +
                "Via: SIP/2.0/UDP 203.0.113.2:5060;branch=z9hG4bK1em1o93050a0lfs981s1.1\r\n" +
                "To: <tel:0100000001;phone-context=carrier.example>\r\n" +
                "CSeq: 8397 MESSAGE\r\n" +
                "From: <tel:+10000000006;tag=46-65258-2-tp>\r\n" +
                "Call-ID: " +
                "526793516-ri-46-65258-2IMN1\n" +
                "Contact: <sip:46-65258-1@203.0.113.2:5060;transport=udp>\r\n" +
                "Content-Type: multipart/mixed;boundary=\"++\"\r\n" +
                "Max-Forwards: 67\r\n" +
                "Accept-Contact: *;+g.oma.sip-im;+g.oma.pusheventapp=\"sms.ua\"\r\n" +
                "P-Called-Party-ID: <tel:0100000001>\r\n" +
                "Message-Type: deliver_sm\r\n" +
                "User-Agent: IM-serv\r\n" +
                "Content-Length: " + body.length() + "\r\n"
                + "\r\n";

        String full = header + body;
        // createRequest parses the whole text, headers and body, into a javax.sip Request; a
        // malformed request makes it throw ParseException and the test fails.
        Request request = service.getSipUserAgent().getSipFactoryHelper().getMessageFactory().createRequest(full);
        SimpleMessage messageAsn;
        messageAsn = service.extractSimpleMessage(request);
        Assert.assertNotNull(messageAsn);
        // Angle brackets are stripped but URI parameters stay:
        // "<tel:+10000000006;tag=46-65258-2-tp>" becomes "tel:+10000000006;tag=46-65258-2-tp".
        Assert.assertEquals(messageAsn.getFrom(), "tel:+10000000006;tag=46-65258-2-tp");
        // The phone-context parameter is kept on the To address in the same way.
        Assert.assertEquals(messageAsn.getTo(), "tel:0100000001;phone-context=carrier.example");

        System.out.println(messageAsn);

    }

    @Test
    public void testExtractsSipUri() throws Exception {
        String phoneOn1 = "test_user146";
        String localIp = "192.168.1.5";
        String hostname = "sip.example";
        int localPort = 30000;

        // CPIM payload with its own From, To, DateTime and Content-type headers, then a blank
        // line, then the text.
        String message = "From: <sip:john_doe@sip.example>\r\n" +
                "To: <sip:adhoc@sip.example>\r\n" +
                "DateTime: 2012-01-09T06:48:16\r\n" +
                "Content-type: text/plain\r\n" +
                "Content-Length: 5\r\n" +
                "\r\n" +
                "Hello from Buzz\r\n";

        // Here Content-Length is the UTF-8 byte length of the payload rather than its char count,
        // and Content-Type Message/CPIM labels that payload.
        String headers = "MESSAGE sip:" + phoneOn1 + "@" + localIp + ":" + localPort + " SIP/2.0" + "\r\n" +
                "Via: SIP/2.0/UDP " + localIp + ":5060;branch=z9hG4bK318mk21020217gc5f7m1.1" + "\r\n" +
                "To: <sip:" + phoneOn1 + "@" + hostname + ">" + "\r\n" +
                "CSeq: 8605 MESSAGE" + "\r\n" +
                "From: \"john_doe\" <sip:john_doe@" + hostname + ">;tag=47-80736-2-tp" + "\r\n" +
                "Call-ID: 92698099-ri-47-80736-2IMN2" + "\r\n" +
                "Contact: <sip:47-80736-1@" + localIp + ":5060;transport=udp>" + "\r\n" +
                "Content-Type: Message/CPIM" + "\r\n" +
                "Max-Forwards: 67" + "\r\n" +
                "Accept-Contact: *;+g.oma.sip-im" + "\r\n" +
                "P-Called-Party-ID: <sip:" + phoneOn1 + "@" + hostname + ">" + "\r\n" +
                "P-Asserted-Identity: <sip:john_doe@sip.example>,<tel:0100000003>" + "\r\n" +
                "P-Access-Network-Info: IEEE-802.16; wimax-location=000040650014" + "\r\n" +
                "Message-Type: Submit_sm" + "\r\n" +
                "User-Agent: SWD-V100" + "\r\n" +
                "Content-Length: " + message.getBytes("UTF-8").length + "\r\n" +
                "" + "\r\n";

        String full = headers + message;
        Request request = service.getSipUserAgent().getSipFactoryHelper().getMessageFactory().createRequest(full);
        SimpleMessage messageAsn = service.extractSimpleMessage(request);
        Assert.assertNotNull(messageAsn);
        Assert.assertEquals(messageAsn.getFrom(), "sip:john_doe@sip.example");
        // The To header has no tag, so the bracketed URI is expected unchanged.
        Assert.assertEquals(messageAsn.getTo(), "sip:test_user146@sip.example");

        System.out.println(messageAsn);
    }

    @Test
    public void testReplyBody() throws Exception{

        // Complete request in one string; Content-Length 420 is written by hand rather than
        // computed, so editing the body means updating it.
        String full = "MESSAGE sip:jane.roe@203.0.113.3:31000 SIP/2.0\r\n" +
                "Via: SIP/2.0/UDP 203.0.113.2:5060;branch=z9hG4bK80d37m0088egn2tt1460.1\r\n" +
                "To: <tel:0100000005;phone-context=carrier.example>\r\n" +
                "CSeq: 3777 MESSAGE\r\n" +
                "From: <tel:+10000000004;tag=47-111936-2-tp>\r\n" +
                "Call-ID: 418702829-ri-47-111936-2IMN2\r\n" +
                "Contact: <sip:47-111936-1@203.0.113.2:5060;transport=udp>\r\n" +
                "Content-Type: multipart/mixed;boundary=\"++\"\r\n" +
                "Max-Forwards: 67\r\n" +
                "Accept-Contact: *;+g.oma.sip-im;+g.oma.pusheventapp=\"sms.ua\"\r\n" +
                "P-Called-Party-ID: <tel:0100000005>\r\n" +
                "User-Agent: GSM\r\n" +
                "Message-Type: deliver_sm\r\n" +
                "Content-Length: 420\r\n\r\n" +
                "--++\r\n" +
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
                "--++--\r\n";

        Request request = service.getSipUserAgent().getSipFactoryHelper().getMessageFactory().createRequest(full);
        SimpleMessage msg = service.extractSimpleMessage(request);
        // The converter gets a fresh SipUserAgent with no factory helper set, not the agent built
        // in the constructor.
        InstantMessage im = new MessageConverter(new SipUserAgent()).convertToInstantMessage(msg);
        // Only the text/plain part becomes the body, without its trailing CRLF and without the
        // push XML part.
        Assert.assertEquals(im.getBody(), "Thanks and wish you the same");
    }


    @Test
    public void testImdnFailedState() {
        // CPIM wrapper around an IMDN document whose delivery-notification status is
        // undeliverable.
        String message = "From: <tel:012345678>\r\n" +
                "To: <sip:demo_user52@sip1.example>\r\n" +
                "NS: imdn <urn:ietf:params:imdn>\r\n" +
                "imdn.Message-ID: smg-0000000027-000\r\n" +
                "Content-type: message/imdn+xml\r\n" +
                "Content-Disposition: notification\r\n" +
                "Content-Length: 381\r\n" +
                "\r\n" +
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<imdn xmlns=\"urn:ietf:params:xml:ns:imdn\">\r\n" +
                "<message-id>1e0fd7c0-32c0-43e3</message-id>\r\n" +
                "<datetime>2014-05-06T04:19:10Z</datetime>\r\n" +
                "<recipient-uri>tel:012345678</recipient-uri>\r\n" +
                "<original-recipient-uri>tel:012345678</original-recipient-uri>\r\n" +
                "<delivery-notification>\r\n" +
                "<status>\r\n" +
                "<undeliverable/>\r\n" +
                "</status>\r\n" +
                "</delivery-notification>\r\n" +
                "</imdn>\r\n";
        // Message-Type report_sm and Content-Type message/cpim frame the IMDN payload above.
        String headers = "MESSAGE sip:demo_user52@203.0.113.5:30000 SIP/2.0\r\n" +
                "Via: SIP/2.0/UDP 203.0.113.4:5060;branch=z9hG4bK9gr6o00060nguecfq6o0.1\r\n" +
                "To: <tel:0100000009;phone-context=iot.example>\r\n" +
                "CSeq: 4905 MESSAGE\r\n" +
                "From: <tel:012345678;phone-context=iot.example;tag=35-5585-2-tp>\r\n" +
                "Call-ID: 634938913-ri-35-5585-2IMN1\r\n" +
                "Contact: <sip:35-5585-1@203.0.113.4:5060;transport=udp>\r\n" +
                "Content-Type: message/cpim\r\n" +
                "Max-Forwards: 67\r\n" +
                "Accept-Contact: *;+g.oma.sip-im;+g.oma.pusheventapp=\"sms.ua\"\r\n" +
                "P-Called-Party-ID: <tel:0100000009>\r\n" +
                "Message-Type: report_sm\r\n" +
                "User-Agent: IM-serv\r\n" +
                "Content-Length: 598\r\n" +
                "\r\n";

            // Exceptions from parsing or conversion are printed, not rethrown, so they do not fail
            // the test. A failed assertion throws AssertionError, which is an Error, so the catch
            // lets it through.
            try {
                Request request = service.getSipUserAgent().getSipFactoryHelper().getMessageFactory().createRequest(headers + message);
                SimpleMessage messageAsn = service.extractSimpleMessage(request);
                InstantMessage ims = new MessageConverter(new SipUserAgent()).convertToInstantMessage(messageAsn);
                // An undeliverable status is expected to map to IMDN_FAILED, compared against
                // getState() as a string.
                Assert.assertEquals(InstantMessageState.IMDN_FAILED.toString(), ims.getState());
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

}
