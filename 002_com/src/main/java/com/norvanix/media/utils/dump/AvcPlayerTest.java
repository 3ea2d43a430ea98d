/*
 * Plays a length-prefixed dump of AVC payloads in a Swing window. Each record becomes an RtpPacket
 * with a synthetic timestamp and passes through the AvccDepacketizer. Each unit the depacketizer
 * yields is decoded by the ffmpeg-backed H264 decoder and drawn pixel by pixel. The server is
 * booted before the tests run. Subclasses reuse showFrame with their own readers and
 * depacketizers.
 */
package com.norvanix.media.utils.dump;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.rtp.depacketizer.avc.AvccDepacketizer;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.mixer.video.presentation.YuvColorUtils;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.Server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

import org.junit.BeforeClass;
import org.junit.Test;

public class AvcPlayerTest {

	JFrame frame = new JFrame("AVCPlayer");
	JLabel label = new JLabel();

	
	@BeforeClass
	public static void startServer() throws IOException{
		// Boots the server once per class through its main entry point.
		Server.main(new String[]{});
	}

	@Test
	public void playFile() throws FileNotFoundException, TranscoderException, InterruptedException {
		LengthPrefixedReader reader = new LengthPrefixedReader(
				"/home/devuser/Private/work/mediahost/test/rtmp_dump_dir/127.0.0.1:47006/127.0.0.1:1935.avc");

		AvccDepacketizer d = new AvccDepacketizer(new MockMediaClient("TEST"));
		FFDecoder decoder;
		// H264 decoder with a 1/90000 time base, the standard RTP video clock.
		decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", new AVRational(1, 90000), true));
		DecoderResult res;
		long seq = 0;
		while (reader.hasNext()) {

			RtpPacket f = new RtpPacket();
			f.setData(reader.readFrame());
			// Timestamps are synthetic and 33 units apart: the fourth record (seq 3) gets 99.
			f.setTimestamp(seq * 33);
			f.setSeqNumber(f.getSeqNumber());
			seq++;
			d.addPacket(f);

			AbstractDepacketizer nalHeader;
			// One packet may complete zero or several units, so they are all drained before the
			// next record is read.
			while ((nalHeader = d.getDepacketizer()) != null) {

				res = decoder.decode(nalHeader.getPayload(true), nalHeader.getTimestamp(), nalHeader.getSeqNumber(), nalHeader.getPayloadType(), nalHeader.getClockRate(),
						nalHeader.getHeader());

				if (res != null) {
					showFrame(res);
					// Releases the decoder result's reference once its pixels have been copied
					// into the image.
					res.decrementRef();
				}
				// A pause of about 33 ms per unit paces display near 30 frames per second.
				Thread.sleep(33);
			}

			
		}

		decoder.close();
		d.reset();
	}
	
	
	boolean windowShown = false;

	protected void showFrame(DecoderResult res) {

		// Each pixel is read as YUV and converted to RGB one at a time.
		BufferedImage i = new BufferedImage(res.getWidth(), res.getHeight(), BufferedImage.TYPE_INT_RGB);
		byte[] color;
		int[] rgb;
		for (int y = 0; y < res.getHeight(); y++) {
			for (int x = 0; x < res.getWidth(); x++) {
				color = res.readPixel(x, y);
				rgb = YuvColorUtils.yuvToRgb(color);
				Color c = new Color(rgb[0], rgb[1], rgb[2]);
				i.setRGB(x, y, c.getRGB());
			}
		}

		// The window is set up only for the first frame; later frames swap the icon and repack,
		// which resizes the window if the frame dimensions change.
		if (!windowShown) {
			frame.setVisible(true);

			frame.add(label);

			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			windowShown = true;
		}
		label.setIcon(new ImageIcon(i));

		frame.pack();

	}

}
