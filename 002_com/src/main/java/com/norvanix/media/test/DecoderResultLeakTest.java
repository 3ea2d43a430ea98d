/*
 * Runs an endless churn of stream sessions: it keeps up to 20 direct publishers alive, each with
 * two background threads that add and remove mock subscribers. Once 20 are alive, the main loop
 * repeatedly tries to stop the oldest one, which succeeds only after its video processor reports
 * it has distributed. The list of subscribers is shared between the adding and removing threads of
 * each publisher.
 */
package com.norvanix.media.test;

import com.norvanix.directpublish.test.WaitHelper;
import com.norvanix.directpublish.test.DirectPublisher;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.processing.VideoProcessor;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.test.mock.MockSubscriber;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DecoderResultLeakTest extends Test {

    /**
     * Ties one publisher to the subscribers of its stream. The initiator adds a subscriber every
     * 500 ms up to 100, and the terminator removes the oldest subscriber once RTP video has
     * streamed for it.
     */
    class PublisherWithSubscribers {
        DirectPublisher publisher;
        Thread initiator;
        Thread terminator;

        PublisherWithSubscribers(String streamName) {
            // A copy-on-write list lets the initiator add while the terminator reads index 0 and
            // removes, without extra locking.
            CopyOnWriteArrayList<MockSubscriber> subscribers = new CopyOnWriteArrayList<>();
            int MAX_SUBSCRIBERS = 100;
            G711Alaw audioCodec = new G711Alaw();
            VideoCodec videoCodec = new VideoCodec();
            publisher = new DirectPublisher(streamName);
            try {
                // If this wait is interrupted, only the stack trace is printed and construction
                // goes on.
                WaitHelper.waitForStreamPresent(streamName, 2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            initiator = new Thread(() -> {
                try {
                    long start = 300L;
                    long finish = 2000000L;
                    while (true) {
                        Thread.sleep(500);
                        if (subscribers.size() < MAX_SUBSCRIBERS) {
                            // The value passed to each subscriber cycles through 300 to 1999999
                            // and then starts again at 300.
                            if (start >= finish) {
                                start = 300;
                            }
                            subscribers.add(new MockSubscriber(streamName, audioCodec, videoCodec, start++, 0));
                        }
                    }
                } catch (Exception e) {
                    log.error("Initiator stopped", e);
                }
            });

            terminator = new Thread(() -> {
                try {
                    while (true) {
                        Thread.sleep(500);
                        // The terminator keeps retrying the same head subscriber, waiting up to 1
                        // s each time, until its video is seen streaming; only then does it move
                        // to the next one.
                        while (subscribers.size() > 0 ) {
                            MockSubscriber msb = subscribers.get(0);
                            if (WaitHelper.waitForRtpVideoStreamed(msb.getMediaSessionId(), 1000)) {
                                log.error("Terminating subscriber " +msb.getMediaSessionId());
                                msb.stopStream();
                                subscribers.remove(msb);
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Terminator stopped", e);
                }
            });
            initiator.start();
            terminator.start();
        }

        /**
         * Polls until the publisher's session exists and its video processor reports distributed.
         * A session not yet registered counts as false, so polling continues until the timeout.
         */
        boolean checkDistributed(long timeoutMs) throws InterruptedException {
            return WaitHelper.waitUntil(() -> {
                MediaSession ms = SessionManager.getInstance().getSession(publisher.getMediaSessionId());
                if (ms == null) {
                    return false;
                }
                return ((VideoProcessor) ms.getMediaClient().getVideoProcessor()).hasDistributed();
            }, timeoutMs);

        }

        /**
         * Returns false and leaves everything running when distribution is not seen within 10 s.
         * Otherwise it stops publishing, and a separate thread interrupts both worker threads 100
         * ms later, so this method returns at once.
         */
        boolean stop() throws InterruptedException {
            if (checkDistributed(10000)) {
                publisher.stopPublishing();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                            // An interrupt ends the worker loops when it hits their sleep, because
                            // the resulting exception is caught outside the while loop.
                            initiator.interrupt();
                            terminator.interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void run() {
        try {
            int MAX_PUBLISHERS = 20;
            ArrayList<PublisherWithSubscribers> pwss = new ArrayList<>(MAX_PUBLISHERS);
            while (true) {
                if (pwss.size() < MAX_PUBLISHERS) {
                    PublisherWithSubscribers pws = new PublisherWithSubscribers(UUID.randomUUID().toString());
                    pwss.add(pws);
                } else {
                    // Stops only the oldest publisher and retries it until stop succeeds, so one
                    // publisher that never distributes blocks the loop here.
                    while (pwss.size() >= MAX_PUBLISHERS) {
                        PublisherWithSubscribers pws = pwss.get(0);
                        if (pws.stop()) {
                            pwss.remove(pws);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Got exception", e);
        }
    }

}
