/*
 * Collects the RTP packets of one media frame in a sorted map keyed by 16-bit sequence number with
 * wraparound, and tracks whether the frame is empty, incomplete or complete. insertPacket is the
 * main entry: it takes the frame timestamp from the first packet and the first and last sequence
 * numbers from the frame-start and marker packets. It adds each packet's readable byte count to
 * flags and marks the frame complete once the keys run without gaps from the first sequence
 * number. getPayload joins the packet bytes, and computeOffset renumbers the packets for output.
 */
package com.norvanix.media.frame.timing;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Frame implementation.
 */
public class Frame extends AbstractDepacketizer {
	/**
	 * Keys equal modulo 65536 count as the same entry, so 65537 and 1 collide. Otherwise a key is
	 * larger when it lies less than half the sequence space ahead: compare(0, 65535) gives (0 -
	 * 65535) & 0xFFFF = 1, below 32768, so 0 sorts after 65535.
	 */
	protected TreeMap<Integer, RtpPacket> packets = new TreeMap<Integer, RtpPacket>(new Comparator<Integer>() {

		@Override
		public int compare(Integer seq1, Integer seq2) {
			if ((seq1 & 0xFFFF) == (seq2 & 0xFFFF)) {
				return 0;
			} else {
				// Circular 16-bit sequence numbers (65535 -> 0)
				if (((seq1 - seq2) & 0xFFFF) < 32768) {
					return 1;
				}
				return -1;
			}
		}
		
	});
	/**
	 * Payload type of the most recently inserted packet, overwritten on every insertPacket call
	 * including duplicates.
	 */
	private int payloadType2;
	private FrameState state = FrameState.empty;
	private boolean countedFrame = false;
	private int nackCount = 0;
	/**
	 * Sequence numbers of the frame-start and marker packets, or -1 until one arrives; both must
	 * be set before the frame can become complete.
	 */
	private int firstSeqNum = -1;
	private int lastSeqNum = -1;
	private long latestPacketTimeMs;
	
	/**
	 * Creates new instance of the frame
	 */
	public Frame() {
	}
	
	/**
	 * Copy constructor
	 * @param frame
	 */
	public Frame(Frame frame) {
		this(frame, 0);
	}
	
	/**
	 * Copies the frame state and clones each packet, shifting every key and the first and last
	 * sequence numbers by offset; the public copy constructor and clone pass 0. flags is rebuilt,
	 * not copied, as the sum over packets of the bytes from the marked reader index to the writer
	 * index.
	 */
	private Frame(Frame frame, int offset) {
		this.timestamp = frame.timestamp; 
		this.seqNumber = frame.seqNumber;
		this.flags = 0;
		this.header = frame.header;
		this.payloadType = frame.payloadType;
		this.clockRate = frame.clockRate;
		this.frameCount = frame.frameCount;
		this.payloadType2 = frame.payloadType2;
		this.countedFrame = frame.countedFrame;
		this.nackCount = frame.nackCount;
		this.firstSeqNum = frame.firstSeqNum + offset;
		this.lastSeqNum = frame.lastSeqNum + offset;
		this.latestPacketTimeMs = frame.latestPacketTimeMs;
		this.frameSize = frame.frameSize;
		this.compositionTimeOffset = frame.compositionTimeOffset;
		this.state = frame.state;
		for (RtpPacket packet : frame.packets.values()) {
			RtpPacket p = packet.clone();
			ChannelBuffer b = p.getBuffer();
			ChannelBuffer bb = packet.getBuffer();
			int readerIdx = bb.readerIndex();
			int writerIdx = bb.writerIndex();
			// The source buffer is rewound to its marks so they can be read and copied onto the
			// clone's buffer. The clone then gets the source's current indices, and the source
			// indices are restored so the original packet reads as before.
			bb.resetReaderIndex();
			this.flags += bb.readableBytes();
			b.readerIndex(bb.readerIndex());
			b.markReaderIndex();
			b.readerIndex(readerIdx);
			bb.resetWriterIndex();
			b.writerIndex(bb.writerIndex());
			b.markWriterIndex();
			b.writerIndex(writerIdx);
			bb.readerIndex(readerIdx);
			bb.writerIndex(writerIdx);
			this.packets.put(packet.getSequenceNumber() + offset, p);
		}
	}
	

	/**
	 * @see AbstractDepacketizer#getPayload(boolean)
	 */
	@Override
	public byte[] getPayload(boolean withSize) {
		int pos = 0;
		// The array is sized by getFlags(). Each reader index is rewound to its mark before
		// getBytes so the whole payload is copied. Packets are joined in map order, so after
		// wraparound 65535 comes before 0.
		byte[] frame = new byte[this.getFlags()];
		for(RtpPacket packet : this.packets.values()) {
			ChannelBuffer buffer = packet.getBuffer();
			buffer.resetReaderIndex();
			byte[] payload = packet.getBytes();
			System.arraycopy(payload, 0, frame, pos, payload.length);
			pos += payload.length;
			packet.getBuffer().readerIndex(0);
		}
		return frame;
	}
	
	@Override
	public Collection<RtpPacket> getPackets() {
		return this.packets.values();
	}
	
	public FrameState getState() {
		return this.state;
	}
	
	public void setState(FrameState state) {
		this.state = state;
	}

