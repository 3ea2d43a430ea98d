package com.norvanix.server.rtmfp.flow2;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.rtmfp.flow.FlowWriter;
import com.norvanix.server.rtmfp.message.AckLostRange;
import com.norvanix.server.rtmfp.message.AckMessage;
import com.norvanix.server.rtmfp.message.RequestList;
import com.norvanix.server.rtmfp.message.RequestNormal;
import com.norvanix.server.rtmfp.message.RequestSpecial;
import com.norvanix.server.rtmfp.report.Report;
import com.norvanix.server.rtmfp.report.ReportFactory;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.streams.TriState;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the unacknowledged fragments of one flow writer, resends the ones the peer reports lost,
 * and drops them once acknowledged.
 */
public class SentMessageControl implements ReportFactory {
	private static final Logger log = LoggerFactory.getLogger("SentMessageControl");
	private static final Logger sendLog = LoggerFactory.getLogger("send."+SentMessageControl.class.getSimpleName());
	private static final Logger ackLog = LoggerFactory.getLogger("acknowledgment."+SentMessageControl.class.getSimpleName());

	/**
	 * Insertion order is the order sequences were added, so the pruning loops can stop at the
	 * first key above the ack.
	 */
	private final Map<Integer, SentFragment> sentFragments = new LinkedHashMap<Integer, SentFragment>();
	/**
	 * The last stage acknowledged by the peer.
	 */
	protected volatile int ackStage;
	private volatile int inFlightCount;

	protected Session session;
	protected FlowWriter flowWriter;
	private TriState mode;

	private SendStats stats = new SendStats();
	
	public SentMessageControl(Session session, FlowWriter flowWriter, TriState live) {
		this.session = session;
		this.flowWriter = flowWriter;
		this.mode = live;
	}

