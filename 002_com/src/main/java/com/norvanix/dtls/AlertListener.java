package com.norvanix.dtls;

/**
 * Told about the alerts of a DTLS handshake and about a peer certificate that does not match the
 * fingerprint the peer announced in its SDP.
 */
public interface AlertListener {

    void onAlert(short alertLevel, short alertDescription, String message, Throwable cause);

    /**
     * expected is the announced hex part, actual the computed fingerprint.
     */
    void onWrongFingerprint(String expected, String actual);

    /**
     * @return the fingerprint the peer announced, "hash-function fingerprint" as in the SDP
     * attribute (RFC 8122), or null when none is known.
     */
    String getFingerprint();
}
