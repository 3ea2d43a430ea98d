/*
 * TestNG smoke test that builds a SipUserAgent and SipFactoryHelper and calls
 * createPAssertedIdentityList with a bare name and a tel URI; it passes when nothing is thrown.
 */
package com.norvanix.sip.test;

import com.norvanix.sip.SipFactoryHelper;
import com.norvanix.sip.SipUserAgent;

import java.text.ParseException;

import javax.sip.PeerUnavailableException;

import org.testng.annotations.Test;

public class SipMessageSenderTest {

    @Test
    public void testSendMessage() throws PeerUnavailableException, ParseException {
        SipUserAgent sipUserAgent = new SipUserAgent();
        SipFactoryHelper sipFactoryHelper = new SipFactoryHelper(sipUserAgent);
        sipFactoryHelper.createPAssertedIdentityList("ddd,tel:123");
    }
}
