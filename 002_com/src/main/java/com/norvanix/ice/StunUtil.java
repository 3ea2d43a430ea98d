package com.norvanix.ice;

import com.norvanix.sdk.setting.Settings;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.ice4j.StunException;
import org.ice4j.TransportAddress;
import org.ice4j.attribute.AttributeFactory;
import org.ice4j.attribute.MessageIntegrityAttribute;
import org.ice4j.attribute.UsernameAttribute;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.message.Message;
import org.ice4j.message.MessageFactory;
import org.ice4j.message.Request;
import org.ice4j.message.Response;
import org.ice4j.stack.TransactionID;

/**
 * ICE protocol utility: provides ability to create binding request/ response messages
 * and parse incoming STUN packets
 */
public class StunUtil {

    final static byte[] MAGIC_COOKIE = new byte[]{0x21, 0x12, (byte) 0xa4, 0x42};

    /**
     * Creates a "Binding response" message in response to a Binding request with the specified parameters.
     *
     * @param request the BindingRequest that we are responding to.
     * @param reflexiveAddress the address reported back to the sender of the request.
     * @param component the relevant component
     * @return the Response that we just created.
     * @throws StunException if we fail while constructing our reply.
     */
    static Response createBindingResponseMessage(Request request,
                                          TransportAddress reflexiveAddress,
                                          org.ice4j.ice.Component component)
            throws StunException {

        Response response = MessageFactory.createBindingResponse(request, reflexiveAddress);
        response.setTransactionID(request.getTransactionID());

        // 0x0006 is the USERNAME attribute type
        UsernameAttribute requestUsernameAttr = (UsernameAttribute) request.getAttribute('\u0006');
        String requestUsername = new String(requestUsernameAttr.getUsername());
        response.putAttribute(AttributeFactory.createUsernameAttribute(requestUsername));
        response.putAttribute(AttributeFactory.createFingerprintAttribute());

        MessageIntegrityAttribute messageIntegrityAttribute = AttributeFactory.createMessageIntegrityAttribute(requestUsername);
        messageIntegrityAttribute.setMedia(component.getParentStream().getName());
        response.putAttribute(messageIntegrityAttribute);
        response.putAttribute(AttributeFactory.createFingerprintAttribute());

        return response;
    }

    /**
     * Creates a binding request with the specified username
     *
     * @param username the username that the request should carry
     * @param destination not used
     * @param port not used
     * @param component the relevant component
     * @return the Request that we just created.
     * @throws Exception if we fail while building our request
     */
    static Request createBindingRequest(String username, InetAddress destination, int port
            , org.ice4j.ice.Component component) throws Exception {
        Request request = MessageFactory.createBindingRequest();
        try {
            // 1. transaction ID (96 bits)
            request.setTransactionID(TransactionID.createNewTransactionID().getBytes());
        } catch (StunException e) {
            throw new Exception("Can not create TransactionId: " + e.getMessage(), e);
        }

        // additional attributes
        // 2. username
        request.putAttribute(AttributeFactory.createUsernameAttribute(username));

        // 3. priority
        request.putAttribute(AttributeFactory.createPriorityAttribute(1L));

        // 4. 'controlling' attribute (binary)
        if (component.getParentStream().getParentAgent().isControlling()) {
            request.putAttribute(AttributeFactory.createIceControllingAttribute(component.getParentStream().getParentAgent().getTieBreaker()));
            request.putAttribute(AttributeFactory.createUseCandidateAttribute());
        }

        // 5. message integrity
        MessageIntegrityAttribute messageIntegrityAttribute = AttributeFactory.createMessageIntegrityAttribute(username);
        messageIntegrityAttribute.setMedia(component.getParentStream().getName());
        request.putAttribute(messageIntegrityAttribute);

        // 6. fingerprint
        request.putAttribute(AttributeFactory.createFingerprintAttribute());

        return request;
    }

    /**
     * Checks if packet is a stun packet
     * @param packet packet to check
     * @return true if stun packet, else false
     */
    static boolean isStunPacket(DatagramPacket packet) {
        boolean isStun = false;
        byte[] buf = packet.getData();
        int offset = packet.getOffset();
        int length = packet.getLength();

        // A message has at least 20 bytes.
        if (length >= 20) {
            // If the magic cookie matches, its almost certainly STUN.
            if (buf[offset + 4] == MAGIC_COOKIE[0]
                    && buf[offset + 5] == MAGIC_COOKIE[1]
                    && buf[offset + 6] == MAGIC_COOKIE[2]
                    && buf[offset + 7] == MAGIC_COOKIE[3]) {
                isStun = true;
            } else {
                // Otherwise the two leading bits must be zero and the length field
                // plus the 20-byte header must match the packet length.
                boolean b1 = (buf[offset + 0] & 0xc0) == 0;
                int len = ((buf[offset + 2] & 0xff) << 8) + (buf[offset + 3] & 0xff) + 20;
                boolean b2 = length == len;
                isStun = b1 && b2;
            }
        }

        return isStun;
    }

    static boolean isResponse(Message message) {
        return  message instanceof Response;
    }

    static boolean isRequest(Message message) {
        return  message instanceof Request;
    }

    static boolean isErrorResponse(Message message) {
        return message instanceof Response && ((Response) message).isErrorResponse();
    }

    static void createAndAddRemoteCandidate(TransportAddress remoteAddress, Component component) {
        RemoteCandidate candidate = new RemoteCandidate(remoteAddress, component,
                CandidateType.STUN_CANDIDATE, "2", 1L, null);
        component.addRemoteCandidate(candidate);
        component.selectDefaultCandidate();
        component.setSelectedPair(new CandidatePair(component.getDefaultCandidate(), candidate));
        component.setReady();
    }

    public static boolean canUseIPV6() {
        boolean enableIPV6 = Settings.ICE_ADD_IPV6_CANDIDATE.getValue();
        if (enableIPV6) {
            String preferStack = System.getProperty("java.net.preferIPv4Stack");
            enableIPV6 = !Boolean.parseBoolean(preferStack);
        }
        return enableIPV6;
    }
}
