/*
 * A do-nothing CongestionListener for tests. Most methods return null, false, zero or an empty
 * list and drop packets. The three status queries reflect one running flag that stop clears, and
 * the send helpers route to empty methods. A controller under test can register it, query it and
 * hand it RTCP without network effects.
 */
package com.norvanix.congestion.pacing;

import com.norvanix.participant.Endpoint;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpFeedback;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.srtp.MuxParams;
import com.norvanix.congestion.estimator.OveruseListener;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtcp.RtcpPacketListener;
import com.norvanix.rtcp.RtpPacketListener;
import com.norvanix.rtcp.RtpSessionListener;
import com.norvanix.rtp.HeaderExtensionType;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class NullCongestionListener implements CongestionListener {
    /**
     * Starts true, so a new instance counts as active, started and ready until stop is called.
     */
    private boolean running = true;

    @Override
    public String getSessionName() {
        // Returns null rather than a name, so callers that format or compare it must handle null.
        return null;
    }

    @Override
    public boolean initialize(boolean offer, MuxParams params, boolean bundle, Map<Integer, HeaderExtensionType> extensionMap, boolean secure, String extWiden, SdpDirection direction, List<String> sctpStreams, int mtu) {
        // Reports failure without inspecting any parameter.
        return false;
    }

    @Override
    public void stop() {
        // The only state change in the class; EstimatorTest relies on it to drop this listener
        // from the boundary calculation.
        running=false;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public boolean isStarted() {
        return running;
    }

    @Override
    public boolean isReady() {
        return running;
    }

    /**
     * Outgoing RTP is discarded; sendRtpPacket forwards here.
     */
    @Override
    public void sendRtp(RtpPacket packet) {

    }

    @Override
    public void sendRtcpFeedback(RtcpFeedback packet) {

    }

    @Override
    public void sendCompound(RtcpCompound compound) {

    }

    @Override
    public void setStreamIndex(int kbps) {

    }

    @Override
    public void start() {

    }

    /**
     * RTP is refused with false, while both RTCP variants below are accepted and printed.
     */
    @Override
    public boolean addReceiver(RtpPacket packet) {
        return false;
    }

    @Override
    public boolean addReceiver(RtcpReport packet) {
        // Prints a marker so a test run shows when the estimator emitted feedback.
        System.out.println("Got control packet from estimator");
        return true;
    }

    @Override
    public boolean addReceiver(RtcpCompound fb) {
        System.out.println("Got control packet from estimator");
        return true;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean setLayers(List<Integer> seq) {
        return false;
    }

    @Override
    public Endpoint getActiveStream() {
        // No active stream exists, so getEndpoint also returns null.
        return null;
    }

    @Override
    public boolean addStream(Endpoint endpoint) {
        return false;
    }

    @Override
    public boolean removeStream(Endpoint endpoint) {
        return false;
    }

    @Override
    public Endpoint getStreamById(Long key) {
        return null;
    }

    @Override
    public Map<Long, Endpoint> getStreams() {
        // Returns null instead of an empty map, so a caller that iterates it gets a
        // NullPointerException.
        return null;
    }

    @Override
    public void addSubscriptionListener(RtpPacketListener listener) {

    }

    @Override
    public void removeSubscriptionListener(RtpPacketListener listener) {

    }

    @Override
    public void removeTrackListener(RtcpPacketListener listener) {

    }

    @Override
    public void addTrackListener(RtcpPacketListener listener) {

    }

    @Override
    public void removeParticipantListener(RtpSessionListener listener) {

    }

    @Override
    public void addParticipantListener(RtpSessionListener listener) {

    }

    @Override
    public void removeParticipant(OveruseListener listener) {

    }

    @Override
    public void addParticipant(OveruseListener listener)  {

    }

    @Override
    public List<OveruseListener> getParticipants() {
        // A raw, immutable empty list; adding to it throws UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

    @Override
    public int getParticipantCount() {
        return 0;
    }

    @Override
    public void reset() {

    }

    @Override
    public void pause() {

    }

    @Override
    public long getDuration() {
        // Returns zero however long the instance has existed.
        return 0;
    }

    @Override
    public void processRtcpCompound(SocketAddress address, RtcpCompound compound)  {

    }

    @Override
    public void dataPacketReceived(SocketAddress sourceAddress, RtpPacket packet) {

    }

    @Override
    public Endpoint getEndpoint() {
        return getActiveStream();
    }

    @Override
    public long getRemoteSsrc() {
        return 0;
    }

    @Override
    public void sendRtpPacket(RtpPacket packet) {
        sendRtp(packet);
    }

    /**
     * Feedback and compound sends go to the empty send methods, and the address argument is
     * ignored.
     */
    @Override
    public void sendRtcp(RtcpFeedback packet) {
        sendRtcpFeedback(packet);
    }

    @Override
    public void sendRtcp(SocketAddress address, RtcpCompound compound) {
        sendCompound(compound);
    }

    @Override
    public void sendNack(List<Integer> lostSequenceNumbers) {

    }

    @Override
    public void sendFir() {

    }

    @Override
    public void onKeyFrame() {

    }

    @Override
    public void handleTrackEvent() {

    }
}
