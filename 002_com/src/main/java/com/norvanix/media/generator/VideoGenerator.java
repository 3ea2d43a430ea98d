/*
 * Produces a steady RTP video stream from one still picture. initEncoder prepares the picture and
 * the encoder; then the thread's run loop calls feedVideoFrame about every 66 ms, which advances
 * the frame's timing, optionally draws a moving band with PixelFiller, encodes, and hands packets
 * to the listener. initEncoder must run before the thread starts, because feedVideoFrame uses the
 * frame it sets. Frame and encoder access is synchronized on this instance, so shutdown cannot
 * release the frame during a feed.
 */
package com.norvanix.media.generator;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.encoder.VideoPacketStreamEncoder;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.watermark.WatermarkCache;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.Server;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates RTP video stream of a static picture.
 *
 */
public class VideoGenerator extends Thread {

	private static final String LOGGER_NAME = "_com.norvanix.media.rtp.generator.RtpVideoGenerator";
	private static final Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);
	private Logger log;
	
	private GeneratorListener listener;

	// video encoder
	private VideoPacketStreamEncoder encoder;
	private RtpVideoConfig source;

	private DecoderResult frame;

	private boolean repeatFrames = false;
	private volatile boolean stopped = false;

	private PixelFiller filler = null;

	public VideoGenerator(MediaClient client, GeneratorListener listener, RtpVideoConfig vsource, boolean forceRtcp, boolean fill) {
		this.listener = listener;
		encoder = new VideoPacketStreamEncoder(client, vsource.getCodec());
		this.source = vsource;
		this.log = client.getWCSClient().getLogger(LOGGER_NAME);
		this.repeatFrames = forceRtcp;
		if (fill) filler = new PixelFiller(100, 20);
		this.setName("VideoGenerator-" + client.getWCSClient().getClient().getClientId());
	}
	
	public synchronized void initEncoder() {
		int width = source.getWidth() > 0 ? source.getWidth() : 640;
		int height = source.getHeight() > 0 ? source.getHeight() : 480;

		frame = isTrialLicense()
				? BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(width, height))
				: WatermarkCache.getDefaultWatermark().getWatermarkedCopy(new DecoderVideoResolution(width, height));
		if (frame != null) frame.setTimecode(3000);

		log.info("Initialize encoder");
		encoder.init(source);
		log.info("Encoder initialized");
	}

	@Override
	public void run() {
		log.info("Started video packet generator");
		while(!stopped) {
			synchronized (this) {
				feedVideoFrame();
			}
			try {
				Thread.sleep(66L);
			} catch (InterruptedException e) {
				log.error("Exception ", e);
			}
		}
	}

	/**
	 * Repeat calls return at once. The frame's reference is released and cleared; because
	 * feedVideoFrame checks stopped first, it never touches the released frame.
	 */
	public synchronized void shutdown() {
		if (stopped) {
			return;
		}
		this.stopped = true;

		if (encoder != null) {
			encoder.stop();
		}
		if (frame != null) {
			frame.decrementRef();
			frame = null;
		}
	}

	public synchronized void feedVideoFrame() {
		if (log.isDebugEnabled())
			log.debug("feedVideoFrame");
		if (stopped) {
			return;
		}
		// Timecode starts at 3000 and advances 6000 per frame, so the nth fed frame carries 3000 +
		// 6000n.
		frame.setTimecode(frame.getTimecode() + 6000L);
		frame.setSyncTime(System.currentTimeMillis());
		if (filler != null) filler.fillColumns(frame, 10);
		List<RtpPacket> packets = encoder.encode(frame);
		if (packets != null) {
			listener.generated(packets);
		}
	}
	
	private boolean isTrialLicense() {
		return Server.licenseManager.getActivationData().getLicenseType().equalsIgnoreCase("trial");
	}

	static class PixelFiller {
    	final byte[] pattern = new byte[] {0, 0, 0};
        int column = 0;
        int startRow;
        int rowCount;
        
        public PixelFiller(int startRow, int rowCount) {
        	this.startRow = startRow;
        	this.rowCount = rowCount;
        }

        /**
         * Advances the band by up to count columns per call, writing pattern into rowCount rows
         * from startRow at each new column. With count 10 on a 640-wide frame, the band reaches
         * the right edge after 64 calls; the next call first wipes the band with fillFrame and
         * restarts from column 0.
         */
        void fillColumns(YUVFrame frame, int count) {
    		if (column >= frame.getWidth()) {
    			fillFrame(frame);
    		}
    		while (column <= frame.getWidth() && count > 0) {
    			column++;
    			count--;
    			for (int i = 0; i < rowCount; i++) {
    				frame.writePixel(column, startRow+i, pattern);
    		    }
    		}
        }
        
        /**
         * Wipes the band by copying the top-left pixel's value over every column in the band's
         * rows, then resets column for the next sweep.
         */
        void fillFrame(YUVFrame frame) {
        	column = 0;
        	byte[] pix = frame.readPixel(0,0);
        	while (column <= frame.getWidth()) {
        		for (int i = 0; i < rowCount; i++) {
        			frame.writePixel(column, startRow+i, pix);
        		}
        		column++;
    		}
        	column = 0;
        }
    }
}
