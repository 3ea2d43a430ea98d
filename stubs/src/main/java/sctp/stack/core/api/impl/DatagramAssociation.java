/*
 * Plain stand-in for the SCTP stack's association over a DTLS datagram transport
 * (sctp.stack.core.api.impl.DatagramAssociation); the stack is not served by any package registry.
 * It does not speak SCTP: it keeps the transport and the listener and names the association, so the
 * SFU runs without data channels (no stream is ever opened and no message is delivered).
 */
package sctp.stack.core.api.impl;

import org.bouncycastle.tls.DatagramTransport;

import java.util.UUID;

import sctp.stack.core.api.AssociationListener;
import sctp.stack.core.api.SctpAssociation;

public class DatagramAssociation implements SctpAssociation {
    private final String name = "sctp-" + UUID.randomUUID();
    private final DatagramTransport transport;
    private final AssociationListener listener;

    public DatagramAssociation(DatagramTransport transport, AssociationListener listener) {
        this.transport = transport;
        this.listener = listener;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "DatagramAssociation{" + name + ", transport=" + transport + ", listener=" + listener + '}';
    }
}
