/*
 * Plays the remote SIP side for tests over UDP on the loopback address. The JAIN-SIP stack hands
 * every request and response to the listener methods, which first queue them for the test to poll
 * and then answer or acknowledge them. A successful REGISTER stores the contact that invite and
 * message later target. An INVITE sent or received stores the dialog that bye uses. SDP from an
 * offer or answer sets the RTP destination: the sending thread reads it every 20 ms, while the
 * receiving thread counts incoming packets and records telephone events, until close stops both
 * threads and the stack.
 */
package com.norvanix.sip;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.parser.MessageParser;
import gov.nist.javax.sip.parser.MessageParserFactory;
import gov.nist.javax.sip.parser.ParseExceptionListener;
import gov.nist.javax.sip.parser.StringMsgParser;
import gov.nist.javax.sip.stack.SIPTransactionStack;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The far end of the SIP tests, on JAIN-SIP at 127.0.0.1: a registrar with a digest challenge
 * (401, then 200 for the right password and 403 for a wrong one) and a user agent that answers
 * every INVITE with PCMU (and telephone-event 101), or with m=message where the offer is MSRP,
 * sends and counts RTP, records the requests it gets (INFO, MESSAGE, re-INVITE bodies) and places a
 * call to the contact registered with it.
 */
public class SipPeer implements SipListener {
    /**
     * Used both in the 401 challenge and in the digest that register recomputes, so the two always
     * agree.
     */
    static final String REALM = "127.0.0.1";
    /**
     * Sent in every challenge; register recomputes the digest with whatever nonce the
     * Authorization header carries.
     */
    static final String NONCE = "4e6f6e6365";

    /**
     * Every request and response the stack delivers, in arrival order, ACKs and provisional
     * responses included; only the test's polling removes them.
     */
    final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    final BlockingQueue<Response> responses = new LinkedBlockingQueue<>();
    /**
     * Counts every datagram received on the RTP socket, telephone events included.
     */
    final AtomicInteger rtpReceived = new AtomicInteger();
    /** Each telephone-event packet received: its event, with "E" where its end bit is set. */
    final List<String> dtmfPackets = new ArrayList<>();
    /**
     * Volatile so a test can change it between registrations; the next digest check uses the new
     * value.
     */
    volatile String password;
    /**
     * Set by a successful REGISTER; invite and message dereference it, so a registration must come
     * first.
     */
    volatile Address registeredContact;
    /** When set, a MESSAGE is answered with 100 Trying before its 200, an INVITE two seconds before its 200. */
    volatile boolean tryingFirst;

    private final SipStackImpl stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    /**
     * Bound to an ephemeral loopback port that both SDP bodies advertise; shared by the sending
     * and receiving threads.
     */
    private final DatagramSocket rtp;
    /**
     * Where sendRtp sends; null pauses sending without ending the thread.
     */
    private volatile InetSocketAddress remoteRtp;
    /**
     * Dialog of the latest INVITE, whether sent or received, which bye uses.
     */
    private volatile Dialog dialog;
    private volatile boolean running = true;
    /**
     * CSeq for requests outside a dialog, shared by invite and message and not synchronized.
     */
    private long cseq = 1;

    /**
     * Starts listening on the given UDP port and starts both RTP threads at once; they idle until
     * an SDP exchange sets a destination.
     */
    public SipPeer(int port, String password) throws Exception {
        this.password = password;
        Properties p = new Properties();
        // A stack name per port lets several peers run in one JVM.
        p.setProperty("javax.sip.STACK_NAME", "peer" + port);
        // The stack is given this factory by class name, so every incoming message goes through
        // the strict parse.
        p.setProperty("gov.nist.javax.sip.MESSAGE_PARSER_FACTORY", StrictParsers.class.getName());
        stack = new SipStackImpl(p);
        SipFactory factory = SipFactory.getInstance();
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        ListeningPoint lp = stack.createListeningPoint("127.0.0.1", port, "udp");
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
        rtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread rx = new Thread(this::receiveRtp, "peer-rtp-rx");
        // Daemon threads cannot keep the JVM alive if close is never called.
        rx.setDaemon(true);
        rx.start();
        Thread tx = new Thread(this::sendRtp, "peer-rtp-tx");
        tx.setDaemon(true);
        tx.start();
    }

