/*
 * Stand-in for the SCTP stack's API (sctp.stack.core.api), which no package registry serves.
 * Only the members the SFU data channel code calls; see impl.DatagramAssociation.
 */
package sctp.stack.core.api;

/**
 * One stream (data channel) of an SCTP association.
 */
public interface SctpStream {
    String getLabel();

    void setListener(SctpStreamListener listener);

    void send(String message) throws Exception;
}
