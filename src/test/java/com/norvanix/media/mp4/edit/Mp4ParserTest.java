/*
 * Writes a small audio MP4 by hand from box objects: ftyp, then moov, then an mdat holding four
 * payloads back to back. It reads the file back with Mp4Parser from a buffered stream. The sample
 * table places the payloads: stsz gives each size, stsc groups two samples per chunk, stco gives
 * each chunk's file offset and stts gives the time step. Because moov is written ahead of mdat,
 * the chunk offsets are computed from box sizes before anything is written.
 */
package com.norvanix.media.mp4.edit;

import com.norvanix.media.mp4.box.DataInformationBox;
import com.norvanix.media.mp4.box.DataReferenceBox;
import com.norvanix.media.mp4.box.FileTypeBox;
import com.norvanix.media.mp4.box.HandlerBox;
import com.norvanix.media.mp4.box.MediaBox;
import com.norvanix.media.mp4.box.MediaHeaderAtom;
import com.norvanix.media.mp4.box.MinfBox;
import com.norvanix.media.mp4.box.MoovBox;
import com.norvanix.media.mp4.box.MovieHeaderAtom;
import com.norvanix.media.mp4.box.Mp4aBox;
import com.norvanix.media.mp4.box.SampleDescriptionAtom;
import com.norvanix.media.mp4.box.SampleSizeBox;
import com.norvanix.media.mp4.box.SampleTableBox;
import com.norvanix.media.mp4.box.SampleToChunkAtom;
import com.norvanix.media.mp4.box.SmhdBox;
import com.norvanix.media.mp4.box.StcoBox;
import com.norvanix.media.mp4.box.TimeToSampleBox;
import com.norvanix.media.mp4.box.TkhdBox;
import com.norvanix.media.mp4.box.TrakBox;
import com.norvanix.media.mp4.box.UrlBox;
import com.norvanix.media.mp4.edit.model.Mp4Movie;
import com.norvanix.media.mp4.edit.model.Mp4Sample;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A file laid out as FTYP-MOOV-MDAT with the MP4 boxes is read back by the parser: samples are
 * found through chunk offsets, sample sizes and sample-to-chunk entries, and timed by the deltas.
 */
public class Mp4ParserTest {
    /**
     * Payloads are 3, 4, 2 and 1 bytes long; unequal sizes make a wrong offset or size show up as
     * shifted bytes.
     */
    private static final byte[][] FRAMES = {{1, 2, 3}, {4, 5, 6, 7}, {8, 9}, {10}};
    private File file;

    /**
     * Runs after each test, deleting the temporary file whether the test passed or failed.
     */
    @After
    public void cleanUp() {
        if (file != null) {
            file.delete();
        }
    }

