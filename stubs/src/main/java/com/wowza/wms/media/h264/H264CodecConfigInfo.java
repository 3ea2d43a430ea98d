// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry), written from the calls of the plug-in generation of the media code:
// the picture size read from an H.264 decoder configuration.
package com.wowza.wms.media.h264;

public class H264CodecConfigInfo {

	public int width;
	public int height;
}
