/*
 * Checks that a SlidingWindowAverage fed one constant value reports that value while the samples
 * are recent, and reports zero once they have aged out.
 */
package com.norvanix.jitter.test;

import com.norvanix.media.stats.SlidingWindowAverage;

import org.junit.Assert;
import org.junit.Test;

public class BufferTest {

    @Test
    public void testPutAndGet() {
        SlidingWindowAverage average = new SlidingWindowAverage(60);

        long sample = 500;
        for (int i = 1000; i < 61000 + 1 ; i++) {
           average.addSample(sample, i);
        }

        Assert.assertEquals(sample, average.averageAt(61000));

        Assert.assertEquals(0, average.averageAt(121000));
    }


}
