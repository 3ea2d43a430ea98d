/*
 * Collects RTP packets into plain frames keyed by RTP timestamp and releases them in map order
 * once each is complete or decodable and continues the last released frame. insertPacket locates
 * or creates the frame, inserts the packet, records sequence gaps and files the frame as decodable
 * or incomplete, promoting waiting frames that now follow. getNextFrame prunes stale entries and
 * releases only a front frame that is finished, advancing decodingState. adjustDecodingState and
 * reset do nothing here.
 */
package com.norvanix.media.frame.timing;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.sdk.client.MediaClient;
import com.google.common.base.Joiner;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple jitter buffer that collects packets into frames
 * and releases decodable frames in timestamp order.
 */

public class SimpleJitterBuffer extends AbstractJitterBuffer {
	
	private static final String loggerName = "com.norvanix.media.D.E.F.A";
	private static final Logger LOG = LoggerFactory.getLogger(loggerName);
	private Logger logger;
	
	private static Comparator<Long> TIMESTAMP_COMPARATOR = new Comparator<Long>() {
        @Override
        public int compare(Long a, Long b) {
            return (int)(a - b);
        }
    };
    private int counter = 0;
    private int incompleteCount = 0;
	/**
	 * Consecutive stale packets; cleared by the first packet findFrame accepts.
	 */
	private int oldPacketStreak = 0;
	private int maxMissingSequenceNumbers = 200;
	private boolean started = false;
	private FrameMap decodableFrames = new FrameMap(TIMESTAMP_COMPARATOR);
	private FrameMap incompleteFrames = new FrameMap(TIMESTAMP_COMPARATOR);
    private FrameMap pendingFrames = new FrameMap(TIMESTAMP_COMPARATOR);
	/**
	 * Gaps in received sequence numbers, in plain ascending integer order.
	 */
	private Set<Integer> missingSequenceNumbers = new TreeSet<Integer>(new Comparator<Integer>() {
		@Override
		public int compare(Integer a, Integer b) {
			return a - b;
		}
	});
	/**
	 * Starts at 0; the first accepted packet replaces it with its own sequence number.
	 */
	private Integer latestReceivedSequenceNumber = 0;
	/**
	 * Last released frame's timestamp and sequence value; getNextFrame moves it, and stale packets
	 * with its timestamp can raise its sequence value.
	 */
	private DecodingState decodingState = new DecodingState();
	private boolean firstPacket = true;

    public SimpleJitterBuffer(MediaClient client) {
    	logger = client.getWCSClient().getLogger(loggerName);
    }

    /**
     * Inserts packets into the buffer
     * 
     * @param packet rtp packet
     * @return result that may indicate error or success
     *  
     */
    @Override
    public PacketResult insertPacket(RtpPacket packet) {
    	// Finds or creates the frame, inserts the packet, updates gap tracking for positive
    	// results, then files the frame as decodable when it continues the released sequence,
    	// otherwise as incomplete.
    	if (logger.isDebugEnabled()) logger.debug("Received new packet; ts=" + packet.getTimestamp() + "; sn=" + packet.getSeqNumber());
	    // Find the frame for this packet
	    Frame frame = findFrame(packet);
	    if (frame == null) {
	        return PacketResult.oldPacket;
	    }
	
	    if (logger.isDebugEnabled()) {
	        logger.debug("Processing frame "+ frame);
	        logger.debug("incomplete frames size " + incompleteFrames.size());
	        logger.debug("decodable frames size " + decodableFrames.size());
	    }
	    // Check for frame state before packet insertion
	    boolean frameHadPackets = frame.getState().equals(FrameState.empty);
	    // Read before insertion so completeSession counts the frame only once.
	    FrameState prevState = frame.getState();
	
	    // Arrival time 0 is passed, so this buffer gives the frame no wall-clock time.
	    PacketResult ret = frame.insertPacket(packet, 0);
	    
	    if (ret.getValue() > 0) {
	        // If on first packet, init latest received packet to this frames TS
	        if (firstPacket) {
	            // The initial value 0 is replaced by the packet's number, wherever it lies in the
	            // 16-bit range.
	            latestReceivedSequenceNumber = packet.getSeqNumber();
	            firstPacket = false;
	        } else {
	            // If this is a retransmitted packet, increment the retransmit counter
	            if (isMissingSequence(packet))
	                frame.incrementNackCount();
	            // updateMissingSequenceNumbers always returns true, so this never replaces the
	            // result.
	            if (!updateMissingSequenceNumbers(packet.getSeqNumber()))
	                ret = PacketResult.flushIndicator;
	            // Update the last received packet sequence number
	            latestReceivedSequenceNumber = DecodingState.newerSequence(latestReceivedSequenceNumber, packet.getSeqNumber());
	        }
	    }
	    if (logger.isDebugEnabled()) logger.debug("latestReceivedSequenceNumber " + latestReceivedSequenceNumber + " decoding state sn " + decodingState.getSequenceNumber());

	    // Computed after insertion so the packet just added counts toward completeness.
	    boolean continuous = isContinuousWithDecodable(frame);
	    switch(ret) {
			// Error results are only logged; a new frame is not stored.
			case generalError:
			case timeStampError:
			case sizeError:
			    logger.warn("Insert packet into frame resulted in error: "+ ret);
			    break;
			// Counts the frame once, then falls through into decodableSession.
			case completeSession:
			    // Count the frame once when it becomes complete
			    if (prevState != FrameState.decodable && prevState != FrameState.complete) {
			        countIncomplete(frame);
                    frame.setCountedFrame(true);
                }
                // Runs on every complete or decodable result, even for frames already filed; put
                // replaces any entry under the same timestamp.
                case decodableSession:
                // Check if we continue a decodable sequence
                if (continuous) {
                    decodableFrames.put(frame.getTimestamp(), frame);
                    if (logger.isDebugEnabled()) logger.debug("Frame added to decodable frames, decodable frames size " + decodableFrames.size());
                    promoteIncompleteFrames(frame);
                    if (logger.isDebugEnabled()) {
                        logger.debug("incomplete frames size " + incompleteFrames.size());
                        logger.debug("decodable frames size " + decodableFrames.size());
                    }
                } else {
                    logger.debug("Frame complete but not continuous, insert to incomplete frames");
                    incompleteFrames.put(frame.getTimestamp(), frame);
                }

                break;
            case incomplete:
                // A frame still empty after insertion is reported as noError and not stored.
                if (frame.getState() == FrameState.empty) {
                    logger.warn("Received incomplete empty frame!");
                    return PacketResult.noError;
                } else {
                    logger.debug("Frame incomplete, insert to incomplete frames");
                    incompleteFrames.put(frame.getTimestamp(), frame);
                }
                break;
            case noError:
            case outOfBoundsPacket:
            case duplicatePacket:
                logger.debug("Insert state " + ret);
                break;
            case flushIndicator:
                logger.warn("Got flush indicator");
                return PacketResult.flushIndicator;
            // Covers oldPacket and notInitialized, which are logged as unknown.
            default:
                logger.error("Unknown insert packet state " + ret);
                break;
			}
			
			if (logger.isDebugEnabled()) {
			  logger.debug("incomplete - " + Joiner.on(",").join(incompleteFrames.keySet()));
			  logger.debug("decodable - " + Joiner.on(",").join(decodableFrames.keySet()));
			}
			
			return ret;
    }

