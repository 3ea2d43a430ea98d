package com.norvanix.tools;

/**
 * Prints matching account lists for general.xml, sip.conf and extensions.conf for numbers 2001
 * through 3000 inclusive.
 */
public class SipAccountConfigGenerator {
    public static void main(String[] args) {
        final int START = 2001;
        final int STOP = 3000;

        System.out.println("general.xml BEGIN");
        System.out.println("\n");
        int cnt = 1;
        // cnt runs from 1 alongside i, so number 2001 becomes account_1 and 3000 becomes
        // account_1000.
        for (int i = START; i <= STOP; i++, cnt++) {
            String post = "@192.168.1.5:5060";
            String pre = "sip:";

            String resultString = "<account_" + cnt + ">" + pre + i + post + "," + i + "</account_" + cnt + ">";
            System.out.println(resultString);
        }

        System.out.println("\n");
        System.out.println("general.xml END");

        System.out.println("\n");
        System.out.println("sip.conf BEGIN");
        System.out.println("\n");
        for (int i = START; i <= STOP; i++) {
            // Each number serves as both the section name and its own secret.
            String resultString = "[" + i + "]" + "\ntype=friend\n" + "secret=" + i + "\nhost=dynamic\ncanreinvite=no\ndtmfmode=info\nnat=yes";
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