    @Test
    public void readsSamplesOfTwoPerChunk() throws IOException {
        file = File.createTempFile("mp4parser", ".mp4");
        writeAudioFile(file);

        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            Mp4Parser parser = new Mp4Parser();
            parser.parse(in);
            Mp4Movie movie = parser.getMovie();
            assertTrue(movie.hasAudio());
            // The duration comes from the movie header: 2000 at timescale 1000 is 2.0 seconds.
            assertEquals(2.0, movie.getDuration(), 0.0001);
            List<Mp4Sample> samples = movie.getSamples();
            assertEquals(FRAMES.length, samples.size());
            // the later samples are read first: the stream keeps the ones it passes
            assertArrayEquals(FRAMES[3], samples.get(3).getBytes());
            for (int i = 0; i < FRAMES.length; i++) {
                assertArrayEquals(FRAMES[i], samples.get(i).getBytes());
                // One stts entry with delta 1000 at timescale 1000 puts sample i at i seconds,
                // which is i*1000 ms.
                assertEquals(i * 1000, samples.get(i).getTimestampMs());
            }
        }
    }

    /**
     * One audio track at timescale 1000, one second a sample, two samples in each chunk
     */
    private static void writeAudioFile(File file) throws IOException {
        MoovBox moov = new MoovBox();
        MovieHeaderAtom mvhd = new MovieHeaderAtom();
        mvhd.setTimescale(1000);
        mvhd.setDuration(2000);
        moov.setMvhd(mvhd);

        MediaHeaderAtom mdhd = new MediaHeaderAtom();
        mdhd.setTimescale(1000);
        HandlerBox handler = new HandlerBox();
        handler.setComponentSubtype("soun");
        handler.setComponentName("SoundHandler");
        DataReferenceBox dref = new DataReferenceBox();
        dref.setDataEntry(new UrlBox());
        DataInformationBox dinf = new DataInformationBox();
        dinf.setDataReference(dref);

        SampleDescriptionAtom stsd = new SampleDescriptionAtom();
        Mp4aBox mp4a = new Mp4aBox();
        mp4a.setSampleRate(44100);
        mp4a.setChannelCount((short) 1);
        stsd.setMp4a(mp4a);
        TimeToSampleBox stts = new TimeToSampleBox();
        // Count 4 with delta 1000 means every sample lasts 1000 ticks.
        stts.getEntryList().add(new TimeToSampleBox.SttsEntry(FRAMES.length, 1000));
        SampleToChunkAtom stsc = new SampleToChunkAtom();
        // The stsc fields are first chunk, samples per chunk and sample description index. From
        // chunk 1 on there are two samples each, so four samples fill two chunks, matching the two
        // stco entries.
        stsc.getEntryList().add(new SampleToChunkAtom.SampleToChunkEntry(1, 2, 1));
        SampleSizeBox stsz = new SampleSizeBox();
        StcoBox stco = new StcoBox();
        for (byte[] frame : FRAMES) {
            // stsz holds one size per sample, in sample order.
            stsz.getSizeList().add((long) frame.length);
        }
        // Adds one entry per chunk, zero at first so that moov.getSize() counts both; the real
        // offsets are set inside the write block.
        stco.getOffsetList().add(0L);
        stco.getOffsetList().add(0L);
        SampleTableBox stbl = new SampleTableBox();
        stbl.setSampleDescription(stsd);
        stbl.setTimeToSample(stts);
        stbl.setSampleToChunk(stsc);
        stbl.setSampleSize(stsz);
        stbl.setChunkOffset(stco);

        MinfBox minf = new MinfBox();
        minf.setSmhd(new SmhdBox());
        minf.setDinf(dinf);
        minf.setStbl(stbl);
        MediaBox mdia = new MediaBox();
        mdia.setMediaHeader(mdhd);
        mdia.setHandler(handler);
        mdia.setMediaInformation(minf);
        TrakBox trak = new TrakBox();
        trak.setTkhd(new TkhdBox());
        trak.setMdia(mdia);
        moov.getTraks().add(trak);

        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            FileTypeBox ftyp = new FileTypeBox();
            // The first chunk begins after ftyp, moov and the 8-byte mdat header (size and type).
            // moov's size is read before its offsets change, so this relies on the offset values
            // not altering that size.
            long data = ftyp.getSize() + moov.getSize() + 8;
            stco.getOffsetList().set(0, data);
            // The second chunk follows the first two payloads, 3 + 4 = 7 bytes later.
            stco.getOffsetList().set(1, data + FRAMES[0].length + FRAMES[1].length);
            // ftyp and moov are written in this order with no gap between them, the layout the
            // offsets were computed for.
            ftyp.write(out);
            moov.write(out);
            // mdat's size field counts its own 8-byte header: 8 + 3 + 4 + 2 + 1 = 18.
            int size = 8;
            for (byte[] frame : FRAMES) {
                size += frame.length;
            }
            out.writeInt(size);
            out.write("mdat".getBytes());
            for (byte[] frame : FRAMES) {
                out.write(frame);
            }
        }
    }
}
