/*
 * Stand-in for the SCTP stack's API (sctp.stack.core.api), which no package registry serves.
 * Only the members the SFU data channel code calls; see impl.DatagramAssociation.
 */
package sctp.stack.core.api;

/**
 * Messages and closing of one SCTP stream.
 */
public interface SctpStreamListener {
    void onBinaryMessage(SctpStream stream, byte[] message);

    void onMessage(SctpStream stream, String message);

    void onClose(SctpStream stream);
}