    /**
     * Requires the frame's state to be complete or decodable and the decoding state to accept it
     * as continuous; key frames pass the second test for any state.
     */
    private boolean isDecodableAfter(Frame frame, DecodingState decodingState) {
    	if ((frame.getState() == FrameState.complete || frame.getState() == FrameState.decodable) &&
	    	decodingState.isContinuousFrame(frame))
	    	return true;
    	return false;
    }
    
    /**
     * Tries the live decoding state, then a clone advanced through decodable frames in map order,
     * giving up at the first one newer than the candidate. Example: state 99 and a decodable frame
     * with header value 104 let a complete frame with trailer value 105 pass.
     */
    private boolean isContinuousWithDecodable(Frame frame) {
        if (isDecodableAfter(frame, decodingState))
            return true;
        try {
            DecodingState currentState = decodingState.clone();
            for (Frame decodableFrame : decodableFrames.values()) {
                if (DecodingState.isTimestampNewer(decodableFrame.getTimestamp(), frame.getTimestamp()))
                    return false;
                currentState.updateFromFrame(decodableFrame);
                if (isDecodableAfter(frame, currentState))
                    return true;
            }
        } catch (CloneNotSupportedException ex) {
            logger.error(ex.getMessage(), ex);
        }
		return false;
	}

	/**
	 * Returns a list of missing sequence numbers from the buffer
	 */
	@Override
	public List<Integer> getMissingSequenceNumbers() {
		// Fresh ascending copy; changing it leaves the set alone.
		LinkedList<Integer> eList = new LinkedList<Integer>(missingSequenceNumbers);
		if (logger.isDebugEnabled() && eList.size() > 0) logger.debug("Get list of missing SN: " + Joiner.on(",").join(eList));
		return eList;
	}

	/**
	 * One pass over incompleteFrames in map order with a clone advanced past the given frame; each
	 * complete, continuous frame moves to decodableFrames and advances the clone, so a chain of
	 * consecutive frames moves together, while older frames are skipped.
	 */
	private void promoteIncompleteFrames(Frame decodableFrame) {
        try {
            DecodingState currentState = decodingState.clone();
            currentState.updateFromFrame(decodableFrame);
            for (Iterator<Map.Entry<Long, Frame>> iter = incompleteFrames.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<Long, Frame> pair = iter.next();
                if (DecodingState.isTimestampNewer(decodableFrame.getTimestamp(), pair.getValue().getTimestamp()))
                    continue;
                if (isDecodableAfter(pair.getValue(), currentState)) {
                    Frame currentFrame = pair.getValue();
                    decodableFrames.put(currentFrame.getTimestamp(), currentFrame);
                    iter.remove();
                    if (logger.isDebugEnabled()) logger.debug("Found complete continuous frame in incomplete frames, frame " + currentFrame);
                    currentState.updateFromFrame(currentFrame);
                }
            }
        } catch(CloneNotSupportedException ex) {
            logger.error(ex.getMessage(), ex);
        }
	}

