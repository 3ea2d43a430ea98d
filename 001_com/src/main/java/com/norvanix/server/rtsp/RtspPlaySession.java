/*
 * Plays a server stream to an RTSP client by building SDP from RtspServerHandler.sdpTemplate. The
 * first SETUP connects once and starts playStream with both tracks set to recvonly. PLAY and PAUSE
 * rewrite the stream's SDP directions and push them to the server with updateStreamSdp. Every SDP
 * build also sets the audio and video payload types that binaryCall uses to route RTP.
 */
package com.norvanix.server.rtsp;

import com.norvanix.server.rtsp.session.SessionState;
import com.norvanix.rtsp.codec.RtspResponseHelper;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;

public class RtspPlaySession extends AbstractRtspSession {

    public RtspPlaySession(Channel channel, String uri, int cseq, String userAgent) {
        super(channel, uri, cseq, userAgent);
    }

    /**
     * Acts only in INIT and then moves to CONNECTED, so later SETUPs on the same session skip
     * reconnecting.
     */
    @Override
    void connect() {
        if (state.equals(SessionState.INIT)) {
            Connection connection = new Connection();
            connection.setMediaProviders(Lists.newArrayList("RTSP"));
            connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
            connection.setUseWsTunnel(true);
            wcsHandler.connection(this, connection);
            log.info("Session connected to server, id:" + clientId);
            state = SessionState.CONNECTED;
        }
    }

    @Override
    public boolean handleSetup(String transport, String controlUrl, int cseq) {
        // The parent returns false on the first SETUP, which is when play starts on the server.
        // The result is therefore true when the reply is deferred to setRemoteSDP, and false when
        // it was already written.
        if (!(super.handleSetup(transport, controlUrl, cseq))) {
            prepareStreamInfo();
            wcsHandler.playStream(this, stream);
            return true;
        }
        return false;
    }

    @Override
    public void play(int cseq) {
        this.cseq = cseq;
        this.touch();

        // A wrong state is only logged; the PLAY still goes ahead.
        if (!(state.equals(SessionState.READY) || state.equals(SessionState.PAUSE)))
            log.error("Received PLAY request but not ready to play, state " + state);

        // Tracks the client never set up are sent as inactive, so the server does not send them.
        String audioSdpDirection = "inactive";
        String videoSdpDirection = "inactive";

        if (audioRequested) audioSdpDirection = "recvonly";
        if (videoRequested) videoSdpDirection = "recvonly";

        String sdp = buildSdp(audioSdpDirection, videoSdpDirection);

        stream.setSdp(sdp);
        wcsHandler.updateStreamSdp(this, stream);

        wcsHandler.requestPictureUpdate(this, stream);

        state = SessionState.PLAYING;

        DefaultHttpResponse response = RtspResponseHelper.createResponse(cseq, getSessionHeader());
        // "npt=now-" describes an open-ended range that starts at the current point.
        response.addHeader("Range", "npt=now-");
        channel.write(response);
    }

    @Override
    public void pause(int cseq) {
        this.cseq = cseq;
        this.touch();

        if (!state.equals(SessionState.PLAYING))
            log.error("Received PAUSE request but not in PLAYING state, current state " + state);

        String sdp = buildSdp("inactive", "inactive");

        stream.setSdp(sdp);

        wcsHandler.updateStreamSdp(this, stream);

        state = SessionState.PAUSE;

        DefaultHttpResponse response = RtspResponseHelper.createResponse(cseq, getSessionHeader());
        channel.write(response);
    }

    private String buildSdp(String audioSdpDirection, String videoSdpDirection) {
        String localAddress = tcpInterleaved ? "0.0.0.0" : getRemoteHost();
        String tempSdp = "";
        ArrayList<String> lines = RtspUtils.splitLines(RtspServerHandler.sdpTemplate);
        int videoChannelPos = 0;
        int audioChannelPos = 0;

        for (String line : lines) {
            if (line.startsWith("m=audio")) {
                audioChannelPos = lines.indexOf(line);
                String tmpLine = line.replace("0", Integer.toString(audioChannel));
                this.audioPayloadType = Integer.parseInt(line.substring(line.lastIndexOf(" ")).trim());
                lines.set(audioChannelPos, tmpLine);
            } else if (line.startsWith("m=video")) {
                videoChannelPos = lines.indexOf(line);
                String tmpLine = line.replace("0", Integer.toString(videoChannel));
                this.videoPayloadType = Integer.parseInt(line.substring(line.lastIndexOf(" ")).trim());
                lines.set(videoChannelPos, tmpLine);

            } else if (line.startsWith("o=") || line.startsWith("c=")) {
                // Everything after "IP4 " is replaced with localAddress.
                String substring = line.substring(line.indexOf("IP4") + 4);
                String tmpLine = line.replace(substring, localAddress);
                lines.set(lines.indexOf(line), tmpLine);
            }
        }

        // The direction for the later media section is appended at the end. The other direction is
        // inserted at the later m= line's index, just before it, which closes the earlier section.
        if (audioChannelPos > videoChannelPos) {
            lines.add(lines.size(), "a=" + audioSdpDirection);
            lines.add(audioChannelPos, "a=" + videoSdpDirection);
        } else {
            lines.add(lines.size(), "a=" + videoSdpDirection);
            lines.add(videoChannelPos, "a=" + audioSdpDirection);
        }

        for (String newstring : lines) {
            tempSdp += newstring + "\n";
        }
        return tempSdp;
    }

    /**
     * Strips slashes and the trailing ":port", so "/host:port" becomes "host".
     */
    private String getRemoteHost() {
        String remoteAddress = channel.getRemoteAddress().toString().replaceAll("/", "");
        return remoteAddress.substring(0, remoteAddress.lastIndexOf(":"));
    }

    /**
     * Building the SDP here also sets the payload types before any media arrives.
     */
    private void prepareStreamInfo() {
        stream.setMediaSessionId(mediaSessionId);
        stream.setName(getStreamNameFromUrl(streamName));
        stream.setMediaProvider("RTSP");

        String sdp = buildSdp("recvonly", "recvonly");
        stream.setSdp(sdp);

        stream.setMediaType("play");
    }
}
