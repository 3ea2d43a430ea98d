/*
 * Prints to standard output three configuration blocks for the same thousand SIP numbers, 2001 to
 * 3000. The blocks are account lines for general.xml, peer sections for sip.conf and dial rules
 * for extensions.conf. Secrets are drawn once into an array, so each number shows the same secret
 * in the first and second blocks.
 */
package com.norvanix.tools;

import java.security.SecureRandom;

public class SipAccountConfigGenerator {
    public static void main(String[] args) {
        final int START = 2001;
        final int STOP = 3000;
        // A random secret per number, printed alike in general.xml and sip.conf.
        SecureRandom random = new SecureRandom();
        String[] secrets = new String[STOP - START + 1];
        for (int i = 0; i < secrets.length; i++) {
            // %016x pads to 16 hex digits, and a negative long prints in two's-complement form, so
            // each secret is exactly 16 digits long.
            secrets[i] = String.format("%016x", random.nextLong());
        }

        System.out.println("general.xml BEGIN");
        System.out.println("\n");
        int cnt = 1;
        // cnt counts from 1 alongside i, so account_1 is number 2001 with secrets[0], and
        // account_1000 is number 3000.
        for (int i = START; i <= STOP; i++, cnt++) {
            String post = "@192.168.1.5:5060";
            String pre = "sip:";

            String resultString = "<account_" + cnt + ">" + pre + i + post + "," + secrets[i - START] + "</account_" + cnt + ">";
            System.out.println(resultString);
        }

        System.out.println("\n");
        System.out.println("general.xml END");

        System.out.println("\n");
        System.out.println("sip.conf BEGIN");
        System.out.println("\n");
        for (int i = START; i <= STOP; i++) {
            // Each number names its section; its secret is the one given in general.xml.
            String resultString = "[" + i + "]" + "\ntype=friend\n" + "secret=" + secrets[i - START] + "\nhost=dynamic\ncanreinvite=no\ndtmfmode=info\nnat=yes";
            System.out.println(resultString);
            System.out.println("\n");
        }
        System.out.println("\n");
        System.out.println("sip.conf END");


        System.out.println("\n");
        System.out.println("extensions.conf BEGIN");
        System.out.println("\n");
        for (int i = START; i <= STOP; i++) {
            String resultString = "exten=>" + i + ",1,Dial(SIP/" + i + ")";
            System.out.println(resultString);
        }
        System.out.println("\n");
        System.out.println("extensions.conf END");

    }
}
