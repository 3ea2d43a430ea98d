/*
 * Checks that SyncTimeNormalizer keeps the spacing between timestamps. In five rounds, a fresh
 * normalizer is seeded with a random audio time and fed 100 increments of 20 to 40, and its output
 * must advance by exactly each increment; video is then checked the same way.
 */
package com.norvanix.media.test;

import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.SyncTimeNormalizer;

import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncTimeNormalizerTest extends Test {
    private static final Logger log = LoggerFactory.getLogger("SyncTimeNormalizerTest");

    @Override
    public void run() {
        startTest();
    }

    public void startTest() {
        for (int i = 0; i < 5; i++) {
            SyncTimeNormalizer normalizer = new SyncTimeNormalizer(new MockMediaClient("syncTimeNormalizerTest"));
            long time = random(1000, 100000);
            normalizer.normalizeAudio(time);
            for (int j = 0; j < 100; j++) {
                int step = random(20, 40);
                time = time + step;
                // Java evaluates the left operand first, so the expected value uses the sync time
                // from before this normalizeAudio call.
                Assert.assertEquals(normalizer.getAudioSyncTime() + step, normalizer.normalizeAudio(time));
                log.info("Normalized audioSync: " + time + " -> " + normalizer.getAudioSyncTime());
            }
            time = random(1000, 100000);
            normalizer.normalizeVideo(time);
            for (int j = 0; j < 100; j++) {
                int step = random(20, 40);
                time = time + step;
                Assert.assertEquals(normalizer.getVideoSyncTime() + step, normalizer.normalizeVideo(time));
                log.info("Normalized videoSync: " + time + " -> " + normalizer.getVideoSyncTime());
            }
        }
    }

    private static int random(int min, int max) {
        // The range includes both ends: for 20 and 40 the scale is 21, giving one of 21 values
        // from 20 to 40.
        return (int) (Math.random() * (max - min + 1)) + min;
    }
}
