/*
 * Runs TestNG checks on RtspUtils helpers: extracting per-track control URLs from SDP text and
 * reading a stream id from RTSP URIs, plus two standalone parsing checks on java.net.URI and a
 * transport header string. Only the first control-URL test and the stream-name test verify
 * results; the rest just print values.
 */
package com.norvanix.server.rtsp.test;

import com.norvanix.server.rtsp.RtspUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * rtsp session test
 *
 */
public class RtspSessionTest {
	/**
	 * control url can be absolute and relative 
	 */
	@Test
	public void testSdpControlUrls() {
		// Video comes first in this SDP, yet the expected results put the audio track (stream=1)
		// at index 0 and video (stream=0) at index 1, and neither checked entry is the
		// session-level control line above the first m= line.
		String urls[] = RtspUtils.getControlUrls(
				"v=0\n" +
				"o=- 1188340656180883 1 IN IP4 192.168.2.2\n" +
				"s=Session streamed with GStreamer\n" +
				"i=rtsp-server\n" +
				"t=0 0\n" +
				"a=tool:GStreamer\n" +
				"a=type:broadcast\n" +
				"a=range:npt=now-\n" +
				"a=control:rtsp://192.168.254.10:554/axis-media/media.amp?videocodec=h264&camera=1\n" +
				"m=video 0 RTP/AVP 96\n" +
				"c=IN IP4 0.0.0.0\n" +
				"b=AS:50000\n" +
				"a=rtpmap:96 H264/90000\n" +
				"a=fmtp:96 packetization-mode=1;profile-level-id=4d0029;sprop-parameter-sets=Z00AKeKQDwBE/LgLcBAQGkHiRFQ=,aO48gA==\n" +
				"a=control:rtsp://192.168.254.10:554/axis-media/media.amp/stream=0?videocodec=h264&camera=1\n" +
				"a=framerate:30.000000\n" +
				"a=transform:1.000000,0.000000,0.000000;0.000000,1.000000,0.000000;0.000000,0.000000,1.000000\n" +
				"m=audio 0 RTP/AVP 97\n" +
				"c=IN IP4 0.0.0.0\n" +
				"b=AS:32\n" +
				"a=rtpmap:97 MPEG4-GENERIC/16000/1\n" +
				"a=fmtp:97 streamtype=5;profile-level-id=2;mode=AAC-hbr;config=1408;sizelength=13;indexlength=3;indexdeltalength=3;bitrate=32000\n" +
				"a=control:rtsp://192.168.254.10:554/axis-media/media.amp/stream=1?videocodec=h264&camera=1\n"
		);
		System.out.println(urls[0] + " " + urls[1]);
		Assert.assertEquals(urls[0], "rtsp://192.168.254.10:554/axis-media/media.amp/stream=1?videocodec=h264&camera=1");
		Assert.assertEquals(urls[1], "rtsp://192.168.254.10:554/axis-media/media.amp/stream=0?videocodec=h264&camera=1");
	}
	
	@Test
	public void testBigBuckBunnySdp() {
		// This SDP mixes a session-level control of '*' with relative track controls (trackID=1,
		// trackID=2); the result is printed, not asserted.
		String urls[] = RtspUtils.getControlUrls(
				"v=0\n" +
				"o=- 1751833570 1751833570 IN IP4 184.72.239.149\n" +
				"s=BigBuckBunny_115k.mov\n" +
				"c=IN IP4 184.72.239.149\n" +
				"t=0 0\n" +
				"a=sdplang:en\n" +
				"a=range:npt=0- 596.48\n" +
				"a=control:*\n" +
				"m=audio 0 RTP/AVP 96\n" +
				"a=rtpmap:96 mpeg4-generic/12000/2\n" +
				"a=fmtp:96 profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=1490\n" +
				"a=control:trackID=1\n" +
				"m=video 0 RTP/AVP 97\n" +
				"a=rtpmap:97 H264/90000\n" +
				"a=fmtp:97 packetization-mode=1;profile-level-id=42C01E;sprop-parameter-sets=Z0LAHtkDxWhAAAADAEAAAAwDxYuS,aMuMsg==\n" +
				"a=cliprect:0,0,160,240\n" +
				"a=framesize:97 240-160\n" +
				"a=framerate:24.0\n" +
				"a=control:trackID=2\n"
		);
		System.out.println(urls[0] + " " + urls[1]);
	}
	
	@Test
	public void testUriParsing() throws URISyntaxException {
		// Only prints host, scheme and port; since the port is given explicitly, getPort returns
		// 554 rather than -1.
		URI localUri = new URI("rtsp://wowzaec2demo.streamlock.net:554/vod/mp4:BigBuckBunny_115k.mov");
		System.out.println(localUri.getHost());
		System.out.println(localUri.getScheme());
		System.out.println(localUri.getPort());
	}
	
	@Test
	public void testClientPortParsing() {
        String transport = "Transport: RTP/AVP;unicast;client_port=50660-50661";
		// For 'client_port=50660-50661' the text after the first '=' is '50660-50661', and cutting
		// at the first '-' leaves '50660', the lower port of the pair.
		String clientPortString = transport.substring(transport.indexOf("=") + 1);
        //parsing client port
		String t = clientPortString.substring(0, clientPortString.indexOf("-"));
        System.out.println("Client port: " + t);
	}

	@Test
	public void testStreamNameExtraction() throws URISyntaxException {
		// The expected names fix the rule: the first path segment is used unless the query has an
		// id parameter, which wins wherever it sits among the parameters.
		assertStreamName(new URI("rtsp://media.example:554/mystream1"), "mystream1");
		assertStreamName(new URI("rtsp://media.example:554/mystream2/test1/test2"), "mystream2");
		assertStreamName(new URI("rtsp://media.example:554/test?id=mystream3"), "mystream3");
		assertStreamName(new URI("rtsp://media.example:554/mystream4?token=testToken"), "mystream4");
		assertStreamName(new URI("rtsp://media.example:554/test?id=mystream5&token=testToken"), "mystream5");
		assertStreamName(new URI("rtsp://media.example:554/test?token=testToken&id=mystream6"), "mystream6");
		assertStreamName(new URI("rtsp://media.example:554/mystream7/test1/test2?token=testToken"), "mystream7");
	}

	private void assertStreamName(URI uri, String expectedStreamName) {
		String streamName = RtspUtils.extractStreamId(uri);
		System.out.println("Stream name: " + streamName);
		// A plain Java assert only fires when the JVM runs with assertions enabled, unlike the
		// TestNG Assert calls above.
		assert streamName.equals(expectedStreamName);

	}


}
