package com.norvanix.rtcp;

import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtcpBye;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtcp.feedback.ApplicationLayerMessage;
import com.norvanix.rtp.packet.feedback.FeedbackPacket;
import com.norvanix.rtp.packet.feedback.FullIntraRequestMessage;
import com.norvanix.rtcp.feedback.GenericNackMessage;
import com.norvanix.rtp.packet.feedback.NackRequestMessage;
import com.norvanix.rtcp.feedback.PictureLossIndication;
import com.norvanix.participant.JitterBuffer;

import java.util.List;

import org.apache.commons.net.ntp.TimeStamp;

/**
 * This class provides support of generating the following RTCP packets:
 * <ul>
 * <li>Generic RTCP report packet,</li>
 * <li>RTCP NACK packet,</li>
 * <li>RTCP REMB packet,</li>
 * <li>RTCP BYE packet,</li>
 * <li>RTCP FIR packet,</li>
 * <li>RTCP PLI packet.</li>
 * </ul>
 *
 * RTCP sender uses this class to create RTCP reports.
 */
public class RtcpPacketFactory {

    /**
     * Builds generic RTCP compound packet which contains a sender or receiver report depending on the value of {@code sender}.
     *
     * @param sender             {@code true} if {@link RtcpSenderReport2} should be generated, otherwise {@link RtcpSenderReport} should be generated.
     * @param withReportBlock    {@code true} if generic RTCP compound packet should contain a list of reception report blocks which is not empty, {@code false} otherwise.
     * @param jitter             Jitter buffer.
     * @param ntpTimeMs          NTP time in milliseconds.
     * @param rtpTimestamp       Corresponding RTP timestamp.
     * @param sentPackets        Number of sent RTP packets.
     * @param sentOctets         Number of sent RTP octets.
     * @param localSsrc          Local source ID.
     * @return Generic RTCP compound packet, which contains a sender or a receiver report.
     */
    public static RtcpReport createReportPacket(boolean sender, boolean withReportBlock, JitterBuffer jitter,
                                                long ntpTimeMs, long rtpTimestamp, long sentPackets, long sentOctets, long localSsrc) {
        // RTCP report packet.
        RtcpReport reportPacket = null;
        // When sender is false, an RtcpSenderReport instance carries the receiver report.
        if (!sender) {
            // Handle the case when the receiver report should be generated and added to the outbound compound packet.
            reportPacket = new RtcpSenderReport();
        } else {
            // Handle the case when the sender report should be generated and added to the outbound compound packet.
            RtcpSenderReport2 srReport = new RtcpSenderReport2();
            // The NTP time is split into whole seconds and the 32-bit fraction, as the sender
            // report needs.
            TimeStamp timeStamp = TimeStamp.getNtpTime(ntpTimeMs);
            srReport.setNtpSeconds(timeStamp.getSeconds());
            srReport.setNtpFraction(timeStamp.getFraction());
            srReport.setRtpTimestamp(rtpTimestamp);
            srReport.setPacketCount(sentPackets);
            srReport.setOctetCount(sentOctets);
            reportPacket = srReport;
        }
        // Fill RTCP report packet by the information considered above.
        reportPacket.setSsrc(localSsrc);
        // Handle the case when report blocks should be added to the outbound compound packet.
        if (withReportBlock) {
            // Generate receiver report and put the generated receiver report to the report packet.
            ReceiverReport rr = new ReceiverReport();
            // The jitter state is updated first so the loss and jitter values below match the same
            // moment.
            jitter.update();
            rr.setSsrc(jitter.getSsrc());
            rr.setFractionLost((int) jitter.getFractionLost());
            // Cumulative loss is cast to short, so values beyond the 16-bit range wrap.
            rr.setCumulativeLost((short) jitter.getCumulativeLost());
            rr.setJitter(jitter.getJitter());
            rr.setHighestSeq(jitter.getHighestSeq());
            // Last SR timestamp is NTP time.
            rr.setLastSr(jitter.getLastSr());
            rr.setDelaySinceLastSr((long) jitter.getDelaySinceLastSr());
            // Add the receiver report to the outbound RTCP compound packet.
            reportPacket.addReport(rr);
        }
        return reportPacket;
    }

