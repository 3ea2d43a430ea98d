/*
 * Stress-tests G.711, Opus and resampler objects by using and closing them from concurrent
 * threads. The @Before method loads every packet of a pcap into a list that the tests and worker
 * threads only read. transcoding100Threads starts 100 instances of this Thread subclass, and each
 * runs the full transcode chain while a timer closes its codecs and resamplers in random order.
 * The other two tests pre-decode all packets, let two threads share one resampler or Opus codec,
 * and start a third thread that closes it and interrupts the two. No test method waits for the
 * threads it starts.
 */
package com.norvanix.media.codec.test.transcoding;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.codec.audio.opus.OpusFactory;
import com.norvanix.media.codec.audio.opus.x8664.Opus;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.ConfigLoader;
import com.norvanix.server.commons.util.Utils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jpcap.JpcapCaptor;
import jpcap.packet.Packet;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpusTranscodingTest extends Thread {
    private static Logger log;
	List<Packet> packets;
	/**
	 * Number of worker threads in resampleManyThreads and transcodingManyThreads.
	 */
	int threads = 2;
    
	@Before
	public void init() throws IOException {
		ConfigLoader.getInstance();
		SettingsLoader.init();
		log = LoggerFactory.getLogger("OpusTranscodingTest");
		// Null and -1, -1 mean no BPF filter, and a packet is skipped only if both its capture
		// time fields equal -1.
		packets = findPackets(Utils.getFullPath("tools/data/g711.pcap"), null, -1, -1);
	}
	
	@Test
	public void transcoding100Threads() {
		for (int i = 0; i < 100; i++) {
			OpusTranscodingTest worker = new OpusTranscodingTest();
			// Every worker shares this one list by reference.
			worker.packets = packets;
			worker.start();
		}
	}
	
	@Test
	public void resampleManyThreads() throws Exception {
    	Codec alaw = new G711Alaw();
    	alaw.init();
		Resampler up_res =  ResamplerFactory.createResampler(8000.0F, 48000.0F);
		List<byte[]> pcm16_8khz = new ArrayList<byte[]>();		
		for (Packet packet: packets) {
			RtpPacket p = RtpPacket.parse(packet.data);
			byte[] payload = p.getPayload().array();
			byte[] pcm16d_8khz_payload = alaw.decode(payload);
			pcm16_8khz.add(pcm16d_8khz_payload);
		}
		log.info("pcm16_8khz "+pcm16_8khz.size());		
    	List<Thread> ths = new ArrayList<Thread>();
		for (int i = 0; i < threads; i++) {
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						for (byte[] pcm16_8khz_payload: pcm16_8khz) {
							log.info("resample");
							up_res.resample(pcm16_8khz_payload);
							// An interrupt from the closer thread makes this sleep throw, which
							// ends the worker's loop through the catch below.
							sleep(new Random().nextInt(20));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t.setName("T "+i);
			t.start();
			ths.add(t);
		}
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(new Random().nextInt(3000));
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// The shared resampler is closed before the workers are interrupted, so they can
				// keep calling resample on it until the interrupt lands.
				up_res.close();				
				try {
					for (Thread t: ths) {
						t.interrupt();
					}
					sleep(3000);
					log.info("New cycle");
				} catch (Exception e) {
					e.printStackTrace();
				}
				log.info("Successfully stopped");
			}
		}.start();
	}

	@Test
	public void transcodingManyThreads() throws Exception {
    	Codec opus = OpusFactory.newOpusCodec();
    	opus.init();
    	Codec alaw = new G711Alaw();
    	alaw.init();
		Resampler up_res =  ResamplerFactory.createResampler(8000.0F, 48000.0F);

		List<byte[]> pcm16d_44khz_payload_packets = new ArrayList<byte[]>();		
		for (Packet packet: packets) {
			RtpPacket p = RtpPacket.parse(packet.data);
			byte[] payload = p.getPayload().array();
			byte[] pcm16d_8khz_payload = alaw.decode(payload);
			pcm16d_44khz_payload_packets.add(up_res.resample(pcm16d_8khz_payload));
		}
		log.info("pcm16d_44khz_payload "+pcm16d_44khz_payload_packets.size());
		
    	List<Thread> ths = new ArrayList<Thread>();
		for (int i = 0; i < threads; i++) {
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						for (byte[] pcm16_44khz_payload: pcm16d_44khz_payload_packets) {
							log.info("encode");
							opus.encode(pcm16_44khz_payload);
							sleep(new Random().nextInt(20));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t.setName("T "+i);
			t.start();
			ths.add(t);
		}
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(new Random().nextInt(3000));
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Same order as in resampleManyThreads: the shared codec is closed first, then the
				// workers are interrupted.
				opus.close();
				try {
					for (Thread t: ths) {
						t.interrupt();
					}
					sleep(3000);
					log.info("New cycle");
				} catch (Exception e) {
					e.printStackTrace();
				}
				log.info("Successfully stopped");
			}
		}.start();
	}
	
	@Override
	public void run() {

	    List<Object> objs;
	    TimerTask closer;
		
    	Codec alaw = new G711Alaw();
    	alaw.init();
    	Codec opus = OpusFactory.newOpusCodec();
    	opus.init();

    	// The cast assumes the factory returned the x8664 Opus class; any other type throws
    	// ClassCastException outside the try, so nothing below runs.
    	trace("Opus "+((Opus) opus).getPointer()+" " +((Opus) opus).isOpened());
    	
		Resampler up_res =  ResamplerFactory.createResampler(8000.0F, 48000.0F);
		Resampler down_res =  ResamplerFactory.createResampler(48000.0F, 8000.0F);

		objs = new ArrayList<Object>();
		objs.add(up_res);
		objs.add(down_res);
		objs.add(opus);
		objs.add(alaw);
		
		// Seeding from nanoTime gives each worker its own close order.
		long seed = System.nanoTime();
		Collections.shuffle(objs, new Random(seed));
		// Closes resamplers and codecs in random order while transcoding is running
		closer = new TimerTask() {

			@Override
			public void run() {
				// Each object is closed by whichever instanceof check it matches, with a random
				// 0–19 ms pause between objects.
				for (Object i: objs) {
					if (i instanceof Resampler) {
						((Resampler)i).close();
						log.info("close resampler");
					}
					if (i instanceof Codec) {
						((Codec)i).close();
						log.info("close codec");
					}
					try {
						sleep(new Random().nextInt(20));
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		Timer playTimer = new Timer();
		// The closer fires after a random delay below 130000 ms, possibly while the loop below is
		// still running.
		playTimer.schedule(closer, new Random().nextInt(130000));

		
		try {
			int counter = 0;
			// The counter always equals i+1, so the break below fires only on a list longer than
			// 100000000 packets.
			for (int i = 0; i < packets.size(); i++) {
	            Packet packet = packets.get(i);
				counter++;

	            RtpPacket p = RtpPacket.parse(packet.data);
				byte[] payload = p.getPayload().array();
				byte[] pcm16d_8khz_payload = alaw.decode(payload);
				byte[] pcm16d_44khz_payload = up_res.resample(pcm16d_8khz_payload);

				trace("alaw_bytes pcm16_8khz pcm16_44khz "+payload.length+" "+pcm16d_8khz_payload.length+" "+pcm16d_44khz_payload.length);
				
				byte[] enc_payload =  opus.encode(pcm16d_44khz_payload);
				
				
				trace("pcm16_8khz pcm16_44khz opus_bytes: "+pcm16d_8khz_payload.length+" "+pcm16d_44khz_payload.length+" "+enc_payload.length);
				
				
				byte[] decode_payload =  opus.decode(enc_payload);
				byte[] decode_payload_pcm16_8khz =  down_res.resample(pcm16d_44khz_payload);

				byte[] alaw_payload =  alaw.encode(pcm16d_8khz_payload);

				trace("pcm16_44khz_2 pcm16_8khz_2 alaw_bytes_2: "+decode_payload.length+" "+decode_payload_pcm16_8khz.length+" "+alaw_payload.length);
				
				// A random 0–49 ms pause per packet stretches the run so the timer can fire
				// mid-stream.
				sleep(new Random().nextInt(50));
				if (counter > 100000000) {
					trace("stop processing");
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Exceptions from objects already closed by the timer end the loop in the catch above,
			// and this block still closes both codecs.
			if (alaw != null) {
				trace("Close alaw");
				alaw.close();
			}
			if (opus != null) {
				trace("Close opus");
				opus.close();
			}
		}		
    }

    /**
     * Synchronized static, so concurrent callers read captures one at a time. On an exception the
     * stack trace is printed and the packets read so far are returned, and the reader is closed
     * whenever it was opened.
     */
    public static synchronized List<Packet> findPackets(String filename, String filterStr, long startTimestampSec, long startTimestampFraction) throws IOException {
    	trace("findPackets {} {} {} {}", new Object[]{filename, filterStr, new Long(startTimestampSec), new Long(startTimestampFraction)});
    	JpcapCaptor reader = null;
    	List<Packet> rpackets = new ArrayList<Packet>();
		try {
			reader = JpcapCaptor.openFile(filename);
			if (!Strings.isNullOrEmpty(filterStr)) {
				reader.setFilter(filterStr, true);
			}
			while (true) {
                Packet packet = reader.getPacket();
                if (packet == null || packet == Packet.EOF) {
                    break;
                }
                if (packet.sec == startTimestampSec && packet.usec == startTimestampFraction) {
                	trace("Ignore stun packet "+startTimestampSec+"."+startTimestampFraction);
                	continue;
                }
                rpackets.add(packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) reader.close();
		}
    	return rpackets;
	}
    
	static void trace(String msg) {
		log.debug(Thread.currentThread().getName()+" "+msg);
	}	

	static void trace(String msg, Object[] args) {
		// Formats with String.format, then adds the thread-name prefix through trace(String).
		msg = String.format(msg, args);
		trace(msg);
	}
}
