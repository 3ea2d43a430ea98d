/*
 * Mutable per-stream holder for a name, an opaque flag, a scaled flag, a text overlay and a
 * modified flag, with plain getters and setters. DesktopLayout reads it from a frame's getOpaque()
 * and clears modified.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.media.mixer.streams.TextOverlay;

/**
 * Opaque info for internal usage
 *
 */
public class OpaqueInfo {
	private String name;
	private boolean opaque;
	private boolean scaled = false;
	private TextOverlay align;
	private boolean modified = false;
	
	/**
	 * Leaves name and align null and opaque false.
	 */
	public OpaqueInfo() {
		
	}
	
	public OpaqueInfo(String name, boolean opaque) {
		this.name = name;
		this.opaque = opaque;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setScaled(boolean scaled) {
		this.scaled = scaled;
	}

	public boolean isScaled() {
		return scaled;
	}
	
	public boolean isOpaque() {
		return opaque;
	}
	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}

	public TextOverlay getAlign() {
		return align;
	}

	public void setAlign(TextOverlay align) {
		this.align = align;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

}
