/*
 * Models the minf container. The stream constructor reads child headers (a 4-byte size and a
 * fourcc) until the declared size is used up. It builds a typed object for each known type and
 * hands the others to UnknownBox. If a type repeats, the last one read is kept. write emits the
 * header and then the non-null children in the fixed order vmhd, smhd, hdlr, dinf, stbl, whatever
 * order they were read in. getSize sums the same children, so the written size matches the bytes
 * that follow.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class MinfBox extends AbstractAtom {

	private VideoMediaHeaderBox vmhd;
	private SmhdBox smhd;
	private HandlerBox hdlr;
	private DataInformationBox dinf;
	private SampleTableBox stbl;

	public MinfBox() {
		super("minf");
	}

	public MinfBox(InputStream is, int atomSize) throws IOException {
		super("minf");

		// The caller has already read this box's 8-byte header. The loop relies on each child
		// constructor reading exactly size minus 8 bytes after the child header.
		int remaining = atomSize - 4 - 4;

		while (remaining > 0) {

			int size = readInt(is);
			String type = readFourCc(is);

			// A size under 8 cannot cover its own header and would not move the loop forward.
			if (size < 8)
				throw new IOException("Invalid atom size " + size + " for " + type);

			switch (type) {

				case "vmhd":
					vmhd = new VideoMediaHeaderBox(is, size);
					break;

				case "smhd":
					smhd = new SmhdBox(is, size);
					break;

				case "hdlr":
					hdlr = new HandlerBox(is, size);
					break;

				case "dinf":
					dinf = new DataInformationBox(is, size);
					break;

				case "stbl":
					stbl = new SampleTableBox(is, size);
					break;

				// Constructed only so that the child's body is taken off the stream.
				default:
					new UnknownBox(is, size);
			}

			remaining -= size;
		}
	}

	public VideoMediaHeaderBox getVmhd() {
		return vmhd;
	}

	public SmhdBox getSmhd() {
		return smhd;
	}

	public HandlerBox getHdlr() {
		return hdlr;
	}

	public DataInformationBox getDinf() {
		return dinf;
	}

	public SampleTableBox getStbl() {
		return stbl;
	}

	public void setVmhd(VideoMediaHeaderBox vmhd) {
		this.vmhd = vmhd;
	}

	public void setSmhd(SmhdBox smhd) {
		this.smhd = smhd;
	}

	public void setHdlr(HandlerBox hdlr) {
		this.hdlr = hdlr;
	}

	public void setDinf(DataInformationBox dinf) {
		this.dinf = dinf;
	}

	public void setStbl(SampleTableBox stbl) {
		this.stbl = stbl;
	}

	@Override
	public void write(RandomAccessFile randomAccessFile) throws IOException {
		// getSize is computed from the current children, so setters called before write change the
		// header value.
		randomAccessFile.writeInt(getSize());
		randomAccessFile.write(getTypeBytes());
		if (vmhd != null)
			vmhd.write(randomAccessFile);
		if (smhd != null)
			smhd.write(randomAccessFile);
		if (hdlr != null)
			hdlr.write(randomAccessFile);
		if (dinf != null)
			dinf.write(randomAccessFile);
		if (stbl != null)
			stbl.write(randomAccessFile);
	}

	@Override
	public int getSize() {
		// With only smhd set, the size is 8 + 16 = 24.
		int res = 8;
		if (vmhd != null)
			res += vmhd.getSize();
		if (smhd != null)
			res += smhd.getSize();
		if (hdlr != null)
			res += hdlr.getSize();
		if (dinf != null)
			res += dinf.getSize();
		if (stbl != null)
			res += stbl.getSize();
		return res;
	}

	@Override
	public String toString() {
		return "MINF{" + "vmhd=" + vmhd + ", smhd=" + smhd + ", hdlr=" + hdlr + ", dinf=" + dinf + ", stbl=" + stbl + '}';
	}
}