	/**
	 * Stale packets update the state's sequence value, drop older gaps and yield null; otherwise
	 * the stored frame for the timestamp is returned, incomplete map first, or a new plain Frame.
	 */
	private Frame findFrame(RtpPacket packet) {
		// Drop packets that are older than the decoding state
        if (decodingState.isPacketAhead(packet)) {
        	logger.debug("Received old packet, dropping");
            decodingState.updateFromPacket(packet);
        	removeMissingBefore(decodingState.getSequenceNumber());
            oldPacketStreak++;
            // Warns from the sixth consecutive stale packet on.
            if (oldPacketStreak > 5) {
                logger.warn("Received 5 old packets in a row!");
            }
            return null;
        }
        oldPacketStreak = 0;

        Frame frame = incompleteFrames.get(packet.getTimestamp());
        if (frame != null) {
            if (logger.isDebugEnabled()) logger.debug("Found frame in incomplete frames");
            return frame;
        }
        frame = decodableFrames.get(packet.getTimestamp());
        if (frame != null) {
            logger.debug("Found frame in decodable frames");
	        return frame;
        }
		return new Frame();
	}
	
	/**
	 * Compares with plain <, not wrap-aware, and stops at the first number not below the given
	 * one. Example: 500 with {498, 499, 500, 510} drops 498 and 499.
	 */
	private void removeMissingBefore(int sequenceNumber) {
		Iterator<Integer> iter = missingSequenceNumbers.iterator();
	    while (iter.hasNext()) {
	        Integer item = iter.next();
	        if (item < sequenceNumber)
	        	iter.remove();
	        else
	            break;
	    }
	}
	
	/**
	 * Increments incompleteCount once per frame; the frame's counted flag stops a second count.
	 */
	private void countIncomplete(Frame frame) {
        if (!frame.isCountedFrame())
            incompleteCount++;
    }
	
	private boolean isMissingSequence(RtpPacket packet) {
        return missingSequenceNumbers.contains(packet.getSeqNumber());
    }

    /**
     * Adds every number strictly between the newest received one and this packet, or clears this
     * one if it fills a gap; always returns true. Example: newest 100 and new 104 add 101, 102 and
     * 103.
     */
    private boolean updateMissingSequenceNumbers(int newSeqNum) {
        // Are we missing packets between this packet and the last?
        if (!decodingState.isInitialState()) {
            // Raises the baseline to the released frame's value so gaps before decoded data are
            // not recorded.
            latestReceivedSequenceNumber = DecodingState.newerSequence(latestReceivedSequenceNumber, decodingState.getSequenceNumber());
        }
        if (DecodingState.isSequenceNewer(newSeqNum, latestReceivedSequenceNumber)) {
            for (int i = latestReceivedSequenceNumber + 1; DecodingState.isSequenceNewer(newSeqNum, i); ++i)
                missingSequenceNumbers.add(i);
            if (missingSequenceNumbers.size() > maxMissingSequenceNumbers) {
            }
        } else {
            missingSequenceNumbers.remove(newSeqNum);
        }

        return true;
    }
    
    /**
     * Drops front frames at or before the decoding state's timestamp from both maps, then older
     * gaps; with no state yet nothing is removed.
     */
    private void pruneStaleFrames() {
        // Decodable
        decodableFrames.removeStaleFrames(decodingState);
        // Incomplete
        incompleteFrames.removeStaleFrames(decodingState);
        // Missing
        if (!decodingState.isInitialState())
            removeMissingBefore(decodingState.getSequenceNumber() );
    }

	/**
	 * Does nothing in this buffer.
	 */
	@Override
	public void adjustDecodingState() {
		
	}

	/**
	 * Prunes, then peeks at the first decodable frame: it is returned and the state advanced only
	 * when its state is complete or decodable; otherwise null is returned and the frame stays at
	 * the front.
	 */
	@Override
	public AbstractDepacketizer getNextFrame() {
		pruneStaleFrames();
	    if (decodableFrames.size() > 0)
	    {
            Frame frame = decodableFrames.firstEntry().getValue();
	        if (frame != null && (frame.getState().equals(FrameState.complete) || frame.getState().equals(FrameState.decodable))) {
	            if (logger.isDebugEnabled()) logger.debug("Return decodable frame; ts="+frame.getTimestamp());
	            decodingState.updateFromFrame(frame);
	            // Remove any old missing
                removeMissingBefore(decodingState.getSequenceNumber() );
	            decodableFrames.remove(frame.getTimestamp());
	            return frame;
	        }
	        else {
                if (logger.isDebugEnabled()) logger.debug("No frame available, decodable frames size " + decodableFrames.size());
                return null;
            }
	    }
        if (logger.isDebugEnabled()) logger.debug("No frame available, decodable frames size " + decodableFrames.size());
	    return null;
    }

	/**
	 * Does nothing, so maps, gaps and decoding state survive a call.
	 */
	@Override
	public void reset() {
		
	}

	@Override
	public int getIncompleteFrameCount() {
		return incompleteFrames.size();
	}
	
}
