/*
 * Base for RTP depacketizers. It keeps the client, the video session used for RTCP feedback and
 * the frame listener. acceptPacket tracks the last sequence number and timestamp to sort arrivals
 * into in-order, lost and retransmitted cases. nextFrame and pollFrame forward to the subclass's
 * getDepacketizer.
 */
package com.norvanix.media.depacketizer;

import com.norvanix.media.session.VideoSession;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sdk.client.MediaClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RtpDepacketizer
    implements Depacketizer {

    private static final String loggerName = "_com.norvanix.media.rtp.depacketizer.RTPDepacketizer";

	private static final Logger LOG = LoggerFactory
			.getLogger(loggerName);

	// constants definition
	public static final int MAX_PACKET_SIZE = 1446;
	public static final byte[] PADDING = { 0x1e, 0x1e, 0x1e, 0x1e };

    protected int pliCounter = 0;
	protected VideoSession stream;
    protected MediaClient client;

	private Logger logger;
	
	private int lastSeq = -1;
    private long lastTimestamp = 0;
	protected DepacketizerListener frameListener;

	public RtpDepacketizer(MediaClient client) {
	    this.client = client;
        logger = client.getWCSClient().getLogger(loggerName);
	}

    @Override
    public void setFrameListener(DepacketizerListener listener) {
        this.frameListener = listener;
    }

    @Deprecated
	protected boolean acceptPacket(int seq, long timestamp) {
		if (lastSeq == -1 || seq == lastSeq + 1) {
			logger.debug("Packet seq ok " + seq);
		}
		else {
			if (seq > lastSeq) {
				logger.debug("Detected rtp packet loss, packets from " + lastSeq + " to " + seq);
				// some packets lost
				if (timestamp > lastTimestamp) {
					logger.warn("Lost part of frame, dropping it");
					boolean sendPLI = false;
					// Counts frames broken by loss. On the 11th such frame a PLI is sent through
					// stream, which must already be set by setStream, and the count restarts.
					pliCounter++;
					if (pliCounter > 10) {
						sendPLI = true;
					}
					if ((sendPLI)) {
						stream.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
						pliCounter = 0;
					}
				}
			} else if (seq < lastSeq) {
				logger.debug("Detected rtp packet retransmit, packet seq " + seq);
				if (timestamp == lastTimestamp) {
					logger.debug("Packet can be added to current frame, timestamp is the same");
					// this means that this packet is part of current frame and can be added to buffer
					return true;
				} else if (timestamp <= lastTimestamp) {
					logger.warn("Discard retransmitted part of frame " + describeState());
					return true;
				} else {
					logger.debug("Detected seq reset, last seq " + lastSeq +" received seq "+seq);
				}
			}
		}

		lastSeq = seq;
        lastTimestamp = timestamp;
		return false;
	}

	private String describeState() {
		String state = "lastSeq " + lastSeq;
		state += " lastTimestamp: " + lastTimestamp;
		return state;
	}

	public void setStream(VideoSession stream) {
		this.stream = stream;
	}

	/** Same as {@link #getDepacketizer()}: the next complete frame, or null. */
	public AbstractDepacketizer nextFrame() {
		return getDepacketizer();
	}

	/** Same as {@link #getDepacketizer()}: the next complete frame, or null. */
	public AbstractDepacketizer pollFrame() {
		return getDepacketizer();
	}


}
