/*
 * Prints each track's handler and name for an MP4 if the file exists, and for video tracks prints
 * a running time and index per sample, built from the track's sample durations.
 */
package com.norvanix.media.mp4.test;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

/**
 * Dump MP4 tracks to console
 */
public class Mp4SampleDumpTest {

    @Test
    public void dumpSamples() throws IOException {
        String inputFile = "C:\\sample.mp4";
        // A missing file only logs to stderr, so the test passes without input.
        if (new File(inputFile).exists()) {
            Movie mp4 = MovieCreator.build(inputFile);
            System.out.println("Movie " + mp4);

            for (Track track : mp4.getTracks()) {
                System.out.println("Handler " + track.getHandler() + " name " + track.getName());
                List<Sample> samples = track.getSamples();
                int index = 0;
                double tsMs = 0;
                long[] sampleDurations = track.getSampleDurations();
                if ("vide".equals(track.getHandler())) {
                    for (Sample sample : samples) {
                        byte[] frame = new byte[(int) sample.getSize()];
                        ByteBuffer bb = sample.asByteBuffer();
                        bb.get(frame);
                        System.out.println("tsMs " + tsMs + " index " + index);
                        // Each step adds the sample duration divided by 90000, so a duration of
                        // 3000 advances it by about 0.0333; the printed value is the time before
                        // the current sample.
                        tsMs += sampleDurations[index] / 90000.0;
                        index++;
                    }
                }
            }
        } else {
            System.err.println("Input file " + inputFile + " does not exist. Ignoring.");
        }
    }
}
