/*
 * Runs an SCTP association over a DTLS datagram transport and acts as the message endpoint of a
 * peer session. The association reports peer-opened streams to onStream, which records them by
 * name and passes their text messages to the registered MessageListener; binary messages are only
 * logged. send serializes an object to JSON and writes it on the stream named control, so outgoing
 * messages need the remote side to have opened that stream.
 */
package com.norvanix.sfu.transport.session;

import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.ws.json.JsonSerializer;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.session.MediaEndpoint;
import com.norvanix.sfu.transport.MessageListener;

import java.util.Map;

import org.bouncycastle.tls.DatagramTransport;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;

import sctp.stack.core.api.AssociationListener;
import sctp.stack.core.api.SctpAssociation;
import sctp.stack.core.api.SctpStream;
import sctp.stack.core.api.SctpStreamListener;
import sctp.stack.core.api.impl.DatagramAssociation;

public class DataChannelHandler implements AssociationListener, MediaEndpoint {

    private static final String CONTROL_STREAM = "control";

    private final Logger log;

    /**
     * Streams opened by the peer, keyed by the name reported in onStream; send looks up the
     * control stream here.
     */
    private final Map<String, SctpStream> incomingStreams;
    private final Map<String, SctpStream> outgoingStreams;
    private final DatagramTransport transport;
    private final SctpAssociation association;

    private MessageListener listener;

    public DataChannelHandler(DatagramTransport transport, LogProvider logProvider) {
        this.log = logProvider.getLogger(DataChannelHandler.class);
        this.incomingStreams = new ConcurrentHashMap<>();
        this.outgoingStreams = new ConcurrentHashMap<>();
        this.transport = transport;
        // The association is built with this handler as its listener, so its callbacks arrive in
        // the methods below.
        this.association = new DatagramAssociation(transport, this);
    }


    @Override
    public void onAssociated(SctpAssociation association) {
        if (log.isDebugEnabled()) {
            log.debug("Association " + association.getName() + " associated");
        }
    }

    @Override
    public void onDisassociated(SctpAssociation association) {
        if (log.isDebugEnabled()) {
            log.debug("Association " + association.getName() + " disassociated");
        }
        // Clearing the maps when the association ends means send finds no control stream and drops
        // messages until a new stream is reported.
        incomingStreams.clear();
        outgoingStreams.clear();
    }

    @Override
    public void onStream(SctpStream stream, String name, int protocolId) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("New incoming stream " + name + " on association " + association.getName());
        }
        // A second stream with the same name replaces the first in the map.
        incomingStreams.put(name, stream);
        stream.setListener(new SctpStreamListener() {
            @Override
            public void onBinaryMessage(SctpStream sctpStream, byte[] bytes) {
                if (log.isTraceEnabled()) {
                    log.trace("Received message on sctp stream " + sctpStream.getLabel() + ". Message:\n" + HexUtil.toHex(bytes));
                }
            }

            @Override
            public void onMessage(SctpStream sctpStream, String s) {
                if (log.isTraceEnabled()) {
                    log.trace("Received message on sctp stream " + sctpStream.getLabel() + ". Message:\n" + s);
                }
                // Text is handed on as a String to whichever listener was last set.
                listener.onMessage(s);
            }

            @Override
            public void onClose(SctpStream sctpStream) {
                incomingStreams.remove(stream.getLabel());
            }
        });
    }

    @Override
    public void onRawStream(SctpStream stream) {}


    @Override
    public void send(Object msg) {
        String jsonData = JsonSerializer.getInstance().toJson(msg);
        try {
            // Without a control stream from the peer, the message is serialized but not sent, and
            // nothing is logged.
            SctpStream s = incomingStreams.get(CONTROL_STREAM);
            if (s != null) {
                s.send(jsonData);
            }
        } catch (Exception e) {
            // Stream errors are logged and not rethrown, so callers get no signal that delivery
            // failed.
            log.error("Failed to send message", e);
        }
    }

    @Override
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
}