	/**
	 * Processes the acknowledge message received from the peer:
	 * <ul>
	 * <li>fetches the last step confirmed</li>
	 * <li>retransmit the flow messages which have been losted on the remote
	 * side</li>
	 * <li>updates the current step of the raised sent data</li>
	 * </ul>
	 * 
	 * @param ack
	 *            The acknowledge message
	 * @return the current step
	 */
	public int processAck(AckMessage ack) {
		stats.onAck(ack);
		long start = System.currentTimeMillis();
		// An ack reporting a zero buffer size changes nothing and returns the current ack stage.
		if (ack.getBufferSize() == 0) {
			return ackStage;
		}

		int sendStage = flowWriter.getStage();

		// With mode off, nothing is kept, so everything sent counts as acknowledged.
		if (mode == TriState.off) {
			ackStage = sendStage;
			return ackStage;
		}

		ListIterator<AckLostRange> ranges = ack.getLostRanges().listIterator();

		synchronized (sentFragments) {
			int oldAckStage = ackStage;

			/**
			 * The stage confirmed by the ack, then the end of the last lost
			 * range read
			 */
			int ackSeq;
			/**
			 * Stage to check and where information will be restransmitted
			 */
			int lostStageIdx = -1;

			/**
			 * Stages left to check in the current lost range
			 */
			int lostStageSeqCount = 1;

			/**
			 * Fragments last sent at or after this stage are not resent
			 */
			int stageEnd = 0;

			/**
			 * Non zero once a fragment has been resent
			 */
			int repeats = 0;

			ackSeq = ack.getSequenceNumberConfirmedByAck();

			// Acking beyond what was sent is treated as a session failure, and the ack is clamped
			// to the send stage.
			if (ackSeq > sendStage) {
				// The ack is superior to the last stage sent
				log.error("Acknowledgment received " + ackSeq + " superior than the current sending stage " + sendStage
						+ " on flowWriter " + flowWriter.getFlowWriterId());
				ackStage = sendStage;
				session.signalFailure();
			} else if (ackSeq <= ackStage) {
				if (!ranges.hasNext()) {
					log.debug("Acknowledgment %s obsolete on flowWriter");
				}
			} else {
				ackStage = ackSeq;
			}
			// Example: ackSeq 10 with max stage delta 5 gives stageEnd 15.
			stageEnd = ackSeq + ack.getMaxStageReceivedDelta();

			// while there are lost stage information to check
			while (true) {
				// lostStageSeqCount starts at 1, so the first pass reaches zero right away and
				// reads the first range.
				lostStageIdx++;
				lostStageSeqCount--;
				if (lostStageSeqCount == 0) {

					// If there is no more information, stop
					if (!ranges.hasNext()) {
						break;
					}

					// Otherwise, read the next lost range
					AckLostRange lostRange = ranges.next();
					// Example: with ackSeq 10, lost count 2 and offset 0, stages 11 to 13 are
					// checked and ackSeq becomes 14. The lost count is encoded one less than the
					// number of lost stages, so one is added back.
					lostStageSeqCount = lostRange.getLostCount() + 1;
					lostStageIdx = ackSeq + 1;
					ackSeq = lostStageIdx + lostStageSeqCount + lostRange.getOffset();
					if (sendLog.isDebugEnabled())
						sendLog.debug("LostStage: " + lostStageIdx + " LostCount: " + lostStageSeqCount);
				}
				if (lostStageIdx > sendStage) {
					// The client whishes the restransmission of an
					// information
					// which has not been raised
					log.error("Lost information received " + lostStageIdx + " have not been yet sent on flowWriter "
							+ flowWriter.getFlowWriterId());
					break;
				}
				// Skip stages already acknowledged
				if (lostStageIdx <= ackStage) {
					continue;
				}
				SentFragment f = sentFragments.get(lostStageIdx);
				if (f == null) {
					continue;
				}

				f.incrementRepeats();

				// In partial mode, a fragment that has been repeated more than three times is
				// given up: the ack stage moves past it, so the pruning below removes it.
				if (mode == TriState.partial) {
					if (f.getRepeats() > 3) {
						ackStage = lostStageIdx;
						continue;
					}
				}

				// Do not resend a fragment already resent at or after the stage end
				if (f.getLastSent() >= stageEnd) {
					continue;
				}
				repeats = 1;
				log.debug("FlowWriter " + flowWriter.getFlowWriterId() + " : stage " + lostStageIdx + " repeat");

				if (sendLog.isDebugEnabled()) {
					sendLog.debug("REPEAT Fragment: flowWriter id:" + flowWriter.getFlowWriterId() + " SN:" + lostStageIdx);
				}
				f.setLastSent(sendStage);
				writeToSession(f.getData(), lostStageIdx, f.getFlags());
			}

			// Drops every fragment up to the ack stage. Each removal decrements the in-flight
			// count, so callers must have called addInFlight for each one.
			Iterator<Entry<Integer, SentFragment>> entries = sentFragments.entrySet().iterator();
			while (entries.hasNext()) {
				Entry<Integer, SentFragment> entry = entries.next();
				int sequence = entry.getKey().intValue();
				if (sequence > ackStage) {
					break;
				}

				entries.remove();
				removeInFlight();
			}
			if (isIdle())
				flowWriter.getStats().stop();
			else if (ackStage > oldAckStage || repeats != 0)
				flowWriter.getStats().reset();
		}

		long end = System.currentTimeMillis();

		if (ackLog.isDebugEnabled())
			ackLog.debug("elapsed ms: " + (end - start));

		return ackStage;
	}

	/**
	 * Sends all kept fragments again, grouped in request lists that fit the
	 * maximum packet size.
	 * 
	 * @param stage
	 *            The stage, for messages to send
	 * @param flowWriterId
	 *            The flow writer id to raise
	 * @param data
	 *            Extra data for the first request of each list
	 * @param flowId
	 *            The flow id
	 */
	public void raiseMessages(int stage, int flowWriterId, byte[] data, int flowId) {
		stats.onRaise(stage, flowWriterId, data, flowId);
		
		if (log.isDebugEnabled())
			log.info("raiseMassage; flowWriter: " + flowWriterId + " stage: " + stage + " stageAck: " + ackStage);
		boolean first = true;
		RequestList messages = new RequestList();

		// 16 bytes are kept back from the packet size, and the budget restarts for each request
		// list.
		int sessMaxFragmentSize = HandshakeCrypto.MAX_PACKET_SIZE - 16;
		synchronized (sentFragments) {

			for (SentFragment f : sentFragments.values()) {
				// We do not know the size yet of the fragment
				int fragmentSize = f.getData().length + 4;

				// Testing max size
				if (fragmentSize > sessMaxFragmentSize) {
					sessMaxFragmentSize = HandshakeCrypto.MAX_PACKET_SIZE - 16;
					first = true;
					flowWriter.send(messages);
					messages = new RequestList();
				}

				RequestSpecial sessionRequest;
				if (first) {
					sessionRequest = new RequestNormal();
					((RequestNormal) sessionRequest).setExtraData(data);
				} else {
					sessionRequest = new RequestSpecial();
				}
				first = false;

				sessionRequest.setDeltaNAck(ackStage);
				sessionRequest.setFlowId(flowId);
				sessionRequest.setFlowWriterId(flowWriterId);
				sessionRequest.setSequenceNumber(f.getSequence());
				sessionRequest.setEchoTime(session.getTimeOffset());
				sessionRequest.setFlags(f.getFlags());
				sessionRequest.setFragment(f.getData());
				if (sessionRequest instanceof RequestNormal) {
					fragmentSize += ((RequestNormal) sessionRequest).computeSize();
				}
				// The size set here excludes 3 bytes of the estimate.
				sessionRequest.setSize(fragmentSize - 3);
				sessionRequest.setFlowWriter(flowWriter);

				sessMaxFragmentSize -= fragmentSize;
				messages.addMessage(sessionRequest);

				if (sendLog.isDebugEnabled()) {
					sendLog.debug("RAISE(Construct RequestList): flowWriter id:" + flowWriter.getFlowWriterId() + " SN:" + f.getSequence());
				}
			}
		}

		if (messages.getMessages().size() > 0) {
			flowWriter.send(messages);
		}
	}