	@Override
	public int getTrailerSize() {
		// Lowest key in wraparound order, or -1 when there are no packets; refreshFirstSeqNum
		// stores it as the first sequence number.
		if (packets.size() > 0) {
			return packets.firstKey();
		}
		return -1;
	}

	@Override
	public int getHeaderSize() {
		if (packets.size() > 0) {
			return packets.lastKey();
		}
		return -1;
	}

	@Override
	public String getCodecName() {
		return "";
	}
	
	public PacketResult insertPacket(RtpPacket packet, long latestTimeMs) {
		this.payloadType2 = packet.getPayloadType();
		// Only the first packet into an empty frame sets the frame timestamp.
		if (FrameState.empty == this.state) {
			this.timestamp = packet.getTimestamp();
			this.setState(FrameState.incomplete);
		}
		// Packet with same sequence number already in frame
		if (this.packets.containsKey(packet.getSequenceNumber())) {
			return PacketResult.duplicatePacket;
		}
		this.packets.put(packet.getSequenceNumber(), packet);
		this.seqNumber = packet.getSyncTime();
		
		if (packet.isFrameStart() && firstSeqNum == -1) {
			this.header = packet.getHeader();
			this.firstSeqNum = packet.getSequenceNumber();
		}
		
		if (packet.isMarker() && lastSeqNum == -1) {
			this.lastSeqNum = packet.getSequenceNumber();
		} else if (lastSeqNum != -1) {
			// Check sequence number
			// check if after
			if (DecodingState.isSequenceNewer(packet.getSequenceNumber(), lastSeqNum)) {
				// The packet is kept in the map even though it lies past the marker, so its bytes
				// are added to flags as well.
				this.flags += packet.getBuffer().readableBytes();
				return PacketResult.outOfBoundsPacket;
			}
		}
		
		this.flags += packet.getBuffer().readableBytes();
		this.latestPacketTimeMs = latestTimeMs;
		
		if (lastSeqNum == -1 || firstSeqNum == -1) {
			return PacketResult.incomplete;
		}
		
		// Check sequence for loss
		int sequence = firstSeqNum;
		boolean completeSession = true;
		for (int key : packets.keySet()) {
			if ((sequence & 0xFFFF) != (key & 0xFFFF)) {
				completeSession = false;
				break;
			}
			sequence++;
		}
		
		if (completeSession) {
			this.setState(FrameState.complete);
			return PacketResult.completeSession;
		}
		return PacketResult.incomplete;
	}
	
	public boolean isCountedFrame() {
		return countedFrame;
	}

	public void setCountedFrame(boolean countedFrame) {
		this.countedFrame = countedFrame;
	}

	public void incrementNackCount() {
		nackCount++;
	}

	/**
	 * Resets the first sequence number to the lowest key and reruns the gap check; like
	 * refreshLastSeqNum, it can set the state to complete but never reverts it.
	 */
	public void refreshFirstSeqNum() {
		firstSeqNum = getTrailerSize();

		if (lastSeqNum == -1 || firstSeqNum == -1) {
			return;
		}

		// Check sequence for loss
		int sequence = firstSeqNum;
		boolean completeSession = true;
		for (int key : packets.keySet()) {
			if ((sequence & 0xFFFF) != (key & 0xFFFF)) {
				completeSession = false;
				break;
			}
			sequence++;
		}

		if (completeSession) {
			this.setState(FrameState.complete);
		}
	}

	public void refreshLastSeqNum() {
		lastSeqNum = getHeaderSize();

		if (lastSeqNum == -1 || firstSeqNum == -1) {
			return;
		}

		// Check sequence for loss
		int sequence = firstSeqNum;
		boolean completeSession = true;
		for (int key : packets.keySet()) {
			if ((sequence & 0xFFFF) != (key & 0xFFFF)) {
				completeSession = false;
				break;
			}
			sequence++;
		}

		if (completeSession) {
			this.setState(FrameState.complete);
		}
	}

	public long getLatestPacketTimeMs() {
		return latestPacketTimeMs;
	}
	
	/**
	 * Only swaps in a packet for a number already present; flags and the bounds stay as they are.
	 */
	public void replacePacket(RtpPacket packet) {
		if (this.packets.containsKey(packet.getSequenceNumber())) {
			this.packets.put(packet.getSequenceNumber(), packet);
		}
	}
	
	@Override
	public String toString() {
		return "Frame{" +
				"packets=" + packets +
				", payloadType=" + payloadType2 +
				", state=" + state +
				", countedFrame=" + countedFrame +
				", nackCount=" + nackCount +
				", firstPacketSeqNum=" + firstSeqNum +
				", lastPacketSeqNum=" + lastSeqNum +
				", latestPacketTimeMs=" + latestPacketTimeMs +
				'}';
	}

	public boolean isDecodable() {
		return getState().equals(FrameState.complete) || getState().equals(FrameState.decodable);
	}

	@Override
	public int computeOffset(int offset) {
		TreeMap<Integer, RtpPacket> pex = packets;
		packets = new TreeMap<Integer,RtpPacket>(pex.comparator());
		for (RtpPacket rp : pex.values()) {
			rp.setSequenceNumber(++offset);
			rp.setTimestamp(timestamp);
			rp.setSyncTime(seqNumber);
			packets.put(offset, rp);
		}
		return offset;
	}
	
	@Override
	public int computeLength(int pos) {
		return 0;
	}

	@Override
	public Frame clone() {
		return new Frame(this);
	}
}
