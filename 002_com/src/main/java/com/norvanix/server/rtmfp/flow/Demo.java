/*
 * Program entry point that prints the digit 2 to standard output, without a newline.
 */
package com.norvanix.server.rtmfp.flow;

public class Demo {

    public static void main(String[] args) {
        System.out.print(2);
    }

}
