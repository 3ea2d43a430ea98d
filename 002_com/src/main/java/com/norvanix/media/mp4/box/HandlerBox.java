/*
 * Reads and writes a handler reference box made of a version byte, three flag bytes, two
 * four-character codes, twelve reserved bytes and a trailing name. Parsing subtracts each field it
 * consumes from size, and whatever is left is taken as the name. Writing and getSize follow the
 * same layout.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Handler reference box.
 */
public class HandlerBox extends AbstractAtom {

	private int version;

	private String componentType = "mhlr";

	private String componentSubtype;

	private String componentName;

	public HandlerBox() {
		super("hdlr");
	}

	public HandlerBox(InputStream in, int size) throws IOException {
		super("hdlr");

		// size counts down the bytes still unread; the caller has already consumed the 8-byte
		// header.
		size -= 8;
		version = in.read();
		size--;
		in.read();in.read();in.read();
		size -= 3;
		componentType = readFourCc(in);
		size -= 4;
		componentSubtype = readFourCc(in);
		size -= 4;
		for(int k = 0; k < 12; k++) {
			in.read();
			size--;
		}
		// By this point 32 bytes are accounted for, so a size of 45 leaves 13 bytes of name; a box
		// under 32 bytes is rejected.
		if (size < 0) {
			throw new IOException("Invalid hdlr box size");
		}
		byte[] data = new byte[size];
		in.read(data);
		// Decoded with the platform default charset.
		componentName = new String(data);
	}

	public int getVersion() {
		return version;
	}

	public String getComponentType() {
		return componentType;
	}

	public String getComponentSubtype() {
		return componentSubtype;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public void setComponentSubtype(String componentSubtype) {
		this.componentSubtype = componentSubtype;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	@Override
	public void write(RandomAccessFile out) throws IOException {
		// componentSubtype and componentName must be non-null here, because the no-argument
		// constructor leaves both unset.
		out.writeInt(getSize());
		out.write(getTypeBytes());

		out.writeByte(version);
		for(int k = 0; k < 3; k++) {
			out.writeByte(0);
		}
		// Each code is expected to be four bytes in UTF-8, since getSize counts 4 for each.
		out.write(componentType.getBytes(StandardCharsets.UTF_8));
		out.write(componentSubtype.getBytes(StandardCharsets.UTF_8));
		for(int k = 0; k < 12; k++) {
			out.writeByte(0);
		}
		out.write(componentName.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public int getSize() {
		int size = 8;

		size += 1;
		size += 3;
		size += 4;
		size += 4;
		size += 12;
		// 32 fixed bytes plus the UTF-8 length of the name; componentName must be set before this
		// is called.
		size += componentName.getBytes(StandardCharsets.UTF_8).length;

		return size;
	}

	@Override
	public String toString() {
		return "HDLR{" +
				"version=" + version +
				", componentType='" + componentType + '\'' +
				", componentSubtype='" + componentSubtype + '\'' +
				", componentName='" + componentName + '\'' +
				'}';
	}
}
