/*
 * Replays RTP packets from a capture file through a G.711 A-law to Vorbis transcode and writes the
 * result to a WebM file beside the capture. Each packet's payload is decoded to 16-bit PCM at 8
 * kHz, resampled to 48 kHz and encoded by the stereo Vorbis encoder. When the encoder returns
 * bytes, they are passed to the FFmpeg writer with a timestamp rescaled to the 48 kHz clock. The
 * encoder's extradata goes into the writer's audio config before the writer is initialised. The
 * run stops at the end of the capture or after 751 packets, and the finally block closes both
 * writers and both codecs.
 */
package com.norvanix.media.codec.test.transcoding;

import com.norvanix.net.rtp.RtpPacket;
import com.norvanix.media.codec.AudioCodec;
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
import com.norvanix.media.utils.TimeBase;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.ServerConfig;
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
        // Server config and settings are initialised first, before any codec or writer is created.
        ServerConfig.getInstance();
        SettingsLoader.init();

        Logger log = LoggerFactory.getLogger(G711ToWebmVorbisTest.class);

        String file = Utils.getFullPath("tools/data/g711.pcap");

        AudioCodec alaw = new G711Alaw();
        alaw.init();

        Vorbis vorbis = new Vorbis(new AudioSettings(48000, 2, 0));
        vorbis.init();

        FFOutputWriter ffwriter = null;
        JpcapWriter dumpWriter = null;
        try {
            byte[] extradata = vorbis.getEncoderExtradata();
            log.debug(Thread.currentThread().getName() + " Vorbis encoder extradata: " + HexUtils.toHexString(extradata));
            // Upsamples by a factor of six so the PCM matches the 48000 Hz rate given to the
            // Vorbis encoder.
            Resampler resampler8to48 = ResamplerFactory.create(8000.0F, 48000.0F);

            int counter = 0;
            log.debug(Thread.currentThread().getName() + " findPackets {} {} {} {}", file);

            // A time base of 1/48000 with two channels matches the AudioSettings passed to the
            // Vorbis encoder.
            AudioConfig config1 = new AudioConfig("vorbis", new AVRational(1, 48000), 2);
            config1.setExtradata(extradata);
            // The output path is the capture path with ".webm" appended, and timestamps are in
            // milliseconds.
            ffwriter = new FFOutputWriter(file + ".webm", null, config1, null, TimeBase.MILLISECONDS);
            ffwriter.init();

            final JpcapCaptor reader = JpcapCaptor.openFile(file);
            dumpWriter = JpcapWriter.openDumpFile(reader, file + ".wcs");

            while (true) {
                final Packet originalPacket = reader.getPacket();
                // End of capture leaves the test without logging the stop message
                if (originalPacket == null || originalPacket == Packet.EOF)
                    return;

                RtpPacket packet = RtpPacket.parse(originalPacket.data);

                counter++;

                byte[] alaw_bytes = packet.getPayload().array();
                byte[] pcm16_8khz = alaw.decode(alaw_bytes);
                byte[] pcm16_48khz = resampler8to48.resample(pcm16_8khz);

                log.debug(Thread.currentThread().getName() + " alaw_bytes pcm16_8khz pcm16_48khz " + alaw_bytes.length + " " + pcm16_8khz.length + " " + pcm16_48khz.length);
                byte[] vorbis_bytes = vorbis.encode(pcm16_48khz);

                // A packet for which the encoder returns null or no bytes produces no write.
                if (vorbis_bytes != null && vorbis_bytes.length > 0) {
                    log.debug(Thread.currentThread().getName() + " pcm16_8khz pcm16_48khz vorbis_bytes: " + pcm16_8khz.length + " " + pcm16_48khz.length + " " + vorbis_bytes.length);
                    // 8 kHz RTP timestamp scaled to the 48 kHz clock
                    long pts = packet.getTimestamp() * 6L;
                    // Example: RTP timestamp 160 gives pts 960, which is 20 ms at 48000 ticks per
                    // second.
                    long time = TimeUtils.toMillis(pts, 48000L);
                    // The chunk carries the original 8 kHz RTP timestamp alongside the millisecond
                    // time.
                    AudioDataChunk vorbisChunk = new AudioDataChunk(vorbis, vorbis_bytes, packet.getTimestamp(), time);

                    ffwriter.writeAudio(new AudioWriterTask(null, vorbisChunk));
                }

                // Pauses for a random 0 to 49 ms between packets.
                Thread.sleep(new Random().nextInt(50));

                // The counter is incremented before this check, so the loop ends after the 751st
                // packet.
                if (counter > 750)
                    break;

            }

            log.debug(Thread.currentThread().getName() + " stop processing");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown unchecked so JUnit marks the test failed; the finally block
            // still releases resources first.
            throw new RuntimeException(e);
        } finally {
            // Null checks cover failures that happen before a writer was created.
            if (ffwriter != null)
                ffwriter.close();
            if (dumpWriter != null)
                dumpWriter.close();
            log.debug(Thread.currentThread().getName() + " Close alaw");
            alaw.close();
            log.debug(Thread.currentThread().getName() + " Close vorbis");
            vorbis.close();
        }
    }
}
