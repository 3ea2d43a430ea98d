/*
 * Stand-in for the SCTP stack's API (sctp.stack.core.api), which no package registry serves.
 * Only the members the SFU data channel code calls; see impl.DatagramAssociation.
 */
package sctp.stack.core.api;

/**
 * Events of an SCTP association: (dis)association and streams opened by the peer.
 */
public interface AssociationListener {
    void onAssociated(SctpAssociation association);

    void onDisassociated(SctpAssociation association);

    /**
     * A stream opened by the peer with a data channel label and protocol id.
     */
    void onStream(SctpStream stream, String name, int protocolId) throws Exception;

    /**
     * A stream opened by the peer without a data channel open message.
     */
    void onRawStream(SctpStream stream);
}
