/*
 * Builds an ssh-rsa public key line by hand in the SSH wire format and checks that the converter
 * reads back the same exponent and modulus. It also checks that a line of another key type makes
 * the converter throw IOException.
 */
package com.norvanix.cli.plugin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.junit.Test;

/**
 * An authorized_keys line gives back the modulus and exponent it was written from; other key
 * types are refused.
 */
public class SSHEncodedToRSAConverterTest {

    /**
     * Writes one SSH string: a 4-byte big-endian length, then the bytes themselves.
     */
    private static void field(DataOutputStream out, byte[] value) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    @Test
    public void readsSshRsaLine() throws Exception {
        BigInteger exponent = BigInteger.valueOf(65537);
        // Parsing drops the leading 00, but the next byte c5 has its high bit set, so toByteArray
        // puts a zero byte back to keep the value positive. The converter has to read it as a
        // positive number for the assertion to hold.
        BigInteger modulus = new BigInteger("00c5a1d3e7f9b2468ace13579bdf02468ace13579bdf0246", 16);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blob);
        field(out, "ssh-rsa".getBytes(StandardCharsets.US_ASCII));
        field(out, exponent.toByteArray());
        field(out, modulus.toByteArray());
        String line = "ssh-rsa " + Base64.getEncoder().encodeToString(blob.toByteArray()) + " admin@host";

        RSAPublicKeySpec spec = new SSHEncodedToRSAConverter(line.getBytes(StandardCharsets.US_ASCII)).convertToRSAPublicKey();
        assertEquals(modulus, spec.getModulus());
        assertEquals(exponent, spec.getPublicExponent());
    }

    @Test(expected = IOException.class)
    public void refusesOtherKeyTypes() throws Exception {
        new SSHEncodedToRSAConverter("ssh-ed25519 AAAAC3NzaC1lZDI1NTE5 x".getBytes(StandardCharsets.US_ASCII)).convertToRSAPublicKey();
    }
}
