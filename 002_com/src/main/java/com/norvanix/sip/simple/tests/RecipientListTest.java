/*
 * Formats one tel and one sip recipient through the RecipientFormatter singleton and prints the
 * result; with no assertion, the test fails only if format throws.
 */
package com.norvanix.sip.simple.tests;

import com.norvanix.sip.simple.RecipientFormatter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RecipientListTest {

    @Test
    public void testRecipientList() throws Exception{
        List<String> recipients = new ArrayList<String>();
        recipients.add("tel:1234");
        recipients.add("sip:1234@gmail.com");
        String recString = RecipientFormatter.getInstance().format(recipients);
        System.out.println(recString);
    }
}
