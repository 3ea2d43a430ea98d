/*
 * Builds the stream status event packet either empty, from twenty stream statistics, or by
 * decoding a buffer with StreamMessageBase, whose loop handles every attribute kind added here.
 */
package com.norvanix.protocol.stream;

import com.norvanix.packet.PacketType;
import com.norvanix.stats.attribute.AudioCodecAttribute;
import com.norvanix.stats.attribute.AudioLostAttribute;
import com.norvanix.stats.attribute.AudioRateAttribute;
import com.norvanix.stats.attribute.DurationAttribute;
import com.norvanix.stats.attribute.InfoAttribute;
import com.norvanix.stats.attribute.MediaSessionIdAttribute;
import com.norvanix.stats.attribute.NameAttribute;
import com.norvanix.stats.attribute.SdpAttribute;
import com.norvanix.stats.attribute.SessionIdAttribute;
import com.norvanix.stats.attribute.StatusAttribute;
import com.norvanix.stats.attribute.SubscribersAttribute;
import com.norvanix.stats.attribute.VideoBframesAttribute;
import com.norvanix.stats.attribute.VideoCodecAttribute;
import com.norvanix.stats.attribute.VideoFpsAttribute;
import com.norvanix.stats.attribute.VideoHeightAttribute;
import com.norvanix.stats.attribute.VideoNackAttribute;
import com.norvanix.stats.attribute.VideoPliAttribute;
import com.norvanix.stats.attribute.VideoRateAttribute;
import com.norvanix.stats.attribute.VideoWidthAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class StreamStatusMessage extends StreamMessageBase {
	
	public StreamStatusMessage(){
		super(PacketType.STREAM_STATUS_EVENT);
	}
	
	/**
	 * Adds one attribute per argument in parameter order, twenty in all; unlike StreamMessage it
	 * carries no date, media provider or type attribute.
	 */
	public StreamStatusMessage(String sessionId, String mediaSessionId, int duration, 
			String status, String info, short subscribers, String name, short audioLost, 
			int audioRate, String audioCodec, short videoWidth, short videoHeight, 
			short videoPLI, short videoNack, int videoRate, short videoFPS, 
			short videoBframes, String videoCodec, byte[] sdpLocal, byte[] sdpRemote){
		super(PacketType.STREAM_STATUS_EVENT);
		addAttribute(new SessionIdAttribute(sessionId));
		addAttribute(new MediaSessionIdAttribute(mediaSessionId));
		addAttribute(new DurationAttribute(duration));
		addAttribute(new StatusAttribute(status));
		addAttribute(new InfoAttribute(info));
		addAttribute(new SubscribersAttribute(subscribers));
		addAttribute(new NameAttribute(name));
		addAttribute(new AudioLostAttribute(audioLost));
		addAttribute(new AudioRateAttribute(audioRate));
		addAttribute(new AudioCodecAttribute(audioCodec));
		addAttribute(new VideoWidthAttribute(videoWidth));
		addAttribute(new VideoHeightAttribute(videoHeight));
		addAttribute(new VideoPliAttribute(videoPLI));
		addAttribute(new VideoNackAttribute(videoNack));
		addAttribute(new VideoRateAttribute(videoRate));
		addAttribute(new VideoFpsAttribute(videoFPS));
		addAttribute(new VideoBframesAttribute(videoBframes));
		addAttribute(new VideoCodecAttribute(videoCodec));
        // A null local sdp becomes an empty array, so an SdpAttribute is still added for it.
        if (sdpLocal == null) {
            sdpLocal = new byte[0];
        }
		// The second argument tells the two sdp attributes apart: 0 goes with the local value
		// here, 1 with the remote value below.
		addAttribute(new SdpAttribute(sdpLocal, (short)0));
        // Same null handling for the remote sdp, so every message built here holds exactly two sdp
        // attributes.
        if (sdpRemote == null) {
            sdpRemote = new byte[0];
        }
		addAttribute(new SdpAttribute(sdpRemote, (short)1));
	}
	
	/**
	 * On decoding, the attribute count and order follow whatever fields the buffer holds.
	 */
	public StreamStatusMessage(ChannelBuffer buff) {
		super(PacketType.STREAM_STATUS_EVENT, buff);
	}
}
