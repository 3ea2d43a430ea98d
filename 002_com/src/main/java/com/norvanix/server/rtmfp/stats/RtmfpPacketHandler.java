/*
 * Reorders the fragments of one RTMFP flow by stage number and releases whole messages to the
 * flow. handle is the entry point: getExpectedStage first skips the stages the sender reports as
 * given up (remoteStage minus deltaNAck) and records them as lost. processNormalFragments then
 * either parks a fragment that is ahead of the next expected stage in a sorted map, or passes it
 * to orderPacket and drains the parked fragments that follow it. orderPacket advances stage one
 * step at a time, joins split messages in a PacketAssembler and releases each finished message.
 * The same map and stats feed countLostBytes, which builds the lost-range entries of an
 * acknowledgement, and createReport.
 */
package com.norvanix.server.rtmfp.stats;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.flow.PacketAssembler;
import com.norvanix.server.rtmfp.flow.RtmfpFlow;
import com.norvanix.server.rtmfp.flow.TaggedPacket;
import com.norvanix.server.rtmfp.stats.errors.CodedException;
import com.norvanix.server.rtmfp.stats.errors.ErrorCodeException;
import com.norvanix.server.rtmfp.stats.errors.ProtocolException;
import com.norvanix.server.rtmfp.stats.errors.RtmfpException;
import com.norvanix.server.rtmfp.message.AckLostRange;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.report.Report;
import com.norvanix.server.rtmfp.report.ReportFactory;
import com.norvanix.server.rtmfp.streams.TriState;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtmfpPacketHandler implements ReportFactory{
    private final RtmfpFlow flow;
    private static final Logger lostLogger = LoggerFactory.getLogger("lost.FragmentHandler");

    private static final Logger logger = LoggerFactory.getLogger("FragmentHandler");
    private static Logger handleLogger = LoggerFactory.getLogger(HexUtil.decode("FragmentHandler"));


    /**
     * Uses natural Integer order, so iteration here and in countLostBytes walks the parked stages
     * from lowest to highest.
     */
    private Map<Integer, TaggedPacket> fragments = new TreeMap<Integer, TaggedPacket>(new Comparator<Integer>() {
        @Override
        public int compare(Integer o1, Integer o2) {
            return o1.compareTo(o2);
        }
    });

    /**
     * 0x3fff is 16383, the cap both on parked fragments and on the window that availableWindow
     * reports.
     */
    private static final int MAX_WINDOW = 0x3fff;

    /**
     * Last stage passed to orderPacket in sequence; the next in-order fragment must carry stage +
     * 1.
     */
    private volatile int stage;
    /**
     * Holds the pieces of a message split across fragments; it is null between messages and after
     * a reset or skipped stages.
     */
    private volatile PacketAssembler partBuffer;

    private ReceiveStats lostTracker = new ReceiveStats();
    /**
     * When off, handle forces deltaNAck to 0, so gaps are skipped instead of waited for;
     * orderPacket switches it based on the message's first byte.
     */
    private TriState streamMode = TriState.on;
    private byte type;

    public RtmfpPacketHandler(RtmfpFlow flow) {
        this.flow = flow;
    }

    public int getStage() {
        return stage;
    }

    public ReceiveStats getStats() {
        return lostTracker;
    }

    public int availableWindow() {
        int maxWindow = MAX_WINDOW;
        // Example: with 100 fragments in the assembler the window is 16283; above 16383 fragments
        // it is 0 rather than negative; with no assembler it is the full 16383.
        return partBuffer != null ? partBuffer.getFragmentCount() > maxWindow ? 0 : maxWindow - partBuffer.getFragmentCount() : maxWindow;
    }

    public boolean handle(PacketBuffer packet, int remoteStage, int deltaNAck, byte flags) throws ErrorCodeException, RtmfpException {
        // Recorded before any check, so fragments rejected below still appear in the stats.
        lostTracker.recordFragment(packet, remoteStage, deltaNAck, flags, fragments.size());

        if (TriState.off.equals(streamMode)) {
            // With deltaNAck 0, getExpectedStage treats every stage before remoteStage as lost, so
            // this fragment is delivered at once instead of being parked.
            deltaNAck = 0;
        }

        if (handleLogger.isDebugEnabled()) {
            handleLogger.debug(String.format("handle|%d|%d|%d|%s|%s",
                    flow.getFlowId(), remoteStage, deltaNAck, HexUtil.describeFlags(flags), HexUtil.toHex(packet.getData())));
        }
        boolean ackImmediately = false;

        if (logger.isTraceEnabled()) {
            logger.trace("fragmentHandler flowId:"+flow.getFlowId()+" stage: "+remoteStage+ " deltaNAck: "+deltaNAck+" flags: "+HexUtil.describeFlags(flags));
        }

        // A stage at or below the last delivered one is a repeat; e.g. with stage 5, a remoteStage
        // of 5 throws.
        if (remoteStage < stage + 1) {
            String message = String.format("Received stage LESS than expected: remoteStage=%d expectedStage=%d flowId=%d  deltaNAck=%d flags=%s ", remoteStage, stage + 1, flow.getFlowId(), deltaNAck, HexUtil.describeFlags(flags));
            throw new ProtocolException(message, remoteStage);
        }

        if (deltaNAck > remoteStage) {
            logger.warn("DeltaNAck "+deltaNAck+" superior to stage "+remoteStage+" on flow "+flow.getFlowId());
            // The clamp keeps remoteStage - deltaNAck from going negative.
            deltaNAck = remoteStage;
        }

        // The result is true if fragments were already parked before this call or none are left
        // after it; it is false only when this call parks the first out-of-order fragment.
        if (fragments.size() > 0) {
            ackImmediately = true;
        }

        int expectedStage = getExpectedStage(remoteStage, deltaNAck);
        logger.debug("getExpectedStage expectedStage: "+expectedStage);

        processNormalFragments(packet, expectedStage, remoteStage, flags);

        if (fragments.size() == 0) {
            ackImmediately = true;
        }

        return ackImmediately;
    }

    /**
     * @param remoteStage - если стадия, пришедшая с пакетом больше ожидаемой, тогда складываем пакет в очередь и ждем, когда дойдет следующий, если дошла ожидаемая, то читаем пакет и проверяем очередь, есть ли дальнейшие пакеты.
     *
     */
    void processNormalFragments(PacketBuffer packet, int expectedStage, int remoteStage, byte flags) throws ErrorCodeException, RtmfpException {

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("processNormalFragments expectedStage: %d remoteStage: %d flags: %s flowId: %d", expectedStage, remoteStage, HexUtil.describeFlags(flags), flow.getFlowId()));
        }
        if (remoteStage > expectedStage) {
            keepPacketForOrdering(packet, remoteStage, flags);
        } else {
            // A CodedException means a continuation arrived with nothing to append to; stage has
            // already advanced, so it is only reported and processing goes on.
            try {
                orderPacket(packet, remoteStage, flags);
            } catch (CodedException e) {
                reportLost(e.getCode());
            }

            if (isEndOfMessage(flags)) {
                flow.complete();
            }

            // Delivering this stage may make parked successors deliverable, so draining starts
            // right after it.
            checkRestPackets(remoteStage + 1);

        }
    }

    void checkRestPackets(int nextStage) throws RtmfpException {
        if (logger.isDebugEnabled()) {
            logger.debug("checkRestPackets: "+nextStage);
        }

        int currentStage = nextStage;
        TaggedPacket taggedSubReference;
        synchronized (fragments) {
            // Each orderPacket call moves stage up by one, so the loop stops at the first missing
            // stage.
            while ((taggedSubReference = fragments.get(currentStage)) != null) {
                try {
                    orderPacket(taggedSubReference.getBuffer(), currentStage, taggedSubReference.getType());
                } catch (CodedException e) {
                    reportLost(e.getCode());
                }
                if (isEndOfMessage(taggedSubReference.getType())) {
                    flow.complete();
                    // A parked end-of-message fragment completes the flow and ends the drain by
                    // throwing to the caller before that entry is removed.
                    throw new RtmfpException();
                }
                fragments.remove(currentStage++);
            }
        }
    }

    void keepPacketForOrdering(PacketBuffer packet, int remoteStage, byte flags) {
        if (logger.isDebugEnabled()) {
            logger.debug("keepPacketForOrdering flowId: " + flow.getFlowId() + " remoteStage: " + remoteStage + " flags: " + HexUtil.describeFlags(flags));
        }
        synchronized (fragments) {
            // A repeat of a stage already parked keeps the first copy and only logs.
            if (fragments.get(remoteStage) == null) {
                // Once 16383 fragments are parked, new out-of-order stages are dropped.
                if (fragments.size() >= MAX_WINDOW) {
                    logger.warn("Stage " + remoteStage + " on flow " + flow.getFlowId() + " dropped, fragments.size()=" + fragments.size());
                    return;
                }
                fragments.put(remoteStage, new TaggedPacket(packet, flags));
                lostTracker.recordUnordered(remoteStage);
                if (fragments.size() > 100) {
                    logger.warn("fragments.size()=" + fragments.size());
                }
            } else {
                logger.warn("Stage " + remoteStage + " on flow " + flow.getFlowId() + "flags: " + HexUtil.describeFlags(flags) + " has already been received. this: " + this + " fragments.size: " + fragments.size());
            }
        }
    }

    int getExpectedStage(int remoteStage, int deltaNAck) throws RtmfpException {
        // Acts only when the sender's lowest outstanding stage is past stage. Example: stage 10,
        // remoteStage 15, deltaNAck 3 records stages 12 and 11 as lost, sets stage to 12 and
        // drains from 13; with deltaNAck 0 it records 11 to 14 and sets stage to 14, so 15 is
        // expected.
        if (stage < remoteStage - deltaNAck) {
            if (logger.isDebugEnabled()) {
                logger.debug("getExpectedStage flowId: " + flow.getFlowId() + " currentStage: " + stage + " remoteStage: " + remoteStage + " deltaNAck: " + deltaNAck);
            }
            Iterator<Integer> iterator = fragments.keySet().iterator();
            int lost = remoteStage - deltaNAck - stage;
            if (deltaNAck == 0) {
                lost--;
            }
            if (lost > 0) {
                while (lost > 0) {
                    int lostStage = stage + lost--;
                    lostTracker.recordLost(lostStage);
                    if (lostLogger.isDebugEnabled()) {
                        lostLogger.debug("Dropped stage " + lostStage + " for type " + type + " in flow " + flow.getFlowId() + " currentStage: " + stage + " remoteStage: " + remoteStage + " deltaNAck: " + deltaNAck);
                    }
                }
                // Skipped stages may hold pieces of the message being assembled, so it is
                // discarded.
                clearPartBuffer();
            }
            synchronized (fragments) {
                while (iterator.hasNext()) {
                    // Parked stages at or below the new stage could never pass orderPacket's
                    // check, so they are removed.
                    if (iterator.next() <= remoteStage - deltaNAck) {
                        iterator.remove();
                    }
                }
            }
            stage = remoteStage - deltaNAck;
            if (deltaNAck == 0) {
                // with a zero deltaNAck the remote stage itself is still expected
                stage--;
            } else {
                // With a nonzero deltaNAck, parked stages right after the skip point can now be
                // delivered; with 0, processNormalFragments drains after handling remoteStage
                // itself.
                checkRestPackets(stage + 1);
            }
        }
        return stage + 1;
    }

    public void orderPacket(PacketBuffer packet, int remoteStage, byte flags) throws CodedException {
        if (logger.isDebugEnabled()) {
            logger.debug("order flowId: " + flow.getFlowId() + " currentStage: " + stage + " remoteStage: " + remoteStage + " flags: " + HexUtil.describeFlags(flags));
        }

        // An out-of-sequence call is logged and ignored, and stage is left unchanged.
        if (remoteStage != stage + 1) {
            logger.error("Stage " + remoteStage + " not sorted on flow" + flow.getFlowId());
            return;
        }

        // Stage advances before the flags are examined, so reset, ack-only and failing
        // continuation fragments all use up their stage.
        stage = remoteStage;

        if (logger.isDebugEnabled()) {
            logger.debug("order set stage: " + stage);
        }


        if (isResetFlag(flags)) {
            clearPartBuffer();
            return;
        }

        if (hasBeforePart(flags)) {
            if (partBuffer == null) {
                // The code 1 passed here is what reportLost logs as the lost count.
                throw new CodedException("A received message tells to have a 'beforepart' and nevertheless partbuffer is empty, certainly some packets were lost", 1);
            }

            partBuffer.append(packet);
        } else {
            if (packet.remaining() > 0){
                // Peeks without consuming, so the assembler still sees the whole message. In this
                // branch, type 8 with the audio setting only turns reliability off, while type 9
                // with the video setting can turn it off or on.
                type = packet.peekByte();
                if (type == 8 && Settings.AUDIO_STREAM_MODE_UDP.getValue()) {
                    streamMode = TriState.off;
                }
                if (type == 9 && Settings.VIDEO_STREAM_MODE_UDP.getValue()) {
                    // Skips 5 bytes to inspect the next byte. Reliability goes off when more than
                    // 3 stages were lost and that byte's high nibble is not 1; otherwise it goes
                    // back on.
                    packet.skipBytes(5);
                    if (lostTracker.getLost() > 3 && (packet.peekByte() & 0xf0) != 0x10) {
                        if (TriState.on.equals(streamMode)) {
                            logger.info("Reliability disabled. Lost:" + lostTracker.getLost());
                            streamMode = TriState.off;
                        }
                    } else {
                        if (TriState.off.equals(streamMode)) {
                            logger.info("Reliability enabled.");
                            streamMode = TriState.on;
                        }
                    }
                    // The rewind restores the read position, so the inspection leaves the packet
                    // as it was.
                    packet.rewindBytes(5);
                }
            }
            if (partBuffer != null) {
                logger.debug("A received message tells to have not 'beforepart' and nevertheless partbuffer exists");
            }
            // A new message start replaces any unfinished assembler, dropping its pieces.
            partBuffer = new PacketAssembler(packet);
        }

        // Ack-only fragments return before delivery and keep partBuffer, so later continuation
        // fragments can still append to it.
        if (isAckOnly(flags)) {
            return;
        }
        // The joined message goes to the flow with this fragment's flags, and the buffer is
        // cleared so the next fragment must start a new message.
        deliver(partBuffer.build(), flags, remoteStage);
        clearPartBuffer();
    }

    private void deliver(PacketBuffer packet, byte flags, int remoteStage) {
        flow.release(packet, flags);
        lostTracker.recordReleased(remoteStage);
    }

    public static boolean isEndOfMessage(byte flags) {
        return (flags & RtmfpFlow.END_FLAG) != 0;
    }

    public static boolean isAckOnly(byte flags) {
        return (flags & RtmfpFlow.ACK_ONLY_FLAG) != 0;
    }

    public static boolean hasBeforePart(byte flags) {
        return (flags & RtmfpFlow.BEFORE_PART_FLAG) != 0;
    }

    public static boolean isResetFlag(byte flags) {
        return ((flags & RtmfpFlow.RESET_FLAG) != 0);
    }

    public static boolean isOrderedFlag(byte flags) {
        return ((flags & RtmfpFlow.ORDERED_FLAG) != 0);
    }

    protected void reportLost(int code) {
        if (logger.isDebugEnabled()) {
            logger.info(code + " fragments lost on flow id: " + flow.getFlowId());
        }
    }

    public void clearPartBuffer() {
        if (partBuffer != null) {
            partBuffer = null;
        }
    }

    /**
     * Builds the lost ranges from gaps between stage and the parked stages, with each count stored
     * minus one. Example: stage 10 and keys 13, 14, 15, 18 give (lost 1, offset 2) for missing 11
     * and 12 and received 13 to 15, then (lost 1, offset 0) for missing 16 and 17 and received 18.
     * An empty map adds nothing and returns 0.
     */
    public int countLostBytes(List<AckLostRange> ranges) {
        int bytes = 0;

        Object[] keys;
        synchronized (fragments) {
            if (logger.isDebugEnabled()) {
                logger.debug("lostReport fragments.size: " + fragments.size() + " stage: " + stage);
                logger.debug("fragments: " + fragments);
            }
            // The keys are copied under the lock so the walk below runs on a snapshot.
            keys = fragments.keySet().toArray();
        }
        int i = 0, c = 0, k = stage;

        while (i < keys.length) {
            int v = (Integer) keys[i];
            int lost = v - k - 2;
            bytes += HexUtil.encodedLength(lost);
            AckLostRange rfi = new AckLostRange();
            ranges.add(rfi);
            rfi.setLostCount(lost);
            k = v;
            while (++i != keys.length && (Integer) keys[i] == ++k)
                c++;
            bytes += HexUtil.encodedLength(c);
            rfi.setOffset(c);
            // The failed comparison left k one past the last received stage; this steps it back so
            // the next gap is measured from that stage.
            k--;
            c = 0;
        }

        if (!ranges.isEmpty()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Lost info:\n");
            for (AckLostRange rfi : ranges) {
                buffer.append(rfi.toString() + "\n");
            }
            buffer.append("bytes size: " + bytes);
            logger.debug(buffer.toString());

        }

        return bytes;
    }

    public void setFragments(Map<Integer, TaggedPacket> fragments) {
        this.fragments = fragments;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * Stage and stats are kept, so later fragments must still come after the last delivered stage.
     */
    public void reset() {
        synchronized (fragments) {
            fragments.clear();
        }
        partBuffer = null;
    }

    @Override
    public String toString() {
        return "FragmentHandler{" +
                "flow=" + (flow != null ? flow.getFlowId() : null) +
                ", stage=" + stage +
                '}';
    }

    @Override
    public Report createReport(String remoteAddress, String flowId) {
        return lostTracker.createReport(remoteAddress, flowId);
    }
}
