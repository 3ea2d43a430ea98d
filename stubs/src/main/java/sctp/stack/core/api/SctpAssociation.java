/*
 * Stand-in for the SCTP stack's API (sctp.stack.core.api), which no package registry serves.
 * Only the members the SFU data channel code calls; see impl.DatagramAssociation.
 */
package sctp.stack.core.api;

/**
 * An SCTP association over a datagram transport.
 */
public interface SctpAssociation {
    String getName();
}
