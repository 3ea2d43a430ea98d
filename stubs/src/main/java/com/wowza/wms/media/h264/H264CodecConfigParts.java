// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry), written from the calls of the plug-in generation of the media code:
// the parameter sets held by an H.264 decoder configuration record.
package com.wowza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts {

	public byte[] sps;
	public List<byte[]> ppss = new ArrayList<byte[]>();
}
