/*
 * Round-trips audio through Mp4FileWriter and the reader behind ContainerFactory. It also checks
 * the writer's failure path when the moov does not fit its reserved space. Both tests change
 * global Settings values, so the @After method restores them and removes the file.
 */
package com.norvanix.media.mp4.track;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.mp4.container.ContainerFactory;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.container.Mp4Container;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.mp4.writer.Mp4FileWriter;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

/**
 * A recording written by the MP4 writer is read back by the new MP4 reader.
 */
public class Mp4ContainerTest {
    private File file;

    @After
    public void cleanUp() {
        // Settings are global, so each value a test may change is reset after every test, whatever
        // that test set.
        Settings.MP4_CONTAINER_MOOV_FIRST.resetValue();
        Settings.MP4_CONTAINER_MOOV_FIRST_RESERVE_SPACE.resetValue();
        Settings.MP4_CONTAINER_MOOV_RESERVED_SPACE_SIZE.resetValue();
        if (file != null) {
            file.delete();
        }
    }

    @Test
    public void readsBackRecordedAudio() throws Exception {
        // the reader needs MOOV in front of MDAT
        Settings.MP4_CONTAINER_MOOV_FIRST.setValue(true);
        file = File.createTempFile("mp4container", ".mp4");
        Codec codec = monoCodec();

        byte[][] frames = {{1, 2, 3}, {4, 5, 6, 7}, {8, 9}};
        // The writer is given the same 44100 Hz rate as the codec, and the track timescale read
        // back matches it.
        Mp4FileWriter writer = new Mp4FileWriter(44100, -1, file.getPath());
        for (int i = 0; i < frames.length; i++) {
            // Timestamps step by 1024 samples; at 44100 Hz that is about 23.2 ms, the step of the
            // second value.
            writer.writeAudio(new AudioDataChunk(codec, frames[i], i * 1024L, i * 23L));
        }
        writer.close();

        try (InputStream in = new FileInputStream(file)) {
            Mp4Container container = ContainerFactory.open(in);
            assertEquals(1, container.getTracks().size());
            Mp4Track track = container.getTracks().get(0);
            assertEquals(MediaType.AUDIO, track.getType());
            // At 44100 ticks a second, the durations read back are in samples.
            assertEquals(44100, track.getTimescale2());
            assertEquals(frames.length, track.getSamples().size());
            for (int i = 0; i < frames.length; i++) {
                ByteBuffer data = track.getSamples().get(i).getByteBuffer();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                assertArrayEquals(frames[i], bytes);
            }
            // each sample lasts until the next, 1024 ticks; the last one reuses the previous gap
            assertArrayEquals(new long[]{1024, 1024, 1024}, track.getSampleDurations());
        }
    }

    /** A moov larger than the reserved space is refused before it overwrites the samples after it. */
    @Test
    public void moovLargerThanTheReservedSpaceLeavesNoFile() throws Exception {
        Settings.MP4_CONTAINER_MOOV_FIRST.setValue(true);
        Settings.MP4_CONTAINER_MOOV_FIRST_RESERVE_SPACE.setValue(true);
        // A reserved space of 1 byte is smaller than any box header, so the moov cannot fit and
        // close must fail.
        Settings.MP4_CONTAINER_MOOV_RESERVED_SPACE_SIZE.setValue(1);
        file = File.createTempFile("mp4reserved", ".mp4");
        // The temporary file is removed at once, so the later exists() check sees only what the
        // writer leaves behind.
        file.delete();
        Codec codec = monoCodec();
        Mp4FileWriter writer = new Mp4FileWriter(44100, -1, file.getPath());
        for (int i = 0; i < 100; i++) {
            // A hundred 200-byte samples, 1024 samples apart, give the moov a sample table to
            // describe.
            writer.writeAudio(new AudioDataChunk(codec, new byte[200], i * 1024L, i * 23L));
        }
        // The failure surfaces from close as an IOException.
        assertThrows(IOException.class, writer::close);
        assertFalse("a corrupt file was left", file.exists());
    }

    /**
     * Builds a 44100 Hz mono BaseCodec whose clone returns the same instance rather than a copy.
     */
    private static Codec monoCodec() {
        Codec codec = new BaseCodec() {
            @Override
            public Codec clone() {
                return this;
            }
        };
        codec.setSampleRate(44100);
        codec.setChannels(1);
        return codec;
    }
}
