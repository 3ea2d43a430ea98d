/*
 * Decodes G.711 A-law RTP packets from a pcap capture, resamples the 8 kHz PCM to 48 kHz, encodes
 * it with Vorbis and writes the result to a WebM file. The Vorbis extradata has to be read and set
 * on the AudioConfig before the FFOutputWriter is initialised. Each packet then goes through
 * parse, decode, resample, encode and writeAudio in that order, and the finally block closes the
 * writers and both codecs however the loop ends.
 */
package com.norvanix.media.codec.test.transcoding;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.codec.audio.vorbis.Vorbis;
import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FFOutputWriter;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.media.utils.TimestampUnit;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.ConfigLoader;
import com.norvanix.server.commons.util.HexUtils;
import com.norvanix.server.commons.util.Utils;

import java.util.Random;

import jpcap.JpcapCaptor;
import jpcap.JpcapWriter;
import jpcap.packet.Packet;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class G711ToWebmVorbisTest {
    @Test
    public void saveToWebm() {
		ConfigLoader.getInstance();
		SettingsLoader.init();
		Logger log = LoggerFactory.getLogger(G711ToWebmVorbisTest.class);
    	String filename = Utils.getFullPath("tools/data/g711.pcap");
    	Codec alaw = new G711Alaw();
    	alaw.init();
    	// The 48000 rate here is why the resampler targets 48 kHz and the output time base is
    	// 1/48000.
    	Vorbis vorbis = new Vorbis(new AudioSettings(48000, 2, 0));
    	vorbis.init();
		FFOutputWriter writerMp4 = null;
		JpcapWriter captureWriterMp4 = null;
		try {
			byte[] extradata = vorbis.getEncoderExtradata();
			log.debug(Thread.currentThread().getName()+" Vorbis encoder extradata: "+HexUtils.toHexString(extradata));
			Resampler up_res =  ResamplerFactory.createResampler(8000.0F, 48000.0F);
			
			JpcapCaptor reader_mp4 = null;

			int counter = 0;

			log.debug(Thread.currentThread().getName()+" findPackets {} {} {} {}", new Object[]{filename});
			
			AudioConfig config = new AudioConfig("vorbis", new AVRational(1, 48000), 2);
			config.setExtradata(extradata);
			// Output path is the capture path with ".webm" appended, e.g.
			// tools/data/g711.pcap.webm.
			writerMp4 = new FFOutputWriter(filename+".webm", null, config, null, TimestampUnit.MILLISECONDS);
			writerMp4.init();
			
			reader_mp4 = JpcapCaptor.openFile(filename);
			captureWriterMp4 = JpcapWriter.openDumpFile(reader_mp4, filename+".wcs");
			while (true) {
				Packet packet = reader_mp4.getPacket();
	            // Reaching the end of the capture returns from inside the try, so the finally
	            // block still runs but the "stop processing" log is skipped.
	            if (packet == null || packet == Packet.EOF) {
	                return;
	            }
				// The counter is raised before the limit check below, so at most 751 packets are
				// handled.
				counter++;
	            RtpPacket rtp_packet = RtpPacket.parse(packet.data);
				byte[] alaw_bytes = rtp_packet.getPayload().array();
				byte[] pcm16_8khz = alaw.decode(alaw_bytes);
				byte[] pcm16_48khz = up_res.resample(pcm16_8khz);
				log.debug(Thread.currentThread().getName()+" alaw_bytes pcm16_8khz pcm16_48khz "+alaw_bytes.length+" "+pcm16_8khz.length+" "+pcm16_48khz.length);
				byte[] vorbis_bytes = vorbis.encode(pcm16_48khz);
				// A null or empty encoder result writes nothing for this packet.
				if (vorbis_bytes != null && vorbis_bytes.length > 0) {
					log.debug(Thread.currentThread().getName()+" pcm16_8khz pcm16_48khz vorbis_bytes: "+pcm16_8khz.length+" "+pcm16_48khz.length+" "+vorbis_bytes.length);
					// RTP timestamp at 8 kHz scaled to the 48 kHz clock
					long timeMillis = ClockUtils.toMillis(rtp_packet.getTimestamp()*6L, 48000L);
					
					// The factor 6 above is 48000/8000: an RTP timestamp of 8000, one second at 8
					// kHz, becomes 48000 ticks at 48 kHz; the chunk also keeps the raw 8 kHz
					// timestamp.
					AudioDataChunk dataChunk = new AudioDataChunk(vorbis, vorbis_bytes, rtp_packet.getTimestamp(), timeMillis);
					writerMp4.writeAudio(new AudioWriterTask(null, dataChunk));				
				}
				Thread.sleep(new Random().nextInt(50));
				// Stop after 750 packets
				if (counter > 750)
					break;
			}
			log.debug(Thread.currentThread().getName()+" stop processing");
		} catch (Exception e) {
			// Rethrowing makes the JUnit test fail after the trace is printed.
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (writerMp4 != null) writerMp4.close();
			if (captureWriterMp4 != null) captureWriterMp4.close();
			log.debug(Thread.currentThread().getName()+" Close alaw");
			alaw.close();
			log.debug(Thread.currentThread().getName()+" Close vorbis");
			vorbis.close();
		}		
    }
}
