/*
 * Parses one line held as bytes. It splits the line on whitespace, checks the "ssh-rsa" label,
 * Base64-decodes the second field, and reads three length-prefixed fields from the blob. Each
 * format problem becomes an IOException.
 */
package com.norvanix.cli.plugin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

/**
 * Reads one line of an OpenSSH authorized keys file ("ssh-rsa BASE64 [comment]") into an RSA
 * public key spec. The key blob holds length-prefixed fields: the key type, the public exponent
 * and the modulus.
 */
public class SSHEncodedToRSAConverter {

    private static final String SSH_RSA = "ssh-rsa";

    private final byte[] line;

    public SSHEncodedToRSAConverter(byte[] line) {
        this.line = line;
    }

    public RSAPublicKeySpec convertToRSAPublicKey() throws IOException {
        // trim drops a trailing newline. Any third field, the comment, is ignored.
        String[] fields = new String(line, StandardCharsets.US_ASCII).trim().split("\\s+");
        if (fields.length < 2 || !SSH_RSA.equals(fields[0])) {
            throw new IOException("Not an ssh-rsa key");
        }
        byte[] blob;
        try {
            blob = Base64.getDecoder().decode(fields[1]);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad key encoding", e);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
        String type = new String(readField(in), StandardCharsets.US_ASCII);
        if (!SSH_RSA.equals(type)) {
            throw new IOException("Key blob of type " + type + " is not " + SSH_RSA);
        }
        // BigInteger(byte[]) reads big-endian two's-complement bytes. SSH writes a leading zero
        // byte when the top bit is set, so both values come out positive.
        BigInteger exponent = new BigInteger(readField(in));
        BigInteger modulus = new BigInteger(readField(in));
        return new RSAPublicKeySpec(modulus, exponent);
    }

    private static byte[] readField(DataInputStream in) throws IOException {
        // readInt reads a four-byte big-endian length. For example, the bytes 00 00 00 07 give 7,
        // the length of "ssh-rsa".
        int length = in.readInt();
        // The length is checked against the bytes left in the blob before the array is allocated,
        // so a corrupt length cannot cause a huge allocation or a short read.
        if (length < 0 || length > in.available()) {
            throw new IOException("Bad field length " + length);
        }
        byte[] field = new byte[length];
        in.readFully(field);
        return field;
    }
}
