/*
 * Builds the STREAM packet either empty, from six stream-description values, or by decoding a
 * buffer through the field loop in StreamMessageBase.
 */
package com.norvanix.protocol.stream;

import com.norvanix.packet.PacketType;
import com.norvanix.stats.attribute.DateAttribute;
import com.norvanix.stats.attribute.MediaProviderAttribute;
import com.norvanix.stats.attribute.MediaSessionIdAttribute;
import com.norvanix.stats.attribute.NameAttribute;
import com.norvanix.stats.attribute.SessionIdAttribute;
import com.norvanix.stats.attribute.TypeAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class StreamMessage extends StreamMessageBase {
	
	public StreamMessage(){
		super(PacketType.STREAM);
	}
	
	/**
	 * Adds date, session id, media provider, name, media session id and type attributes in that
	 * order; the decoding loop in the base class accepts these fields in any order, since it
	 * dispatches on each key.
	 */
	public StreamMessage(long date, String sessionId, String mediaProvider, 
			String name, String mediaSessionId, String type){
		super(PacketType.STREAM);
		addAttribute(new DateAttribute(date));
		addAttribute(new SessionIdAttribute(sessionId));
		addAttribute(new MediaProviderAttribute(mediaProvider));
		addAttribute(new NameAttribute(name));
		addAttribute(new MediaSessionIdAttribute(mediaSessionId));
		addAttribute(new TypeAttribute(type));
	}
	
	public StreamMessage(ChannelBuffer buff) {
		super(PacketType.STREAM, buff);
	}
}
