/*
 * Collects RTP packets into frames keyed by RTP timestamp and hands them out in map order once
 * each is decodable and continues the sequence of the last released frame. insertPacket locates or
 * creates the frame, inserts the packet, repairs boundaries against neighbouring incomplete
 * frames, records sequence gaps and files the frame as incomplete or decodable, pulling along
 * waiting frames that now follow. getNextFrame polls the first decodable frame and advances
 * decodingState, which makes older frames and packets stale.
 */
package com.norvanix.media.frame.timing;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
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

public class CodecJitterBuffer extends
		AbstractJitterBuffer {
	
	private static final String loggerName = "_com.norvanix.media.rtp.depacketizer.jitter.JitterBuffer";
	private static final Logger LOG = LoggerFactory.getLogger(loggerName);
	private Logger logger;

	private static Comparator<Long> TIMESTAMP_COMPARATOR = new Comparator<Long>() {
        @Override
        public int compare(Long a, Long b) {
            return (int)(a - b);
        }
    };
    private int unusedCount;
    private int incompleteCount;
	private Codec codec;
	
	private MediaClient client;
	private FrameMap decodableFrames = new FrameMap(TIMESTAMP_COMPARATOR);
	private FrameMap incompleteFrames = new FrameMap(TIMESTAMP_COMPARATOR);
	private Set<Integer> missingSequenceNumbers = new TreeSet<Integer>(new Comparator<Integer>() {
		@Override
		public int compare(Integer a, Integer b) {
			return a - b;
		}
	});
	private Integer latestReceivedSequenceNumber;
	/**
	 * Timestamp and sequence value of the last released frame; packets and frames at or before its
	 * timestamp are stale.
	 */
	private DecodingState decodingState = new DecodingState();
	private boolean firstPacket = true;

    public CodecJitterBuffer(MediaClient client, Codec codec) {
    	logger = client.getWCSClient().getLogger(loggerName);

		this.codec = codec;
		this.client = client;
	}

	/**
	 * Returns oldPacket for stale packets, flushIndicator on the 3000 ms timeout, noError when the
	 * frame stayed empty, else the frame's own result; a new frame is stored only under
	 * incomplete, completeSession or decodableSession.
	 */
	@Override
	public PacketResult insertPacket(RtpPacket packet) {
		if (logger.isDebugEnabled()) {
		    logger.debug("Received new packet; ts=" + packet.getTimestamp() + "; sn=" + packet.getSeqNumber());
		    if (isMissingSequence(packet))
                logger.debug("Received missing packet");
		}

		long arrivalTimeMs = System.currentTimeMillis();

        // Find the frame for this packet
		Frame frame = findFrame(packet);
        if(frame == null) {
        	return PacketResult.oldPacket;
        }
        
        // A header size of -1 marks a new frame, which is put into a map below rather than moved.
        boolean isFrameNew = frame.getHeaderSize() == -1;
        // Read before insertion so the switch knows whether this packet completed the frame.
        FrameState prevState = frame.getState();

		// Is the frame re-ordered
        if(!isReorderedPacket(packet))
            packet.setReordered(true);

        // Only a packet with the marker bit set marks the frame; others leave the value stored
        // earlier.
        if (packet.isMarker())
		    frame.setMarker(1);
		if (packet.getDropCount() > 0)
		    frame.setDropCount(packet.getDropCount());

		PacketResult ret = frame.insertPacket(packet, arrivalTimeMs);
		if (logger.isDebugEnabled()) logger.debug("state: " + ret);

		// A marker packet first looks for an earlier incomplete frame running into this one, else
		// whether this frame runs into the next; true triggers the promotion loop below.
		boolean continuous = false;
        if (packet.isMarker())
			continuous = correctFrameBoundaries(frame);
		if (!continuous)
			continuous = correctNextFrameBoundaries(frame);
		else // reverse correction do check only
		{
			correctNextFrameBoundaries(frame);
		}
			
		if (codec.getName().equals("H264") && frame.isDecodable()) {
			H264AccessUnit accessUnit = (H264AccessUnit)frame;
			accessUnit.getNalUnits();
		}
		
		if (incompleteFrames.size() > 60) {
			logger.error("incomplete frames size " + incompleteFrames.size());
		}
		
		if (ret.getValue() > 0) {
		    // If on first packet, init latest received packet to this packet sequence number
		    if (firstPacket) {
		        latestReceivedSequenceNumber = packet.getSeqNumber();
		        firstPacket = false;
		        // Places the state one step before the frame so it counts as continuous and not
		        // stale: timestamp 9000 and trailer value 100 give state (8999, 99), and 99 + 1
		        // matches 100.
		        if (frame.isDecodable())
		            decodingState.setState(frame.getTimestamp() - 1, frame.getTrailerSize() - 1);
		    }
		    else {
		        // If this is a retransmitted packet, increment the retransmit counter
		        if (isMissingSequence(packet))
		            frame.incrementNackCount();
		        // flushIndicator makes the switch return before the frame is stored.
		        if (!updateMissingAndCheckTimeout(packet.getSeqNumber()))
		            ret = PacketResult.flushIndicator;
		        // Update the last received packet sequence number
		        latestReceivedSequenceNumber = DecodingState.newerSequence(latestReceivedSequenceNumber, packet.getSeqNumber());
		    }
		}

        if (frame.isDecodable() && frame.getHeader() == FrameType.videoFrameKey) {
            logger.debug("KFRAME ASSEMBLED "+frame.getTimestamp() + " " +frame.getSeqNumber());
        }
		
		// Moves leading decodable incomplete frames, in map order, to decodableFrames and stops at
		// the first one that is not decodable, so later frames keep waiting.
		if (continuous && incompleteFrames.size() > 0) {
		    Iterator<Map.Entry<Long, Frame>> itr = incompleteFrames.entrySet().iterator();
		    while(itr.hasNext()) {
		        Map.Entry<Long, Frame> entry = itr.next();
		        if (entry.getValue().isDecodable()) {
		            itr.remove();
		            decodableFrames.put(entry.getValue().getTimestamp(), entry.getValue());
		        } else {
		            break;
		        }
		    }
		}

		boolean hadCompletFrame = prevState == FrameState.decodable || prevState == FrameState.complete;

		boolean canDecode = canDecodeFrame(frame);

		switch (ret) {
			// Counts the frame once, then falls through into decodableSession to file it.
			case completeSession:
				// Count the frame once when it becomes complete
				if (!hadCompletFrame) {
					countIncomplete(frame);
					frame.setCountedFrame(true);
				}
			case decodableSession:
				// Frames already complete before this packet are not re-filed.
				if (!hadCompletFrame) {
					// Check if we continue a decodable sequence
					if (canDecode) {
						if (!isFrameNew)
							incompleteFrames.remove(frame.getTimestamp());
						decodableFrames.put(frame.getTimestamp(), frame);
						promoteIncompleteFrames(frame);
                    } else if (isFrameNew) {
						incompleteFrames.put(frame.getTimestamp(), frame);
					}
				}
				break;
        case incomplete:
            // A frame still empty after insertion is reported as noError and not stored.
            if (frame.getState() == FrameState.empty) {
                return PacketResult.noError;
            } else {
                if (isFrameNew)
                    incompleteFrames.put(frame.getTimestamp(), frame);
            }
            break;
        case flushIndicator:
            return PacketResult.flushIndicator;
        default:
            break;
		}

		if (logger.isDebugEnabled()) {
		  logger.debug("incomplete - " + Joiner.on(",").join(incompleteFrames.keySet()));
		  logger.debug("decodable - " + Joiner.on(",").join(decodableFrames.keySet()));
		}

		return ret;
	}

	/**
	 * Restarts decoding at the first complete incomplete frame in map order: the state is placed
	 * just before it, the frame becomes decodable, followers are promoted and older entries are
	 * pruned.
	 */
	@Override
	public void adjustDecodingState() {
		if (!incompleteFrames.isEmpty()) {
			for (Frame frame: incompleteFrames.values()) {
				if (frame.getState().equals(FrameState.complete)) {
					decodingState.setState(frame.getTimestamp() - 1, frame.getTrailerSize() - 1);
					if (logger.isDebugEnabled()) logger.debug("Decoding state moved to frame " + frame.getTimestamp());
					frame = incompleteFrames.remove(frame.getTimestamp());
					decodableFrames.put(frame.getTimestamp(), frame);
					promoteIncompleteFrames(frame);
					pruneStaleFrames();
					// Stops at once, since continuing the for-each after removing from the map
					// would throw ConcurrentModificationException.
					break;
				}
			}
		}
	}

	/**
	 * Looks, in map order, for another incomplete frame whose header value plus one equals this
	 * frame's trailer value, refreshes its last sequence number, and returns true only when that
	 * frame is decodable; only the first match is used.
	 */
	private boolean correctFrameBoundaries(Frame frame) {
		// Find an incomplete frame whose sequence numbers continue into the new frame and correct its boundaries
        DecodingState decodingState = new DecodingState();

        decodingState.updateFromFrame(frame);
        Frame currentF = null;
        for (Frame prevFrame: incompleteFrames.values()) {
        	if (prevFrame.getTimestamp() == frame.getTimestamp() || prevFrame.getHeaderSize() == -1)
                continue;
            decodingState.updateFromFrame(prevFrame);
            if (decodingState.isNextSequence(frame.getTrailerSize())) {
                prevFrame.refreshLastSeqNum();
                if (logger.isDebugEnabled()) logger.debug("Correct frame boundaries for frame " + prevFrame.getTimestamp());
                currentF = prevFrame;
                if (currentF.isDecodable())
                    return true;
                break;
            }
        }
        return false;
	}

    /**
     * Takes the incomplete frame with the next higher key; if its trailer value follows this
     * frame's header value, both boundaries are refreshed and the result is true when either frame
     * is decodable.
     */
    private boolean correctNextFrameBoundaries(Frame frame) {
	    // Find the next frame whose sequence numbers continue this frame, then correct the boundaries of both
	    Map.Entry<Long, Frame> nextFrameEntry = incompleteFrames.higherEntry(frame.getTimestamp());
        if (nextFrameEntry == null)
            return false;

        DecodingState currDecodingState = new DecodingState();
        currDecodingState.updateFromFrame(frame);
        if (currDecodingState.isNextSequence(nextFrameEntry.getValue().getTrailerSize())) {
            nextFrameEntry.getValue().refreshFirstSeqNum();
            frame.refreshLastSeqNum();
            if (logger.isDebugEnabled()) logger.debug("Correct frame boundaries for frame " + frame.getTimestamp());
            return nextFrameEntry.getValue().isDecodable() || frame.isDecodable();
        }
		return false;
    }

	/**
	 * Returns true before the first packet, or when the sequence number directly follows the
	 * decoding state at a newer timestamp, a decodable frame, or an incomplete frame of another
	 * timestamp; insertPacket flags the packet as reordered only when it is false.
	 */
	private boolean isReorderedPacket(RtpPacket packet) {
		// isPacketInOrder
        if (latestReceivedSequenceNumber == null)
            return true;
        if (decodingState.isNextSequence(packet.getSeqNumber()) && !decodingState.isPacketAhead(packet))
            return true;
        DecodingState wantedState = new DecodingState();
        for (Frame frame : decodableFrames.values()) {
            wantedState.updateFromFrame(frame);
            if (wantedState.isNextSequence(packet.getSeqNumber()))
                return true;
        }
        for (Frame frame : incompleteFrames.values()) {
            if (frame.getTimestamp() == packet.getTimestamp() || frame.getHeaderSize() == -1)
                continue;
            wantedState.updateFromFrame(frame);
            if (wantedState.isNextSequence(packet.getSeqNumber()))
                return true;
        }
		return false;
	}
	
	/**
	 * The frame must report itself decodable and the state must accept it as continuous; key
	 * frames pass the second test for any state.
	 */
	private boolean isDecodableWith(Frame frame, DecodingState decodingState) {
        if (frame.isDecodable() && (decodingState.isContinuousFrame(frame)))
            return true;
        return false;
    }

	/**
	 * Tries the live decoding state, then a clone advanced through decodable frames in map order,
	 * giving up at the first one newer than the candidate. Example: state 99 and a decodable frame
	 * with header value 104 let a decodable candidate with trailer value 105 pass.
	 */
	private boolean canDecodeFrame(Frame frame) {
        if (isDecodableWith(frame, decodingState))
            return true;
        try {
            DecodingState currentState = decodingState.clone();
            for (Frame decodableFrame : decodableFrames.values()) {
                if (DecodingState.isTimestampNewer(decodableFrame.getTimestamp(), frame.getTimestamp()))
                    return false;
                currentState.updateFromFrame(decodableFrame);
                if (isDecodableWith(frame, currentState))
                    return true;
            }
        } catch (CloneNotSupportedException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return false;
    }

    @Override
	public List<Integer> getMissingSequenceNumbers() {
		LinkedList<Integer> eList = new LinkedList<Integer>(missingSequenceNumbers);
		if (logger.isDebugEnabled() && eList.size() > 0) logger.debug("Get list of missing SN: " + Joiner.on(",").join(eList));
		return eList;
	}

	/**
	 * Makes one pass over incompleteFrames in map order with a clone advanced past the given
	 * frame, skipping older frames; each decodable, continuous frame moves to decodableFrames and
	 * advances the clone, so header 104, then trailer 105 to header 110, then trailer 111 chain
	 * through together.
	 */
	private void promoteIncompleteFrames(Frame decodableFrame) {
        try {
            DecodingState currentState = decodingState.clone();
            currentState.updateFromFrame(decodableFrame);
            for (Iterator<Map.Entry<Long, Frame>> iter = incompleteFrames.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<Long, Frame> pair = iter.next();
                if (DecodingState.isTimestampNewer(decodableFrame.getTimestamp(), pair.getValue().getTimestamp()))
                    continue;
                if (isDecodableWith(pair.getValue(), currentState)) {
                    Frame currentFrame = pair.getValue();
                    decodableFrames.put(currentFrame.getTimestamp(), currentFrame);
                    iter.remove();
                    currentState.updateFromFrame(currentFrame);
                }
            }
        } catch(CloneNotSupportedException ex) {
            logger.error(ex.getMessage(), ex);
        }
	}
	
	/**
	 * Drops missing numbers older than the given one by wrap-aware comparison and stops at the
	 * first that is not older. Example: 500 with {498, 499, 500, 510} drops 498 and 499.
	 */
	private void removeMissingBefore(int sequenceNumber) {
		Iterator<Integer> iter = missingSequenceNumbers.iterator();
	    while (iter.hasNext()) {
	        Integer item = iter.next();
	        if (DecodingState.isSequenceNewer(sequenceNumber, item))
	        	iter.remove();
	        else
	            break;
	    }
	}
	
	private void countIncomplete(Frame frame) {
        if (!frame.isCountedFrame())
            incompleteCount++;
    }
	
	private boolean isMissingSequence(RtpPacket packet) {
        return missingSequenceNumbers.contains(packet.getSeqNumber());
    }

    /**
     * Records numbers skipped between the newest received one and this packet, or clears this one
     * if it fills a gap; returns false when gaps remain and the oldest incomplete frame's last
     * packet is over 3000 ms old. Example: newest 65534, new 1 adds 65535 and 0, as 65536 masks to
     * 0.
     */
    private boolean updateMissingAndCheckTimeout(int newSeqNum) {
        // Are we missing packets between this packet and the last?
        if (!decodingState.isInitialState()) {
            // Raises the baseline to the released frame's value so gaps before decoded data are
            // not recorded.
            latestReceivedSequenceNumber = DecodingState.newerSequence(latestReceivedSequenceNumber, decodingState.getSequenceNumber());
        }
        if (DecodingState.isSequenceNewer(newSeqNum, latestReceivedSequenceNumber)) {
            for (int i = latestReceivedSequenceNumber + 1; DecodingState.isSequenceNewer(newSeqNum, i); ++i)
                missingSequenceNumbers.add(i & 0xffff);
        } else
            missingSequenceNumbers.remove(newSeqNum);

        // Flush when the oldest incomplete frame waits too long for missing packets
        if (missingSequenceNumbers.size() > 0 && incompleteFrames.size() > 0) {
            Frame oldFrame = incompleteFrames.firstEntry().getValue();
            if (oldFrame.getLatestPacketTimeMs() > 0 && System.currentTimeMillis() - oldFrame.getLatestPacketTimeMs() > 3000) {
                logger.warn("Too old incomplete frame, flush " + oldFrame.getTimestamp());
                return false;
            }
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
            removeMissingBefore(decodingState.getSequenceNumber());
    }

	/**
	 * Stale packets fold their sequence number into the state, drop older gaps and yield null;
	 * otherwise the stored frame for the timestamp is returned, incomplete map first, or a newly
	 * created one.
	 */
	private Frame findFrame(RtpPacket packet) {

		if (decodingState.isPacketAhead(packet)) {
			// For H264, a packet whose timestamp is not newer yet whose sequence directly follows
			// the state is taken as a timestamp drop: the buffer is reset and the packet starts
			// afresh.
			if (decodingState.isNextSequence(packet.getSeqNumber()) && codec.getName().equals("H264")) {
				logger.warn("Detected video stream timestamp drop, reset buffer");
				reset();
			} else {
				decodingState.updateFromPacket(packet);
        	    removeMissingBefore(decodingState.getSequenceNumber());
				return null;
			}
	    }

	    Frame incomplteFrame = incompleteFrames.get(packet.getTimestamp());
	    if (incomplteFrame != null)
	        return incomplteFrame;

	    Frame decodableFrame = decodableFrames.get(packet.getTimestamp());
	    if (decodableFrame != null)
	    	return decodableFrame;
	    
        if (codec.getName().equals("H264")) {
        	return new H264AccessUnit(client);
        } else {
        	return new Frame();
        }
	}

	/**
	 * Prunes stale frames, polls the first decodable frame, moves the decoding state to it and
	 * drops gaps older than its header value; null when nothing is decodable.
	 */
	@Override
	public AbstractDepacketizer getNextFrame() {
		pruneStaleFrames();
        Map.Entry<Long, Frame> frame = decodableFrames.pollFirstEntry();
        if (frame != null) {
        	if (logger.isDebugEnabled()) logger.debug("Get decodable frame; ts="+frame.getKey());
            // Update decodable state
            decodingState.updateFromFrame(frame.getValue());

            // Remove any old missing
            removeMissingBefore(decodingState.getSequenceNumber());

            return frame.getValue();
        }
	
		return null;
	}

	@Override
	public void reset() {
		firstPacket  = true;
		decodableFrames.clear();
		incompleteFrames.clear();
		missingSequenceNumbers.clear();
		decodingState = new DecodingState();
		latestReceivedSequenceNumber = null;
	}

	@Override
	public int getIncompleteFrameCount() {
		return incompleteFrames.size();
	}
	
}
