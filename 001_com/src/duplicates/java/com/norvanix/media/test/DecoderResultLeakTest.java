/*
 * Keeps 20 publishers alive in an endless churn, each with threads that keep adding and removing
 * mock subscribers. run refills the list, then keeps asking the oldest publisher to stop. stop
 * succeeds only after that publisher's video processor reports hasDistributed; the publisher is
 * then removed and a new one takes its place. Inside each publisher, the initiator and terminator
 * threads share one CopyOnWriteArrayList of subscribers.
 */
package com.norvanix.media.test;

import com.norvanix.loadtest.client.helpers.ConditionWaiter;
import com.norvanix.loadtest.client.helpers.StreamPublisher;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.processing.VideoProcessor;
import com.norvanix.media.codec.base.VideoCodec;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.test.mock.MockSubscriber;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DecoderResultLeakTest extends Test {

    @Override
    public void run() {
        try {
            int publishers = 20;
            ArrayList<PublisherWithSubscribers> list = new ArrayList<>(publishers);

            for (; ; ) {
                while (list.size() < publishers) {
                    list.add(new PublisherWithSubscribers(UUID.randomUUID().toString()));
                }

                // Only index 0 is tried. If it does not stop within its 10 s wait, the same
                // publisher is tried again, so this loop blocks until it succeeds.
                while (list.size() >= publishers) {
                    PublisherWithSubscribers pws = list.get(0);
                    if (pws.stop()) {
                        list.remove(pws);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Got exception", e);
        }
    }

    class PublisherWithSubscribers {
        StreamPublisher publisher;
        Thread initiator;
        Thread terminator;

        /**
         * Starts the publisher and waits up to 2000 ms for its stream, where an interrupt is only
         * printed. It then starts the two threads, which run until stop interrupts them.
         */
        PublisherWithSubscribers(String streamName) {
            CopyOnWriteArrayList<MockSubscriber> subscribers = new CopyOnWriteArrayList<>();
            int maxSubscribers = 100;
            G711Alaw audioCodec = new G711Alaw();
            VideoCodec videoCodec = new VideoCodec();
            publisher = new StreamPublisher(streamName);

            try {
                ConditionWaiter.waitForStream(streamName, 2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            initiator = new Thread(() -> {
                try {
                    long timeToSubscribe = 300;

                    // Adds one subscriber every 500 ms while fewer than 100 exist.
                    for (; ; ) {
                        Thread.sleep(500);

                        if (subscribers.size() < maxSubscribers) {

                            // timeToSubscribe rises by 1 per subscriber from 300 and goes back to
                            // 300 once it reaches 2000000.
                            if (timeToSubscribe >= 2000000) {
                                timeToSubscribe = 300;
                            }

                            MockSubscriber mockSubscriber =
                                    new MockSubscriber(streamName, audioCodec, videoCodec, timeToSubscribe, 0);

                            timeToSubscribe += 1;
                            subscribers.add(mockSubscriber);
                        }
                    }
                } catch (Exception e) {
                    log.error("Initiator stopped", e);
                }
            });

            terminator = new Thread(() -> {
                try {
                    for (; ; ) {
                        Thread.sleep(500);

                        // Drains the list from the front. A subscriber whose session is not seen
                        // within 1000 ms is checked again rather than skipped, and the inner loop
                        // ends only when the list is empty.
                        for (; ; ) {
                            //noinspection ConstantConditions
                            if (subscribers.size() > 0) {
                                MockSubscriber s = subscribers.get(0);

                                boolean subscribed = ConditionWaiter.waitForSession(s.getMediaSessionId(), 1000);

                                if (subscribed) {
                                    log.error("Terminating subscriber " + s.getMediaSessionId());
                                    s.stopStream();
                                    subscribers.remove(s);
                                }
                            } else {
                                break;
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
         * Polls through ConditionWaiter for up to timeoutMs until the publisher's session exists
         * and its video processor reports hasDistributed. A missing session counts as not yet
         * distributed.
         */
        boolean checkDistributed(long timeoutMs) throws InterruptedException {
            return ConditionWaiter.waitFor(() -> {
                MediaSession mediaSession = MediaSessionRegistry.getInstance().getSession(publisher.getMediaSessionId());
                if (mediaSession == null) {
                    return false;
                }
                return ((VideoProcessor) mediaSession.getMediaClient().getVideoProcessor())
                        .hasDistributed();
            }, timeoutMs);
        }

        boolean stop() throws InterruptedException {
            if (checkDistributed(10000)) {
                publisher.stop();
                // Interrupts both subscriber threads 100 ms after the publisher stops. This runs
                // on a separate thread so stop returns at once, and the interrupt ends their loops
                // through the exception thrown by sleep.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                            initiator.interrupt();
                            terminator.interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                return true;
            }

            return false;
        }
    }
}
