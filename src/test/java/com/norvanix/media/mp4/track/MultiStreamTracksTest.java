/*
 * Records two audio streams into one MP4 through Mp4FileWriter and reads the file back with
 * Mp4Container. It checks that each track carries its stream's name and media session id. Each
 * stream is a session in the shared SessionManager whose Stream holds the name. The writer learns
 * of each stream through addStream with the session id, and every writeAudio names the id it
 * belongs to. A second test writes a ChannelBuffer slice and checks that only its readable bytes
 * reach the file.
 */
package com.norvanix.media.mp4.track;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.mp4.Mp4FileWriter;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.session.SessionManager;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * A recording of several streams is read back with every track named by its tnam box, as the
 * offline mixer groups tracks by media session id.
 */
public class MultiStreamTracksTest {
    private File file;

    @After
    public void cleanUp() {
        Settings.MP4_CONTAINER_MOOV_FIRST.resetValue();
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Builds a 48000 Hz mono BaseCodec whose clone returns the same instance.
     */
    private static Codec monoCodec() {
        Codec codec = new BaseCodec() {
            @Override
            public Codec clone() {
                return this;
            }
        };
        codec.setSampleRate(48000);
        codec.setChannels(1);
        return codec;
    }

    @Test
    public void tracksOfEachStreamCarryItsSessionIdAndName() throws Exception {
        Settings.MP4_CONTAINER_MOOV_FIRST.setValue(true);
        file = File.createTempFile("multistream", ".mp4");
        Codec codec = monoCodec();

        String[] names = {"alice", "bob"};
        String[] ids = new String[names.length];
        Mp4FileWriter writer = new Mp4FileWriter(file.getPath());
        for (int s = 0; s < names.length; s++) {
            // A fresh random id per stream keeps these sessions apart from any others in the
            // shared SessionManager.
            ids[s] = UUID.randomUUID().toString();
            Stream stream = new Stream();
            stream.setName(names[s]);
            SessionManager.getInstance().createSession(ids[s]);
            SessionManager.getInstance().getSession(ids[s]).setStream(stream);
            // The session and its named Stream exist before addStream, and the names checked later
            // are these Stream names.
            writer.addStream(0, 0, ids[s]);
        }
        for (int i = 0; i < 3; i++) {
            for (int s = 0; s < names.length; s++) {
                // The payload {s, i} names its stream and its index, so any sample read back can
                // be traced. 960 samples at 48000 Hz is 20 ms, matching the step of the second
                // value.
                writer.writeAudio(new AudioDataChunk(codec, new byte[]{(byte) s, (byte) i}, i * 960L, i * 20L), ids[s]);
            }
        }
        writer.close();

        try (InputStream in = new FileInputStream(file)) {
            List<BaseTrack> tracks = new Mp4Container(in, true).getTrackList();
            assertEquals(names.length, tracks.size());
            for (BaseTrack track : tracks) {
                // Track order is not assumed; the stream index is taken from the track's name.
                int s = track.getStreamName().equals("alice") ? 0 : 1;
                assertEquals(names[s], track.getStreamName());
                assertEquals(ids[s], track.getMediaSessionId());
                // samples of the tracks are interleaved in the file and read in file order
                for (int i = 0; i < 3; i++) {
                    ByteBuffer data = track.getSamples().get(i).getByteBuffer();
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    assertArrayEquals(new byte[]{(byte) s, (byte) i}, bytes);
                }
            }
        }
    }

    @Test
    public void onlyTheReadableBytesOfAnAudioBufferAreWritten() throws Exception {
        file = File.createTempFile("slice", ".mp4");
        Codec codec = monoCodec();
        String id = UUID.randomUUID().toString();
        SessionManager.getInstance().createSession(id);
        SessionManager.getInstance().getSession(id).setStream(new Stream());
        Settings.MP4_CONTAINER_MOOV_FIRST.setValue(true);
        Mp4FileWriter writer = new Mp4FileWriter(file.getPath());
        writer.addStream(0, 0, id);
        // the buffer holds 1, 2 readable in a larger array
        writer.writeAudio(new AudioDataChunk(codec, ChannelBuffers.wrappedBuffer(new byte[]{9, 1, 2, 9}, 1, 2), 0, 0), id);
        writer.close();

        try (InputStream in = new FileInputStream(file)) {
            // A single stream and a single write give one track with one sample.
            ByteBuffer data = new Mp4Container(in, true).getTrackList().get(0).getSamples().get(0).getByteBuffer();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            assertArrayEquals(new byte[]{1, 2}, bytes);
        }
    }
}
