/*
 * Turns ICE candidates into SDP "candidate" attribute values and back. On the way out, the
 * constructors pass a local candidate and a component id to encode, and store the resulting text
 * as the attribute value under NAME. On the way in, parseCandidate reads an attribute's value, and
 * parse splits it into tokens and builds a RemoteCandidate bound to the matching component of the
 * given stream. parseCandidate then adds that candidate to the same component. Malformed values
 * and unknown components are dropped by returning null, so a bad line never throws to the caller.
 */
package com.norvanix.media.sdp;

import gov.nist.core.NameValue;
import gov.nist.javax.sdp.fields.AttributeField;

import javax.sdp.SdpParseException;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Candidate;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.RemoteCandidate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDP "a=candidate" attribute (RFC 5245 section 15.1):
 * {@code candidate:<foundation> <component> <transport> <priority> <address> <port> typ <type>
 * [raddr <address> rport <port>] [tcptype <type>]}.
 */
public class IceCandidateField extends AttributeField {

    /**
     * Records the candidate lines that are skipped or cannot be read.
     */
    private static final Logger LOG = LoggerFactory.getLogger(IceCandidateField.class);
    /**
     * Attribute name; parse also strips NAME followed by a colon from the first token.
     */
    public static final String NAME = "candidate";

    /**
     * Attribute for a local candidate, with the id of the component it belongs to.
     */
    public IceCandidateField(Candidate<?> candidate) {
        // Needs a candidate that already has a parent component, because its id is read here.
        this(candidate, candidate.getParentComponent().getComponentID());
    }

    /**
     * Attribute for a local candidate announced for the given component id (with rtcp-mux the RTP
     * candidates are repeated as component 2).
     */
    public IceCandidateField(Candidate<?> candidate, int componentId) {
        // The value holds no "candidate:" prefix; the name is kept apart in the NameValue.
        setAttribute(new NameValue(NAME, encode(candidate, componentId)));
    }

    static String encode(Candidate<?> candidate, int componentId) {
        TransportAddress address = candidate.getTransportAddress();
        StringBuilder value = new StringBuilder();
        value.append(candidate.getFoundation()).append(' ')
                .append(componentId).append(' ')
                .append(address.getTransport()).append(' ')
                .append(candidate.getPriority()).append(' ')
                .append(address.getHostAddress()).append(' ')
                .append(address.getPort())
                .append(" typ ").append(candidate.getType());
        // raddr and rport are written as a pair, and only when the candidate has a related
        // address.
        TransportAddress related = candidate.getRelatedAddress();
        if (related != null) {
            value.append(" raddr ").append(related.getHostAddress())
                    .append(" rport ").append(related.getPort());
        }
        // tcptype is written only for TCP; a UDP candidate never carries it, even when a TCP type
        // is set.
        if (address.getTransport() == Transport.TCP && candidate.getTcpType() != null) {
            value.append(" tcptype ").append(candidate.getTcpType());
        }
        return value.toString();
    }

    /**
     * Adds the remote candidate that the attribute describes to its component of the stream. A
     * candidate for a component that the stream does not have, or that cannot be read, is skipped.
     */
    public static void parseCandidate(AttributeField field, IceMediaStream stream) {
        String value;
        try {
            value = field.getValue();
        } catch (SdpParseException e) {
            LOG.warn("Failed to read candidate attribute " + field, e);
            return;
        }
        RemoteCandidate candidate = parse(value, stream);
        // A null from parse means the line was malformed or named a component the stream lacks.
        if (candidate != null) {
            candidate.getParentComponent().addRemoteCandidate(candidate);
        }
    }

    static RemoteCandidate parse(String value, IceMediaStream stream) {
        if (value == null) {
            return null;
        }
        // Trimming and splitting on runs of whitespace keep the token positions stable when
        // spacing varies.
        String[] tokens = value.trim().split("\\s+");
        if (tokens.length < 8 || !"typ".equals(tokens[6])) {
            LOG.warn("Skip malformed candidate '" + value + "'");
            return null;
        }
        try {
            // "candidate:1" becomes foundation "1"; a bare "1" is kept as it is.
            String foundation = tokens[0].startsWith(NAME + ":") ? tokens[0].substring(NAME.length() + 1) : tokens[0];
            // A NumberFormatException here or from the port is an IllegalArgumentException, so the
            // catch below logs it and returns null.
            int componentId = Integer.parseInt(tokens[1]);
            Transport transport = Transport.parse(tokens[2].toLowerCase());
            long priority = Long.parseLong(tokens[3]);
            TransportAddress address = new TransportAddress(tokens[4], Integer.parseInt(tokens[5]), transport);
            CandidateType type = CandidateType.parse(tokens[7]);
            Component component = stream.getComponent(componentId);
            // An unknown component is dropped without a log entry.
            if (component == null) {
                return null;
            }
            CandidateTcpType tcpType = null;
            // Optional pairs start at token 8 and go two at a time; a trailing unpaired token is
            // ignored, raddr and rport are stepped over, and a repeated tcptype keeps the last
            // one.
            for (int i = 8; i + 1 < tokens.length; i += 2) {
                if ("tcptype".equals(tokens[i])) {
                    tcpType = CandidateTcpType.parse(tokens[i + 1]);
                }
            }
            // The last argument is null, so no related candidate is linked.
            RemoteCandidate candidate = new RemoteCandidate(address, component, type, foundation, priority, null);
            if (tcpType != null) {
                candidate.setTcpType(tcpType);
            }
            return candidate;
        } catch (IllegalArgumentException e) {
            LOG.warn("Skip malformed candidate '" + value + "': " + e.getMessage());
            return null;
        }
    }
}
