/*
 * Base for RFC 5285 header extension elements. It stores the element id given by the subclass and
 * counts one header byte in the length, to which each subclass adds its data bytes.
 */
package com.norvanix.rtp.header.extension;

import com.norvanix.rtp.AbstractHeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;

/**
 * Extensions described in RFC 5285
 */
public abstract class RtpHeaderExtension extends AbstractHeaderExtension {

	/**
	 * The RFC 5285 marker for the one-byte header form.
	 */
	public static final short EXTENSION_MAGIC = (short) 0XBEDE;

	private final int extensionId;

	RtpHeaderExtension(int extensionId, HeaderExtensionType type) {
		super(type);
		this.extensionId = extensionId;
	}

	@Override
	public int getId() {
		return this.extensionId;
	}

	@Override
	public int getLength() {
		//	one byte for id and length
		return 1;
	}

	@Override
	public short getFlags() {
		return (short) 0xFFFF;
	}
}
