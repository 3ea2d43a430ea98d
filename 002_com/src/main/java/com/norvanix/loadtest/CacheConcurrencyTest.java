/*
 * Tests the shared SessionManager singleton: single-threaded create, get and remove checks, then a
 * stress run where two writers and one reader use it at once. Every test works on the one instance
 * fetched in setUp, so a test's session-count assertion depends on what the tests run before it
 * left behind. Session ids are random UUIDs, or "p1"/"p2" plus a counter in the concurrent test,
 * so ids from different tests never collide.
 */
package com.norvanix.loadtest;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs testAddAndRemove, testConcurrentAccess, testDuplicateAdd, then
 * testGetThenRemove, which keeps the count assertions predictable on the shared instance.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CacheConcurrencyTest {

    /**
     * Static and shared by every test method; it is assigned once per class run, not per test.
     */
    public static SessionManager cache;

    @BeforeClass
    public static void setUp() {
        cache = SessionManager.getInstance();
    }


    @Test
    public void testAddAndRemove() {
        String id = UUID.randomUUID().toString();

        cache.createSession(id);

        Assert.assertNotNull(cache.getSession(id));

        cache.removeSession(id);

        // Expects an empty manager, which holds because this test runs first in name order and
        // removes the only session it added.
        Assert.assertEquals(0, cache.getSessionCount());
    }

    @Test
    public void testDuplicateAdd() {
        String id = UUID.randomUUID().toString();

        cache.createSession(id);
        // The second create with the same id must not add a second entry, so the count stays 1.
        cache.createSession(id);

        Assert.assertNotNull(cache.getSession(id));
        // The concurrent test that runs before this one adds and removes in pairs, so it leaves
        // the count unchanged and only this test's session is counted.
        Assert.assertEquals(1, cache.getSessionCount());
    }

    @Test
    public void testGetThenRemove() {
        String id = UUID.randomUUID().toString();

        cache.createSession(id);

        MediaSession d1 = cache.getSession(id);

        Assert.assertNotNull(d1);

        // removeSession returns the session it removed, which must equal the one getSession
        // returned.
        MediaSession d2 = cache.removeSession(id);

        Assert.assertEquals(d1, d2);

        // Once the id is gone, a second remove returns null rather than throwing.
        MediaSession d3 = cache.removeSession(id);

        Assert.assertNull(d3);

    }


    /**
     * Two threads add and remove sessions while a third one reads the session list.
     * <p>
     * An exception in any thread during concurrent access fails the test.
     * </p>
     * @throws ExecutionException
     */
    @Test
    public void testConcurrentAccess() throws InterruptedException, ExecutionException {
        // Each future records one worker's outcome; get() on it rethrows a worker exception
        // wrapped in ExecutionException, which fails the test.
        ExecutorService exec = ExecutorFactory.newExecutor("concurrent-access");
        CompletableFuture<Boolean> f1 = new CompletableFuture<>();
        CompletableFuture<Boolean> f2 = new CompletableFuture<>();
        CompletableFuture<Boolean> f3 = new CompletableFuture<>();

        final int d = 1000;

        exec.submit(() -> {
            int count = d;
            String prefix = "p1";

            try {
                while (count > 0) {
                    count--;

                    // A non-null result from createSession counts as a failure; ids are unique per
                    // thread through the prefix and counter, so a fresh add should return null.
                    MediaSession toRemove = cache.createSession(prefix + count);
                    if (toRemove != null) {
                        throw new RuntimeException("Failed to add to collection");
                    }

                    // Removes whatever session is first in the list, possibly the other thread's.
                    // If the other thread removes it first, removeSession returns null and the
                    // loop picks again. The list is not empty here, because each thread removes
                    // only after its own add.
                    do {
                        toRemove = cache.getSessions().get(0);
                    } while (cache.removeSession(toRemove.getId()) == null);
                }
                f1.complete(true);
            } catch (Exception e) {
                f1.completeExceptionally(e);
            }
        });

        exec.submit(() -> {
            int count = d;
            String prefix = "p2";

            try {
                while (count > 0) {
                    count--;
                    MediaSession toRemove = cache.createSession(prefix + count);
                    if (toRemove != null) {
                        throw new RuntimeException("Failed to add to collection");
                    }
                    do {
                        toRemove = cache.getSessions().get(0);
                    } while (cache.removeSession(toRemove.getId()) == null);
                }
                f2.complete(true);
            } catch (Exception e) {
                f2.completeExceptionally(e);
            }
        });

        // Only reads, so an exception here comes from taking the list while the two writers change
        // it.
        exec.submit(() -> {
            int count = d;

            try {
                while (count > 0) {
                    count--;
                    cache.getSessions();
                }
                f3.complete(true);
            } catch (Exception e) {
                f3.completeExceptionally(e);
            }
        });


        // Waits for the workers in order; each get() blocks until its worker finishes or fails.
        f1.get();
        f2.get();
        f3.get();
    }
}
