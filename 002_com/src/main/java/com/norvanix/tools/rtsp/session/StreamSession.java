package com.norvanix.tools.rtsp.session;

import com.norvanix.tools.rtsp.RTSPStream;

import java.util.ArrayList;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;

/**
 * Replays the recorded server responses to one client in order, one per request, then starts
 * streaming on PLAY.
 */
public class StreamSession {

	private final Channel channel;
	private final RTSPStream stream;
	private final ArrayList<DefaultHttpResponse> pendingResponses;

	private Thread servingThread=null;
	
	public StreamSession(Channel channel, RTSPStream stream) {
		this.channel = channel;
		this.stream = stream;
	
		// TODO: should we clone this?
		this.pendingResponses = stream.getConfig();
		
		// The first response was already served before the session was created
		pendingResponses.remove(0);
	}

	public Channel getChannel() {
		return channel;
	}
	public RTSPStream getStream() {
		return stream;
	}

	public void handleMethod(HttpMethod method) {
		// Each request takes the next recorded response regardless of which method arrived; once
		// the list is empty nothing is sent.
		DefaultHttpResponse response = pendingResponses.isEmpty() ? null : pendingResponses.remove(0);
		if(response!=null) {
			channel.write(response);
		}
		// Only the first PLAY starts a serving thread; repeated PLAY requests still consume a
		// response but start nothing.
		if (method.equals(RtspMethods.PLAY) && servingThread==null) {
			servingThread = stream.createServingThread(channel);
			servingThread.start();
		}
	}
}
