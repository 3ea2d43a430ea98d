/*
 * Container for a media track's header, handler, media information and user data children. The
 * stream constructor walks the child boxes until the parent's body is used up, dispatching on each
 * four-character type and handing unrecognised ones to UnknownBox. A later child of the same type
 * replaces an earlier one. write and getSize visit the children in one fixed order, so the output
 * order can differ from the input order.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Media box handler.
 */
public class MediaBox extends AbstractAtom {

	private MediaHeaderAtom mediaHeader;

	private HandlerBox handler;

	private MinfBox mediaInformation;

	private UdtaBox userData;

	public MediaBox() {
		super("mdia");
	}

	public MediaBox(InputStream in, int size) throws IOException {
		super("mdia");

		// The parent's own 8-byte header has already been read; each pass subtracts the child's
		// full size, header included.
		size -= 8;
		while (size > 0) {
			int m = readInt(in);
			String type = readFourCc(in);
			// A child size under 8 cannot cover the child's own header, and a size of 0 would stop
			// the count from shrinking, so such sizes are rejected.
			if (m < 8) {
				throw new IOException("Invalid box size: " + m);
			}
			switch (type) {
				case "mdhd": {
					mediaHeader = new MediaHeaderAtom(in, m);
				} break;
				case "udta": {
					userData = new UdtaBox(in, m);
				} break;
				case "hdlr": {
					handler = new HandlerBox(in, m);
				} break;
				case "minf": {
					mediaInformation = new MinfBox(in, m);
				} break;
				default: {
					// Unrecognised children are not kept, so write does not emit them.
					new UnknownBox(in, m);
				}
			}
			size -= m;
		}
	}

	public MediaHeaderAtom getMediaHeader() {
		return mediaHeader;
	}

	public HandlerBox getHandler() {
		return handler;
	}

	public MinfBox getMediaInformation() {
		return mediaInformation;
	}

	public UdtaBox getUserData() {
		return userData;
	}

	public void setMediaHeader(MediaHeaderAtom mediaHeader) {
		this.mediaHeader = mediaHeader;
	}

	public void setHandler(HandlerBox handler) {
		this.handler = handler;
	}

	public void setMediaInformation(MinfBox mediaInformation) {
		this.mediaInformation = mediaInformation;
	}

	public void setUserData(UdtaBox userData) {
		this.userData = userData;
	}

	@Override
	public void write(RandomAccessFile out) throws IOException {
		out.writeInt(getSize());
		out.write(getTypeBytes());

		// Children are written in the order header, handler, media information, user data,
		// matching the order getSize sums them.
		if(mediaHeader != null) {
			mediaHeader.write(out);
		}
		if(handler != null) {
			handler.write(out);
		}
		if(mediaInformation != null) {
			mediaInformation.write(out);
		}
		if(userData != null) {
			userData.write(out);
		}
	}

	@Override
	public int getSize() {
		int size = 8;

		if(mediaHeader != null) {
			size += mediaHeader.getSize();
		}
		if(handler != null) {
			size += handler.getSize();
		}
		if(mediaInformation != null) {
			size += mediaInformation.getSize();
		}
		if(userData != null) {
			size += userData.getSize();
		}
		return size;
	}

	@Override
	public String toString() {
		return "MDIA{" +
				"mdhd=" + mediaHeader +
				", hdlr=" + handler +
				", minf=" + mediaInformation +
				", udta=" + userData +
				'}';
	}
}
