/*
 * Checks that subscribers report FAILED once the ACL entry for their stream is removed shortly
 * after they start connecting. run creates 50 publishers one after another. Each constructor
 * publishes a stream and adds an ACL entry with a random key. It then races a thread that creates
 * 30 subscribers against a thread that removes the entry 3 ms later. A third thread gives the
 * subscribers 500 ms to all report FAILED, and the constructor joins it, so the next publisher
 * starts only after this verdict.
 */
package com.norvanix.media.test;

import com.norvanix.directpublish.test.WaitHelper;
import com.norvanix.agent.support.util.StreamPublisher;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.test.mock.IMockSubscriberListener;
import com.norvanix.media.test.mock.MockSubscriber;
import com.norvanix.rest.server.rest_v2.RestCDNController;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CDNACLRaceConditionTest extends Test {


    @Override
    public void run() {
        RestCDNController restCDNController = new RestCDNController();

        try {
            int publishers = 50;
            ArrayList<PublisherWithSubscribers> list = new ArrayList<>(publishers);

            // Each constructor blocks on its conditionCheck thread, so publishers are tested one
            // at a time, not together.
            while (list.size() < publishers) {
                list.add(new PublisherWithSubscribers(UUID.randomUUID().toString(), restCDNController));
            }
        } catch (Exception e) {
            log.error("Got exception", e);
        }

        try {
            sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    static class PublisherWithSubscribers {
        StreamPublisher publisher;
        Thread initiator;
        Thread terminator;
        Thread conditionCheck;

        PublisherWithSubscribers(String streamName, RestCDNController restCDNController) {
            int subscribersTotalCountTo = 30;

            String addressKey = UUID.randomUUID().toString();

            CopyOnWriteArrayList<MockSubscriber> subscribers = new CopyOnWriteArrayList<>();
            // One flag per subscriber slot, all false at first; slot i becomes true when
            // subscriber i reports FAILED.
            CopyOnWriteArrayList<AtomicBoolean> conditions = new CopyOnWriteArrayList<>();

            for (int i = 0; i < subscribersTotalCountTo; i++) {
                conditions.add(new AtomicBoolean(false));
            }

            G711Alaw audioCodec = new G711Alaw();
            VideoCodec videoCodec = new VideoCodec();

            publisher = new StreamPublisher(streamName);

            try {
                WaitHelper.waitForStreamPresent(streamName, 2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The entry ties the stream name to a single random key, and the initiator thread is
            // named with this same key.
            Map<String, Object> aclEntry = new HashMap<>(2);
            aclEntry.put("name", streamName);
            List<String> addrs = new ArrayList<>(1);
            addrs.add(addressKey);
            aclEntry.put("keys", addrs);
            restCDNController.addAclAntries(aclEntry);

            initiator = new Thread(() -> {
                try {
                    int i = 0;
                    while (subscribers.size() < subscribersTotalCountTo) {
                        // index copies i for this iteration, so each listener marks its own slot.
                        int index = i;
                        // The loop spins without pausing and ends once 30 subscribers exist.
                        if (subscribers.size() < subscribersTotalCountTo) {
                            subscribers.add(new MockSubscriber(streamName, audioCodec, videoCodec, 0, 0,
                                    new IMockSubscriberListener() {
                                        @Override
                                        public void onStreamStatus(StreamStatus streamStatus) {
                                            if (streamStatus.equals(StreamStatus.FAILED)) {
                                                conditions.get(index).set(true);
                                            }

                                            // Once every flag is set, the verdict is known early,
                                            // so conditionCheck is interrupted and the publisher
                                            // stopped. Its sleep then throws, so the PASSED
                                            // message is not logged on this path.
                                            for (AtomicBoolean the : conditions) {
                                                if (!the.get()) {
                                                    return;
                                                }
                                            }

                                            conditionCheck.interrupt();
                                            publisher.stop();
                                        }
                                    }
                            ));
                            i++;
                        }
                    }
                } catch (Exception e) {
                    log.error("Initiator stopped", e);
                }
            }, addressKey);


            terminator = new Thread(() -> {
                try {
                    // Removes the entry only 3 ms after start, while the initiator is still
                    // creating subscribers.
                    Thread.sleep(3);
                    restCDNController.removeAclAntries(aclEntry);
                } catch (Exception e) {
                    log.error("Terminator stopped", e);
                }
            });

            conditionCheck = new Thread(() -> {
                try {
                    // After 500 ms, any unset flag fails the test through a RuntimeException that
                    // the catch below logs. Otherwise the publisher is stopped and the pass is
                    // logged.
                    Thread.sleep(500);
                    for (AtomicBoolean the : conditions) {
                        if (!the.get()) {
                            log.error("Stream did not fail");
                            throw new RuntimeException("TEST FAILED");
                        }
                    }
                    publisher.stop();
                    log.info("Test PASSED");

                } catch (Exception e) {
                    log.error("Terminator stopped", e);
                }
            });

            initiator.start();
            terminator.start();
            conditionCheck.start();

            // Waiting for conditionCheck keeps the constructor from returning before the verdict;
            // an interrupt of this thread is only printed.
            try {
                conditionCheck.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }
}