    /**
     * Builds generic RTCP NACK packet which contains a list of lost packets.
     *
     * @param lostPackets List of RTP packets which were lost.
     * @param localSsrc Local source ID.
     * @param remoteSsrc Remote source ID.
     * @return The generated NACK packet.
     */
    public static GenericNackMessage createNack(List<Integer> lostPackets, long localSsrc, long remoteSsrc) {
        // blp is always 0, so each lost packet takes its own entry with no bitmask.
        final int blp = 0;
        final int fci = lostPackets.size();
        // Generate NACK packet and setup it up by the information considered above.
        final GenericNackMessage nackPacket = new GenericNackMessage(lostPackets, blp, fci);
        nackPacket.setSenderSsrc(localSsrc);
        nackPacket.setMediaSsrc(remoteSsrc);
        return nackPacket;
    }

    /**
     * Builds the RTCP BYE packet.
     *
     * @param localSsrc Local source ID.
     * @return Generated RTCP BYE packet.
     */
    public static RtcpBye createBye(long localSsrc) {
        // Generate RTCP BYE packet using a given local source ID.
        final RtcpBye byePacket = new RtcpBye();
        byePacket.setSenderSsrc(localSsrc);
        byePacket.setReason("Termination");
        return byePacket;
    }

    /**
     * Builds RTCP PLI packet.
     *
     * @param localSsrc Local source ID.
     * @param remoteSsrc Remote source ID.
     * @return RTCP PLI message.
     */
    public static NackRequestMessage createPli(long localSsrc, long remoteSsrc) {
        // Generate the packet and set relevant fields.
        final NackRequestMessage pli = new NackRequestMessage();
        pli.setSenderSsrc(localSsrc);
        pli.setMediaSsrc(remoteSsrc);
        return pli;
    }
    /**
     * Builds the RTCP FIR packet.
     *
     * @param localSsrc Local source ID.
     * @param remoteSsrc Remote source ID.
     * @param sequenceNumber FIR sequence number.
     * @return RTCP FIR message.
     */
    public static FullIntraRequestMessage createFir(long localSsrc, long remoteSsrc, int sequenceNumber) {
        // Generate FIR packet and set relevant fields.
        final FullIntraRequestMessage fir = new FullIntraRequestMessage(localSsrc, sequenceNumber);
        fir.setSenderSsrc(localSsrc);
        // The FIR media SSRC is 0; the target goes in the FCI through setTargetSsrc.
        fir.setMediaSsrc(0L);
        fir.setTargetSsrc(remoteSsrc);
        return fir;
    }

    /**
     * Media SSRC is 0 and the target is given as the single SSRC of the REMB.
     */
    public static ApplicationLayerMessage createRemb(long bitrate, long localSsrc, long remoteSsrc) {
        ApplicationLayerMessage remb = new ApplicationLayerMessage();
        remb.setSenderSsrc(localSsrc);
        remb.setMediaSsrc(0L);
        remb.setSingleSsrc(remoteSsrc);
        remb.setBitrate(bitrate);
        return remb;
    }

    /**
     * Same name as the REMB builder, but this overload creates a PLI.
     */
    public static PictureLossIndication createRemb(long localSsrc, long remoteSsrc) {
        // Generate PLI packet and set relevant fields.
        final PictureLossIndication pli = new PictureLossIndication();
        pli.setSenderSsrc(localSsrc);
        pli.setMediaSsrc(remoteSsrc);
        return pli;
    }

    public static FeedbackPacket createFeedback(long remoteSsrc, long localSsrc, long type) {
        FeedbackPacket fp = new FeedbackPacket();
        fp.setSenderSsrc(localSsrc);
        fp.setMediaSsrc(0L);
        fp.setFeedbackType(type);
        fp.setSourceSsrc(remoteSsrc);
        // The length is fixed at 24 for every feedback type.
        fp.setLength(24L);
        return fp;
    }

}
