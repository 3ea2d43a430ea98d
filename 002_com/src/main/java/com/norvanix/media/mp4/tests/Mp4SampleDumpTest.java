/*
 * Prints the handler and name of each track in an MP4 read by mp4parser. For video tracks it also
 * prints one line per sample, with its index and a running time summed from the track's sample
 * durations. A missing input file is reported on stderr and the test passes.
 */
package com.norvanix.media.mp4.tests;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class Mp4SampleDumpTest {

    @Test
    public void dumpVideoSamples() throws IOException {
        String sourcePath="C:\\sample.mp4";
        if (!new File(sourcePath).exists()) {
            System.err.println("Input file "+ sourcePath+" does not exist. Ignoring.");
        } else {
            Movie m = MovieCreator.build(sourcePath);
            System.out.println("Movie "+m);
            for (Track t : m.getTracks()) {
                System.out.println("Handler "+t.getHandler()+" name "+t.getName());
                List<Sample> s = t.getSamples();


                int i = 0;
                double tsMs = 0;
                long[] sampleDurations = t.getSampleDurations();
                if ("vide".equals(t.getHandler())) {
                    for (Sample smp : s) {
                        byte[] b = new byte[(int) smp.getSize()];
                        smp.asByteBuffer().get(b);
                        // The time is printed before the sample's duration is added, so with
                        // durations of 3000 each the lines read 0.0, then about 0.0333, then
                        // 0.0667.
                        System.out.println("tsMs " + tsMs + " index " + i);
                        // durations are in 90 kHz ticks
                        tsMs += sampleDurations[i] / 90000.0;
                        i++;
                    }
                }
            }
        }
    }
}
