/*
 * Replays a length-prefixed dump of complete RTP packets through an H264Depacketizer and the H264
 * decoder, showing frames with the inherited showFrame. Unlike the parent, each record is parsed
 * as a full RTP packet, so timestamps and sequence numbers come from the dump itself. The frame2,
 * label and windowShown fields declared here hide the parent's fields, and the inherited showFrame
 * reads the parent's fields, so frames appear in the parent's window.
 */
package com.norvanix.media.utils.dump;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.video.H264Depacketizer;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.utils.AVRational;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.Server;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

public class H264PlayerTest extends AvcPlayerTest {

	JFrame frame2 = new JFrame("AVCPlayer");
	JLabel label = new JLabel();

	
	@BeforeClass
	public static void startServer() throws IOException{
		Server.main(new String[]{});
	}
	
	

	boolean windowShown = false;

	@Override
	@Test
	public void playFile() throws FileNotFoundException, TranscoderException, InterruptedException {

		LengthPrefixedReader reader = new LengthPrefixedReader(
				"/media/qauser/work/mediahost/Server/5.2/test/h264_dump_dir/127.0.0.1:47008/127.0.0.1:8080-fc4dd868-2ff6-4dd8-903e-e57218ede6ae.h264rtp");

		H264Depacketizer d = new H264Depacketizer(new VideoCodec(), new MockMediaClient("TEST"));
		FFDecoder decoder;
		decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", new AVRational(1, 90000), true));
		DecoderResult res;
		long seq = 0;
		while (reader.hasNext()) {

			// Each record holds a whole RTP packet, header included, which RtpPacket.parse
			// decodes.
			RtpPacket p = RtpPacket.parse(reader.readFrame());
			
			d.addPacket(p);

			AbstractDepacketizer nalHeader;
			// Drains every unit the depacketizer has completed after this packet.
			while ((nalHeader = d.getDepacketizer()) != null) {

				res = decoder.decode(nalHeader.getPayload(true), nalHeader.getTimestamp(), nalHeader.getSeqNumber(), nalHeader.getPayloadType(), nalHeader.getClockRate(),
						nalHeader.getHeader());

				if (res != null) {
					showFrame(res);
					res.decrementRef();
				}
				// A pause of about 33 ms per unit paces display near 30 frames per second.
				Thread.sleep(33);
			}

		}

		// Once the file is exhausted, the decoder is closed and the depacketizer's state is reset.
		decoder.close();
		d.reset();
	}

}