    /**
     * Reads the port back from the listening point, so it is the port actually bound.
     */
    public int port() {
        return provider.getListeningPoint("udp").getPort();
    }

    /**
     * Each poll gets only the time left before a wall-clock deadline; requests of other methods
     * taken meanwhile are discarded. Once the deadline passes, a poll still returns a request
     * already queued, so the loop drains the queue before giving up. Null means no matching
     * request arrived.
     */
    Request nextRequest(String method, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        Request r;
        while ((r = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (r.getMethod().equals(method)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        // Queued before answering, so the test sees the request even if building the answer
        // throws.
        requests.add(request);
        try {
            ServerTransaction st = event.getServerTransaction();
            // An ACK gets no server transaction and the switch does nothing with it, so st stays
            // null only in that case.
            if (st == null && !Request.ACK.equals(request.getMethod())) {
                st = provider.getNewServerTransaction(request);
            }
            switch (request.getMethod()) {
                case Request.REGISTER:
                    st.sendResponse(register(request));
                    break;
                case Request.INVITE:
                    // The 100 goes out at once and the 200 only after the sleep, which holds this
                    // listener call for two seconds.
                    if (tryingFirst) {
                        st.sendResponse(messages.createResponse(Response.TRYING, request));
                        Thread.sleep(2000); // the caller shows what the 100 made of the call meanwhile
                    }
                    String offer = text(request.getRawContent());
                    // An offer with an m=message line counts as MSRP, and no RTP is sent for it.
                    boolean msrp = offer != null && offer.contains("m=message");
                    // A null body gives a null address, so an INVITE without SDP stops sending; a
                    // re-INVITE moves the stream to its new address.
                    remoteRtp = msrp ? null : rtpAddress(offer);
                    Response ok = messages.createResponse(Response.OK, request);
                    ToHeader to = (ToHeader) ok.getHeader(ToHeader.NAME);
                    // A re-INVITE already carries the dialog's To tag; only an initial INVITE
                    // needs a new one, made unique by the clock.
                    if (to.getTag() == null) {
                        to.setTag("peer" + System.nanoTime());
                    }
                    // The Contact lets the caller send in-dialog requests such as BYE straight to
                    // this peer.
                    ok.addHeader(contact());
                    ok.setContent(msrp ? msrpSdp() : sdp(), headers.createContentTypeHeader("application", "sdp"));
                    // Kept so that bye can end a call this peer answered.
                    dialog = st.getDialog();
                    st.sendResponse(ok);
                    break;
                case Request.ACK:
                    break;
                case Request.BYE:
                    // Stops outgoing RTP before answering.
                    remoteRtp = null;
                    st.sendResponse(messages.createResponse(Response.OK, request));
                    break;
                default:
                    // Every other method, INFO, MESSAGE and SUBSCRIBE among them, gets a plain
                    // 200.
                    if (tryingFirst && Request.MESSAGE.equals(request.getMethod())) {
                        st.sendResponse(messages.createResponse(Response.TRYING, request));
                    }
                    Response ok200 = messages.createResponse(Response.OK, request);
                    if (request.getExpires() != null) {
                        ok200.setExpires(request.getExpires()); // a SUBSCRIBE's answer carries its expiry
                    }
                    st.sendResponse(ok200);
            }
        } catch (Exception e) {
            // Any failure surfaces on the stack's event thread as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks a digest without qop: the expected response is
     * MD5(MD5(user:realm:password):nonce:MD5(REGISTER:uri)). Username, nonce and uri come from the
     * client's header; only the realm and the current password come from this side. A missing
     * header gets the challenge, and a mismatch gets 403.
     */
    private Response register(Request request) throws Exception {
        AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (auth == null) {
            Response challenge = messages.createResponse(Response.UNAUTHORIZED, request);
            challenge.addHeader(headers.createWWWAuthenticateHeader(
                    "Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", algorithm=MD5"));
            return challenge;
        }
        String expected = md5(md5(auth.getUsername() + ":" + REALM + ":" + password) + ":" + auth.getNonce()
                + ":" + md5("REGISTER:" + auth.getURI()));
        if (!expected.equals(auth.getResponse())) {
            return messages.createResponse(Response.FORBIDDEN, request);
        }
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        // A REGISTER without an Expires header also counts as a binding; an expiry given only as a
        // Contact parameter is not looked at.
        if (request.getExpires() == null || request.getExpires().getExpires() != 0) {
            registeredContact = contact.getAddress(); // a removal (Expires: 0) leaves the contact to call as it is
        }
        // The answer echoes the request's Contact and grants 3600 seconds, whatever the client
        // asked for.
        Response ok = messages.createResponse(Response.OK, request);
        ok.addHeader(contact);
        ok.addHeader(headers.createExpiresHeader(3600));
        return ok;
    }

    /** Calls the contact that registered here; the answer comes back through {@link #responses}. */
    public void invite(String from) throws Exception {
        // Throws if nothing has registered yet.
        SipURI target = (SipURI) registeredContact.getURI();
        // From carries this peer's address with the given user and a fresh tag; To has no tag,
        // which the callee's 200 supplies.
        Request invite = messages.createRequest(target, Request.INVITE,
                provider.getNewCallId(), headers.createCSeqHeader(cseq++, Request.INVITE),
                headers.createFromHeader(addresses.createAddress("sip:" + from + "@127.0.0.1:" + port()), "f" + System.nanoTime()),
                headers.createToHeader(registeredContact, null), via(), headers.createMaxForwardsHeader(70));
        invite.addHeader(contact());
        invite.setContent(sdp(), headers.createContentTypeHeader("application", "sdp"));
        ClientTransaction ct = provider.getNewClientTransaction(invite);
        // Taken from the client transaction so bye can end a call this peer placed; the 200 and
        // its ACK are handled in processResponse.
        dialog = ct.getDialog();
        ct.sendRequest();
    }

    /** Sends a MESSAGE to the contact that registered here; the answer comes back through {@link #responses}. */
    public void message(String from, String body) throws Exception {
        message(from, body, "text/plain");
    }

    /** Sends a MESSAGE with a body of this Content-Type (with its parameters). */
    public void message(String from, String body, String contentType) throws Exception {
        // Each MESSAGE is outside any dialog, with a new Call-ID and the next CSeq.
        Request message = messages.createRequest(registeredContact.getURI(), Request.MESSAGE,
                provider.getNewCallId(), headers.createCSeqHeader(cseq++, Request.MESSAGE),
                headers.createFromHeader(addresses.createAddress("sip:" + from + "@127.0.0.1:" + port()), "f" + System.nanoTime()),
                headers.createToHeader(registeredContact, null), via(), headers.createMaxForwardsHeader(70));
        // createHeader parses the whole value, so parameters such as a charset travel with the
        // type.
        message.setContent(body, (ContentTypeHeader) headers.createHeader(ContentTypeHeader.NAME, contentType));
        provider.getNewClientTransaction(message).sendRequest();
    }

    /** Hangs up the current call from this side. */
    public void bye() throws Exception {
        // Needs a dialog from an earlier INVITE in either direction; RTP stops before the BYE
        // leaves.
        Request bye = dialog.createRequest(Request.BYE);
        remoteRtp = null;
        dialog.sendRequest(provider.getNewClientTransaction(bye));
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        // Every response, provisional ones included, is queued before any handling.
        responses.add(response);
        try {
            CSeqHeader seq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
            // Only a 200 to an INVITE starts media and gets an ACK, built with that INVITE's CSeq
            // number; a 200 without a body sets no destination.
            if (response.getStatusCode() == Response.OK && Request.INVITE.equals(seq.getMethod())) {
                remoteRtp = rtpAddress(text(response.getRawContent()));
                Dialog d = event.getDialog();
                d.sendAck(d.createAck(seq.getSeqNumber()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The user part is fixed, so only the port tells peers apart.
     */
    private ContactHeader contact() throws Exception {
        return headers.createContactHeader(addresses.createAddress("sip:peer@127.0.0.1:" + port()));
    }

    private ArrayList<ViaHeader> via() throws Exception {
        ArrayList<ViaHeader> via = new ArrayList<>();
        via.add(headers.createViaHeader("127.0.0.1", port(), "udp", null));
        return via;
    }

    /**
     * Offers PCMU, PCMA and telephone-event 101 with events 0 to 15 on the local RTP port; the
     * same body is the offer in invite and the answer to an audio INVITE.
     */
    private String sdp() {
        return "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + rtp.getLocalPort() + " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=sendrecv\r\n";
    }

    /** The answer to an MSRP offer (m=message only): an m=message of its own, no RTP. */
    private String msrpSdp() {
        // Port and path are fixed values, independent of the RTP socket.
        return "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=message 2856 TCP/MSRP *\r\na=accept-types:text/plain\r\na=path:msrp://127.0.0.1:2856/peer;tcp\r\n";
    }

    static InetSocketAddress rtpAddress(String sdp) {
        if (sdp == null) {
            return null;
        }
        String host = sdp.replaceAll("(?s).*\r?\nc=IN IP4 ([^\r\n]+).*", "$1");
        // With no m=audio line, replaceAll returns the body unchanged and parseInt throws
        // NumberFormatException.
        int port = Integer.parseInt(sdp.replaceAll("(?s).*\r?\nm=audio (\\d+) .*", "$1"));
        return new InetSocketAddress(host, port);
    }

    /**
     * Every 20 ms, while a destination is set, sends one 172-byte packet: a 12-byte RTP header and
     * 160 PCMU samples, which is 20 ms at 8000 Hz.
     */
    private void sendRtp() {
        byte[] packet = new byte[12 + 160];
        int seq = 0;
        while (running) {
            try {
                Thread.sleep(20);
                InetSocketAddress to = remoteRtp;
                if (to == null) {
                    continue;
                }
                // Version 2 with no padding, extension or CSRCs; the second byte sets marker 0 and
                // payload type 0, PCMU.
                packet[0] = (byte) 0x80;
                packet[1] = 0;
                packet[2] = (byte) (seq >> 8);
                packet[3] = (byte) seq;
                // The timestamp advances by 160 per packet, so packet 3 carries 480.
                int ts = seq * 160;
                packet[4] = (byte) (ts >> 24);
                packet[5] = (byte) (ts >> 16);
                packet[6] = (byte) (ts >> 8);
                packet[7] = (byte) ts;
                // SSRC 7; the other three SSRC bytes stay zero from the array's creation.
                packet[11] = 7;
                // Ten samples at each level give a period of 20 samples.
                for (int i = 0; i < 160; i++) {
                    packet[12 + i] = (byte) (i % 20 < 10 ? 0x9f : 0x1f); // a 400 Hz square wave in PCMU
                }
                // The counter advances only for packets actually built, so pauses leave no gaps,
                // and it carries on across calls.
                seq++;
                // A failed send is swallowed, and the loop goes on until running is cleared.
                rtp.send(new DatagramPacket(packet, packet.length, to));
            } catch (Exception e) {
                // closed
            }
        }
    }

    /**
     * Counts each datagram. For payload type 101 with at least the 12-byte header plus the 4-byte
     * event block, it records the event code from byte 12 and the end bit from byte 13.
     */
    private void receiveRtp() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                // Blocks until a packet arrives; close makes it throw, and the loop then ends on
                // the cleared flag.
                rtp.receive(p);
                rtpReceived.incrementAndGet();
                // The mask drops the marker bit so only the payload type is compared.
                if ((buf[1] & 0x7f) == 101 && p.getLength() >= 16) {
                    // Readers of the list must lock it the same way.
                    synchronized (dtmfPackets) {
                        dtmfPackets.add(buf[12] + ((buf[13] & 0x80) != 0 ? "E" : ""));
                    }
                }
            } catch (Exception e) {
                // closed
            }
        }
    }

    public void close() {
        // Clearing the flag first means the exception close raises in receive ends that loop
        // instead of repeating it.
        running = false;
        rtp.close();
        stack.stop();
    }

    /** Parsers that drop a message whose Content-Length is not its body's length (the stack's own fix it up). */
    public static class StrictParsers implements MessageParserFactory {
        @Override
        public MessageParser createMessageParser(SIPTransactionStack stack) {
            return new StringMsgParser() {
                @Override
                public SIPMessage parseSIPMessage(byte[] msg, boolean readBody, boolean strict, ParseExceptionListener l) throws ParseException {
                    // Forces strict parsing whatever the stack asks for.
                    return super.parseSIPMessage(msg, readBody, true, l);
                }
            };
        }
    }

    /**
     * Decodes a raw body as UTF-8; null in gives null out.
     */
    static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Signum 1 keeps the digest positive, and %032x restores leading zeros, so a digest whose
     * first byte is 0x0a still yields 32 hex digits.
     */
    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    /**
     * Timeouts, I/O errors and terminations are ignored; the tests read only the queues and
     * counters.
     */
    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
    }

    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
    }
}
