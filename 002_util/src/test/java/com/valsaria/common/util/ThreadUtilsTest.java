/*
 * Tests the executor factories of ThreadUtils: thread names, core thread timeout, the queue passed
 * in, shutdown with a fallback, and the thread dump. threadName runs one task to learn the name of
 * the thread it ran on, then shuts the executor down so that no threads outlive the test.
 */
package com.valsaria.common.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ThreadUtilsTest {

    /**
     * The 5 second limit turns a stuck executor into a failure instead of a hang, and shutdownNow
     * runs even when get throws.
     */
    private static String threadName(ExecutorService executor) throws Exception {
        try {
            return executor.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS);
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    void threadsAreNamedAfterThePrefix() throws Exception {
        // A single-thread executor names its thread as the prefix, a dash and 8 lowercase hex
        // digits; a pool adds a dash and the thread's count, so its first thread ends in -1.
        String single = "worker-[0-9a-f]{8}";
        String pooled = "worker-[0-9a-f]{8}-1";
        assertTrue(threadName(ThreadUtils.getNamedSingleThreadExecutor("worker")).matches(single));
        assertTrue(threadName(ThreadUtils.getNamedSingleThreadExecutor("worker", new LinkedBlockingQueue<>())).matches(single));
        assertTrue(threadName(ThreadUtils.getNamedSingleScheduledThreadPoolExecutor("worker")).matches(single));
        assertTrue(threadName(ThreadUtils.getNamedThreadPoolExecutor(2, "worker")).matches(pooled));
        assertTrue(threadName(ThreadUtils.getNamedScheduledThreadPoolExecutor(2, "worker")).matches(pooled));
        // With no name given, the thread comes from the default factory of java.util.concurrent,
        // whose names begin with pool-.
        assertTrue(threadName(ThreadUtils.getScheduledThreadPoolExecutor(1)).startsWith("pool-"));
    }

    @Test
    void coreThreadsTimeOutOnlyWithPositiveKeepAlive() {
        // Each factory is given a keep-alive of 7 seconds, which must enable core thread timeout
        // and be kept as the keep-alive time.
        ThreadPoolExecutor[] timingOut = {
            ThreadUtils.getNamedSingleThreadExecutor("a", 7),
            ThreadUtils.getNamedThreadPoolExecutor(2, "b", 7),
            ThreadUtils.getScheduledThreadPoolExecutor(2, 7),
            ThreadUtils.getNamedScheduledThreadPoolExecutor(2, "c", 7)
        };
        for (ThreadPoolExecutor executor : timingOut) {
            assertTrue(executor.allowsCoreThreadTimeOut());
            assertEquals(7, executor.getKeepAliveTime(TimeUnit.SECONDS));
        }
        // A keep-alive of 0 or -1 must leave core thread timeout off, since ThreadPoolExecutor
        // rejects core timeout when the keep-alive is not positive.
        ThreadPoolExecutor[] kept = {
            ThreadUtils.getNamedSingleThreadExecutor("a", 0),
            ThreadUtils.getNamedThreadPoolExecutor(2, "b", 0),
            ThreadUtils.getScheduledThreadPoolExecutor(2, -1),
            ThreadUtils.getNamedScheduledThreadPoolExecutor(2, "c", 0)
        };
        for (ThreadPoolExecutor executor : kept) {
            assertFalse(executor.allowsCoreThreadTimeOut());
        }
        // A pool of 2 allows at most 2 threads, and the single-thread executor at most 1.
        assertEquals(2, timingOut[1].getMaximumPoolSize());
        assertEquals(1, timingOut[0].getMaximumPoolSize());
    }

    @Test
    void givenQueueIsUsed() {
        // A capacity of 3 shows up as the remaining capacity in the description.
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(3);
        ThreadPoolExecutor executor = ThreadUtils.getNamedSingleThreadExecutor("q", queue);
        assertSame(queue, executor.getQueue());
        // No task has run yet, so no thread exists, and poolSize and queueSize are both 0.
        assertEquals("poolSize = 0, corePoolSize = 1, queueSize = 0, queueRemainingCapacity = 3, maximumPoolSize = 1",
                ThreadUtils.getThreadPoolDescription(executor));
    }

    @Test
    void shutdownFallsBackToShutdownNow() throws Exception {
        // The only thread sleeps for 60 seconds while a second task waits in the queue. The 100
        // millisecond wait in shutdownExecutor therefore runs out, and the sleeper is interrupted
        // only through the fallback to shutdownNow, which the interrupted latch shows.
        ThreadPoolExecutor executor = ThreadUtils.getNamedThreadPoolExecutor(1, "slow");
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        executor.execute(() -> {
            started.countDown();
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        });
        executor.execute(() -> { });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        ThreadUtils.shutdownExecutor(executor, 100, TimeUnit.MILLISECONDS);
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // A null executor is accepted and nothing is thrown.
        assertDoesNotThrow(() -> ThreadUtils.shutdownExecutor(null, 1, TimeUnit.SECONDS));
    }

    @Test
    void threadDumpHoldsTheCallingThread() {
        // The argument 5 must limit each stack trace to at most 5 frames. Entries are checked for
        // null before use, and the calling thread must appear in the dump.
        ThreadInfo[] dump = ThreadUtils.getThreadInfo(5);
        long self = Thread.currentThread().getId();
        assertTrue(Arrays.stream(dump).anyMatch(info -> info != null && info.getThreadId() == self
                && info.getStackTrace().length <= 5));
    }
}
