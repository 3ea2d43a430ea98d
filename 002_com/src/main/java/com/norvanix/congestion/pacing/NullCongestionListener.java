package com.norvanix.congestion.pacing;

import com.norvanix.participant.Endpoint;
import com.norvanix.webrtc.rtp.RembPacket;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.srtp.MuxParams;
import com.norvanix.congestion.estimator.OveruseListener;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.webrtc.rtcp.CongestionListener;
import com.norvanix.rtcp.RtcpPacketListener;
import com.norvanix.rtcp.RtpPacketListener;
import com.norvanix.rtcp.RtpSessionListener;
import com.norvanix.rtp.HeaderExtensionType;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stub listener for tests. Only running changes state, so isActive turns false after stop(). This
 * is what tests rely on to make a controller drop the listener.
 */
class NullCongestionListener implements CongestionListener {
    private boolean running = true;

    @Override
    public String getId() {
        // Callers get null here and from the other lookups, so tests must not reach code that
        // dereferences them.
        return null;
    }

    @Override
    public boolean onSignal(boolean offer, MuxParams params, boolean bundle, Map<Integer, HeaderExtensionType> extensionMap, boolean secure, String extWiden, SdpDirection direction, List<String> sctpStreams, int mtu) {
        return false;
    }

    @Override
    public void stop() {
        running=false;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public void onPacket(RtpPacket packet) {

    }

    @Override
    public void onRembPacket(RembPacket packet) {

    }

    @Override
    public void onFeedbackPacket(RtcpCompound compound) {

    }

    @Override
    public void onRateChange(int kbps) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public boolean onDataRejected(RtpPacket packet) {
        return false;
    }

    @Override
    public boolean onRemb(RembPacket packet) {
        // Returning true reports the packet as accepted, and the print lets a manual run see that
        // the estimator produced feedback.
        System.out.println("Got control packet from estimator");
        return true;
    }

    @Override
    public boolean onFeedback(RtcpCompound fb) {
        System.out.println("Got control packet from estimator");
        return true;
    }

    @Override
    public void onClose() {

    }

    @Override
    public boolean onNack(List<Integer> seq) {
        return false;
    }

    @Override
    public Endpoint getSession() {
        return null;
    }

    @Override
    public boolean addEndpoint(Endpoint endpoint) {
        return false;
    }

    @Override
    public boolean removeEndpoint(Endpoint endpoint) {
        return false;
    }

    @Override
    public Endpoint findEndpoint(Long key) {
        return null;
    }

    @Override
    public Map<Long, Endpoint> getEndpoints() {
        return null;
    }

    @Override
    public void onBitrateEvent(RtpPacketListener listener) {

    }

    @Override
    public void onBitrateEventEnd(RtpPacketListener listener) {

    }

    @Override
    public void onLossEventEnd(RtcpPacketListener listener) {

    }

    @Override
    public void onLossEvent(RtcpPacketListener listener) {

    }

    @Override
    public void onKeyframeEventEnd(RtpSessionListener listener) {

    }

    @Override
    public void onKeyframeEvent(RtpSessionListener listener) {

    }

    @Override
    public void onFeedbackEventEnd(OveruseListener listener) {

    }

    @Override
    public void onFeedbackEvent(OveruseListener listener)  {

    }

    @Override
    public List<OveruseListener> getHistory() {
        // This is the raw, unmodifiable empty list, so callers cannot add to it.
        return Collections.EMPTY_LIST;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void reset() {

    }

    @Override
    public void flush() {

    }

    @Override
    public long getTime() {
        return 0;
    }

    @Override
    public void onFeedbackFrom(SocketAddress address, RtcpCompound compound)  {

    }

    @Override
    public void dataPacketReceived(SocketAddress sourceAddress, RtpPacket packet) {

    }
}
