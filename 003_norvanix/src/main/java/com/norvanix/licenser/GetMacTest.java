/*
 * Prints the hardware address of the first network interface that reports a non-empty one, as
 * upper-case hex bytes joined by hyphens. For example, bytes 0x00, 0x1A, 0x2B print as 00-1A-2B.
 * Unlike License.getMac, it skips empty addresses and prints socket errors instead of throwing.
 */
package com.norvanix.licenser;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Formatter;

public class GetMacTest {

    public static String getMac() {

        Enumeration en = null;
        try {
            en = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        byte[] mac = null;
        while (en.hasMoreElements()) {
            NetworkInterface n = (NetworkInterface) en.nextElement();

            try {
                mac = n.getHardwareAddress();
            } catch (SocketException e) {
                e.printStackTrace();
            }

            // An interface that reports an empty array does not end the search, so the loop moves
            // on to the next one.
            if (mac != null && mac.length != 0) {
                break;
            }

        }
        if (mac == null) {
            System.err.println("mac=null");
        }



        // lookup the byte array outputting it in hex format
        StringBuffer macAddress = new StringBuffer();
        for (int i = 0; i < mac.length; i++) {
            // For a Byte argument, %02X prints the unsigned value padded to two digits, so byte
            // -85 prints as AB. The hyphen follows every byte except the last.
            macAddress.append(new Formatter().format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : "").toString());
        }

        return macAddress.toString();
    }

    public static void main(String[] args) {
        System.out.println(getMac());
    }
}
