/*
 * Runs ActivationResponse.parse on a fixed JSON reply whose status is ERROR and prints the parsed
 * object's toString, as a console check of response parsing.
 */
package com.norvanix.server.license.activation.demo;

import com.norvanix.server.license.activation.ActivationResponse;

import java.io.IOException;

public class ActivationDemo {

    public static void main(String[] args) throws IOException {
        String responseString = "{\"result\":\"License not found: m\",\"status\":\"ERROR\"}";
        ActivationResponse activationResponse = ActivationResponse.parse(responseString);
        System.out.println("activationResponse: " + activationResponse.toString());
    }

}
