// Small working replacement for the jrtp library (gov.nist.jrtp, not served by a registry), written
// from the calls of the plug-in generation of the media code: RTP over UDP, only the members used.
package gov.nist.jrtp;

/**
 * One RTP packet (RFC 3550): the fixed header fields and the payload. Setters refuse values that do
 * not fit their header field.
 */
public class RtpPacket {

	private static final int FIXED_HEADER_LENGTH = 12;

	private int v;
	private int p;
	private int x;
	private int cc;
	private int m;
	private int pt;
	private int sn;
	private long ts;
	private long ssrc;
	private byte[] payload = new byte[0];

	public RtpPacket() {
	}

	/**
	 * Reads a packet from the first length bytes of a datagram; CSRC list, header extension and
	 * padding are skipped, so the payload is the media data alone.
	 */
	RtpPacket(byte[] data, int length) {
		if (length < FIXED_HEADER_LENGTH) {
			throw new IllegalArgumentException("RTP packet too short: " + length);
		}
		v = (data[0] >> 6) & 0x03;
		p = (data[0] >> 5) & 0x01;
		x = (data[0] >> 4) & 0x01;
		cc = data[0] & 0x0F;
		m = (data[1] >> 7) & 0x01;
		pt = data[1] & 0x7F;
		sn = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		ts = readUnsignedInt(data, 4);
		ssrc = readUnsignedInt(data, 8);
		int offset = FIXED_HEADER_LENGTH + 4 * cc;
		if (x == 1) {
			if (offset + 4 > length) {
				throw new IllegalArgumentException("RTP header extension truncated");
			}
			int extensionWords = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
			offset += 4 + 4 * extensionWords;
		}
		int end = length;
		if (p == 1 && end > offset) {
			end -= data[length - 1] & 0xFF;
		}
		if (offset > end) {
			throw new IllegalArgumentException("RTP packet header longer than packet");
		}
		payload = new byte[end - offset];
		System.arraycopy(data, offset, payload, 0, payload.length);
	}

	/**
	 * The packet as it goes on the wire: fixed header, then the payload (CSRC list, extension and
	 * padding are not written, so CC, X and P go out as 0).
	 */
	byte[] getData() {
		byte[] data = new byte[FIXED_HEADER_LENGTH + payload.length];
		data[0] = (byte) (v << 6);
		data[1] = (byte) ((m << 7) | pt);
		data[2] = (byte) (sn >> 8);
		data[3] = (byte) sn;
		writeUnsignedInt(data, 4, ts);
		writeUnsignedInt(data, 8, ssrc);
		System.arraycopy(payload, 0, data, FIXED_HEADER_LENGTH, payload.length);
		return data;
	}

	private static long readUnsignedInt(byte[] data, int offset) {
		return ((long) (data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	private static void writeUnsignedInt(byte[] data, int offset, long value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	private static int check(String field, long value, long max) {
		if (value < 0 || value > max) {
			throw new IllegalArgumentException(field + " out of range: " + value);
		}
		return (int) value;
	}

	public void setV(int v) {
		this.v = check("V", v, 3);
	}

	public void setP(int p) {
		this.p = check("P", p, 1);
	}

	public void setX(int x) {
		this.x = check("X", x, 1);
	}

	public void setCC(int cc) {
		this.cc = check("CC", cc, 15);
	}

	public void setM(int m) {
		this.m = check("M", m, 1);
	}

	public int getM() {
		return m;
	}

	public void setPT(int pt) {
		this.pt = check("PT", pt, 127);
	}

	public int getPT() {
		return pt;
	}

	public void setSN(int sn) {
		this.sn = check("SN", sn, 0xFFFF);
	}

	public int getSN() {
		return sn;
	}

	public void setTS(long ts) {
		check("TS", ts, 0xFFFFFFFFL);
		this.ts = ts;
	}

	public long getTS() {
		return ts;
	}

	public void setSSRC(long ssrc) {
		check("SSRC", ssrc, 0xFFFFFFFFL);
		this.ssrc = ssrc;
	}

	/**
	 * Takes the first length bytes of data as the payload.
	 */
	public void setPayload(byte[] data, int length) {
		payload = new byte[length];
		System.arraycopy(data, 0, payload, 0, length);
	}

	public byte[] getPayload() {
		return payload;
	}
}
