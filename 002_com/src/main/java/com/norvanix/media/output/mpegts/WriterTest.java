/*
 * Encodes a test picture to H.264 and writes it repeatedly as an MPEG-TS file through Writer. The
 * encoder is fed until it returns data, and that data is wrapped into an access unit. The writer
 * emits PAT and PMT once, then the same payload for every frame. flush writes the buffered packets
 * to a file, and closeWriter releases the buffer.
 */
package com.norvanix.media.output.mpegts;

import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.image.BasePictureCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WriterTest {

    @Test
    public void writeTSFile() throws TranscoderException, IOException {
        DecoderResult frame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264",
                new AVRational(1, 90000), 640, 480, true, true));
        TranscoderResult encodeD = null;
        // Early encode calls may return no data, so the frame is fed again with its timecode
        // advanced by 3000 (one thirtieth of a second at the 90000 time base) until output
        // appears.
        while (encodeD == null || encodeD.data == null || encodeD.data.length == 0) {
            frame.setTimecode(frame.getTimecode() + 3000);
            encodeD = encoder.encode(frame);
        }

        H264AccessUnit au = new H264AccessUnit(new MockMediaClient("writer-test"));
        au.fillFromNalus(encodeD.data, frame.getTimecode(), false);
        long pts = 33;
        long duration = 33;
        Source source = new Source(0, Writer.STREAM_TYPE_AVC);
        List<Source> sources = new ArrayList<>();
        sources.add(source);
        Writer tsWriter = new Writer(sources);
        tsWriter.writeTS();
        // pts and dts start at 33 and step by 33 while below 2000, giving 60 frames from 33 to
        // 1980. input multiplies each time by 1000 before writeAU. Source index 0 maps to PID
        // 0x01E1, the PCR PID set in writePMT, so only the first frame carries a PCR before flush.
        while (pts < 2000) {
            tsWriter.input(source.getIndex(), au.getPayload(true), pts, pts);
            pts += duration;
        }
        tsWriter.flush("/usr/local/NorvanixWebCallServer/bin/test.ts");
        tsWriter.closeWriter();

    }

}