	/**
	 * Drops the fragments up to the given stage and sets it as the current
	 * step
	 * 
	 * @param ackStage
	 *            The new ack
	 */
	public void updateAck(int ackStage) {

		synchronized (sentFragments) {
			Iterator<Entry<Integer, SentFragment>> entries = sentFragments.entrySet().iterator();
			while (entries.hasNext()) {
				Entry<Integer, SentFragment> entry = entries.next();
				int sequence = entry.getKey().intValue();
				if (sequence > ackStage) {
					break;
				}

				entries.remove();
				removeInFlight();
			}
			if (sendLog.isDebugEnabled())
				sendLog.debug("FSN UPDATE: flowWriter id: " + flowWriter.getFlowWriterId() + " From " + this.ackStage + " To " + ackStage);
			this.ackStage = ackStage;
		}
	}

	public void reset() {
		synchronized (sentFragments) {
			sentFragments.clear();
			ackStage = 0;
			inFlightCount = 0;
		}
	}

	/**
	 * Adds a new sent fragment, keyed by its sequence
	 * 
	 * @param fragment
	 */
	public void addFragment(SentFragment fragment) {
		stats.onFragment(fragment);
		// With mode off, fragments are never kept, so they can never be resent.
		if (mode == TriState.off) {
			return;
		}
		synchronized (sentFragments) {
			sentFragments.put(fragment.getSequence(), fragment);
		}
	}

	public int getAckStage() {
		return ackStage;
	}

	public void addInFlight() {
		// Updates are made under the sentFragments lock so concurrent calls keep every count.
		synchronized (sentFragments) {
			inFlightCount++;
		}
	}

	public void removeInFlight() {
		synchronized (sentFragments) {
			inFlightCount--;
		}
	}

	public boolean isIdle() {
		return inFlightCount == 0;
	}

	public void writeToSession(byte[] data, int packetSeqNum, byte flags) {
		stats.onWrite(data, packetSeqNum, flags);
		RequestNormal sessionRequest = new RequestNormal();
		sessionRequest.setEchoTime(session.getTimeOffset());
		sessionRequest.setExtraData(flowWriter.getData());
		sessionRequest.setFlags(flags);
		sessionRequest.setSequenceNumber(packetSeqNum);
		sessionRequest.setDeltaNAck(ackStage);
		sessionRequest.setFlowId(flowWriter.getFlowId());
		sessionRequest.setFlowWriterId(flowWriter.getFlowWriterId());
		sessionRequest.setFragment(data);
		sessionRequest.setFlowWriter(flowWriter);
		sessionRequest.setSize(1 + //flags 
				data.length + //data
				sessionRequest.computeSize());

		if (log.isDebugEnabled())
			log.debug("writeToSession stage: " + sessionRequest.getSequenceNumber() + " deltaNAck: " + sessionRequest.getDeltaNAck() + " flowId: "
					+ flowWriter.getFlowWriterId() + " flags: " + HexUtil.toHex(sessionRequest.getFlags()) + "size: " + sessionRequest.getFragment().length + " hex: " + HexUtil.toHex(sessionRequest.getFragment(), 20));

		flowWriter.send(sessionRequest);
	}
	
	public SendStats getStatistics() {
		return stats;
	}

	@Override
	public Report createReport(String reportName, String prefix) {
		return stats.createReport(reportName, prefix);
	}

	public boolean hasSentFragments() {
		return stats.hasFragments();
	}
}
