/*
 * Calls SipUtils static helpers. formatDate output is only printed, while toPlainAddress is
 * checked to reduce tel and sip header values to the bare number or user name.
 */
package com.norvanix.sip.simple.tests;

import com.norvanix.sip.simple.SipUtils;

import java.util.Date;

import org.testng.Assert;
import org.testng.annotations.Test;

public class PhoneNumberTest {

    @Test
    public void testFormatDate() {
        String date = SipUtils.formatDate(new Date());
        System.out.println(date);
    }

    @Test
    public void testPhoneNumberExtraction(){
        String input1 = "<tel:0100000007;phone-context=carrier.example;tag=201201040919524_2121841>";
        // Brackets, the tel: scheme and every ;parameter are dropped, leaving "0100000007".
        Assert.assertEquals(SipUtils.toPlainAddress(input1), "0100000007");
        String input2 = "<tel:0100000007;phone-context=carrier.example>";
        Assert.assertEquals(SipUtils.toPlainAddress(input2), "0100000007");
        String input3 = "<tel:+10000000008;tag=46-65258-2-tp>";
        // A leading + is kept as part of the number.
        Assert.assertEquals(SipUtils.toPlainAddress(input3), "+10000000008");

        String sipInput = "<sip:john_doe@sip.example>;tag=47-80736-2-tp";
        // For sip: the user part before @ is returned, and the tag after the closing bracket is
        // ignored.
        Assert.assertEquals(SipUtils.toPlainAddress(sipInput), "john_doe");
    }
}
