package com.valsaria.common.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadUtils {
    private static Logger logger = LoggerFactory.getLogger(ThreadUtils.class.getName());

    private static final AccessControlContext NO_INHERITED_DOMAINS =
            new AccessControlContext(
                    new ProtectionDomain[] {});
    /**
     * Creates a new thread without inheriting the caller's protection domains and sets this class's
     * class loader as its context class loader.
     */
    static Thread moduleThread(Runnable runnable, String name) {
        Thread t =
                AccessController.doPrivileged(

                        (PrivilegedAction<Thread>)
                                () -> new Thread(runnable, name),
                        NO_INHERITED_DOMAINS);
        t.setContextClassLoader(ThreadUtils.class.getClassLoader());
        return t;
    }
    /**
     * Creates a new {@code ThreadPoolExecutor} instance with 1 core thread in its pool, this is supposed to be a single thread pool.
     * If keepAlive is greater than 0, the thread is disposed after being idle for that many seconds.
     *
     * @param namePrefix The prefix for the name of all threads in the pool
     * @param keepAlive The number of seconds an idle thread is kept alive, ignored if <= 0
     * @return The new created ThreadPoolExecutor
     */
    public static ThreadPoolExecutor getNamedSingleThreadExecutor(String namePrefix, long keepAlive){
        ThreadPoolExecutor threadPoolExecutor = getNamedSingleThreadExecutor(namePrefix);
        if(keepAlive > 0) {
            threadPoolExecutor.setKeepAliveTime(keepAlive, TimeUnit.SECONDS);
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        return threadPoolExecutor;
    }

    /**
     * Creates a new {@code ThreadPoolExecutor} instance with 1 core thread in its pool, this is supposed to be a single thread pool.
     *
     * @param namePrefix The prefix for the name of all threads in the pool
     * @return The new created ThreadPoolExecutor
     */
    public static ThreadPoolExecutor getNamedSingleThreadExecutor(String namePrefix){
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        return new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        String threadName = String.format("%s-%s", namePrefix, uuid);
                        return moduleThread(r, threadName);
                    }
                });
    }

    /**
     * Creates a new {@code ThreadPoolExecutor} instance with 1 core thread in its pool, this is supposed to be a single thread pool.
     *
     * @param namePrefix The prefix for the name of all threads in the pool
     * @param lbq The queue holding the tasks before they are executed
     * @return The new created ThreadPoolExecutor
     */
    public static ThreadPoolExecutor getNamedSingleThreadExecutor(String namePrefix, LinkedBlockingQueue<? extends Runnable> lbq){
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        return new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                (BlockingQueue<Runnable>)lbq,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        String threadName = String.format("%s-%s", namePrefix, uuid);
                        return moduleThread(r, threadName);
                    }
                });
    }

    /**
     * Creates a new {@code ThreadPoolExecutor} instance with the given parameters.
     * The timeout gives a time to keep idle threads alive. If the keepAlive value is set to <= 0 the timeout is ignored.
     * For further information about the {@code ThreadPoolExecutor} please refer to the JavaDoc of that class.
     *
     * @param size The size of the ThreadPool, this is the fix size and also for the min and maximal size
     * @param namePrefix The prefix for the name of all threads in the pool
     * @param keepAlive The number of seconds an idle thread is kept alive
     * @return The new created ThreadPoolExecutor
     */
    public static ThreadPoolExecutor getNamedThreadPoolExecutor(int size, String namePrefix, long keepAlive){
        ThreadPoolExecutor threadPoolExecutor = getNamedThreadPoolExecutor(size, namePrefix);
        if(keepAlive > 0) {
            threadPoolExecutor.setKeepAliveTime(keepAlive, TimeUnit.SECONDS);
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        return threadPoolExecutor;
    }

    /**
     * Creates a new {@code ThreadPoolExecutor} instance with the given parameters.
     * For further information about the {@code ThreadPoolExecutor} please refer to the JavaDoc of that class.
     *
     * @param size The size of the ThreadPool, this is the fix size and also for the min and maximal size
     * @param namePrefix The prefix for the name of all threads in the pool
     * @return The new created ThreadPoolExecutor
     */
    public static ThreadPoolExecutor getNamedThreadPoolExecutor(int size, String namePrefix){
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        return new ThreadPoolExecutor(
                size, size, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger counter = new AtomicInteger();
                    @Override
                    public Thread newThread(Runnable r) {
                        String threadName = String.format("%s-%s-%d", namePrefix, uuid, counter.incrementAndGet());
                        return moduleThread(r, threadName);
                    }
                });
    }

    /**
     * Creates a new {@code ScheduledThreadPoolExecutor} instance with the given
     * corePoolSize.
     * If the keepAlive value is set to <= 0 the timeout is ignored. Else idle threads time out and cancelled tasks are removed from the queue.
     * For further information about the {@code ScheduledThreadPoolExecutor} please refer to the JavaDoc of that class.
     *
     * @param size The core pool size of the ThreadPool
     * @param keepAlive The number of seconds an idle thread is kept alive
     * @return The new created ScheduledThreadPoolExecutor
     */
    public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor(int size, long keepAlive){
        ScheduledThreadPoolExecutor executor = getScheduledThreadPoolExecutor(size);
        if(keepAlive > 0) {
            executor.setKeepAliveTime(keepAlive, TimeUnit.SECONDS);
            executor.setRemoveOnCancelPolicy(true);
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    /**
     * Creates a new {@code ScheduledThreadPoolExecutor} instance with the given
     * corePoolSize.
     * For further information about the {@code ScheduledThreadPoolExecutor} please refer to the JavaDoc of that class.
     *
     * @param size The core pool size of the ThreadPool
     * @return The new created ScheduledThreadPoolExecutor
     */
    public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor(int size){
        return new ScheduledThreadPoolExecutor(size);
    }

    /**
     * Creates a new {@code ScheduledThreadPoolExecutor} instance with the given
     * corePoolSize.
     * If the keepAlive value is set to <= 0 the timeout is ignored. Else idle threads time out and cancelled tasks are removed from the queue.
     * For further information about the {@code ScheduledThreadPoolExecutor} please refer to the JavaDoc of that class.
     *
     * @param size          The core pool size of the ThreadPool
     * @param namePrefix    The prefix for the name of all threads in the pool
     * @param keepAlive     The number of seconds an idle thread is kept alive
     * @return The new created ScheduledThreadPoolExecutor
     */
    public static ScheduledThreadPoolExecutor getNamedScheduledThreadPoolExecutor(int size, String namePrefix, long keepAlive){
        ScheduledThreadPoolExecutor executor = getNamedScheduledThreadPoolExecutor(size, namePrefix);
        if(keepAlive > 0) {
            executor.setKeepAliveTime(keepAlive, TimeUnit.SECONDS);
            executor.setRemoveOnCancelPolicy(true);
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    /**
     * Creates a new {@code ScheduledThreadPoolExecutor} instance with the given
     * corePoolSize and the default thread remove policy.
     * For further information about the {@code ScheduledThreadPoolExecutor} please refer to the JavaDoc of that class.
     *
     * @param size The core pool size of the ThreadPool
     * @param namePrefix The prefix for the name of all threads in the pool
     * @return The new created ScheduledThreadPoolExecutor
     */
    public static ScheduledThreadPoolExecutor getNamedScheduledThreadPoolExecutor(int size, String namePrefix){
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        return new ScheduledThreadPoolExecutor(size,
                new ThreadFactory() {
                    private final AtomicInteger counter = new AtomicInteger();
                    @Override
                    public Thread newThread(Runnable r) {
                        String threadName = String.format("%s-%s-%d", namePrefix, uuid, counter.incrementAndGet());
                        return moduleThread(r, threadName);
                    }
                });
    }

    /**
     * Creates a new {@code ScheduledThreadPoolExecutor} instance whose
     * corePoolSize is 1.
     * For further information about the {@code ScheduledThreadPoolExecutor} please refer to the JavaDoc of that class.
     *
     * @param namePrefix The prefix for the name of all threads in the pool
     * @return The new created ScheduledThreadPoolExecutor with exactly one thread in the pool
     */
    public static ScheduledThreadPoolExecutor getNamedSingleScheduledThreadPoolExecutor(String namePrefix){
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        return new ScheduledThreadPoolExecutor(1,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        String threadName = String.format("%s-%s", namePrefix, uuid);
                        return moduleThread(r, threadName);
                    }
                });
    }


    /**
     * Shuts down the specified {@link ExecutorService} and awaits for {@code timeout} time in {@code timeUnit} {@link TimeUnit} for terminating tasks.
     * If the {@link ExecutorService} doesn't shut down within the specified timeout, {@link ExecutorService#shutdownNow()} is called.
     *
     * @param executor the executor to shut down
     * @param timeout the maximum time to wait
     * @param timeUnit the unit of the timeout
     *
     * **/
    public static void shutdownExecutor(ExecutorService executor, long timeout, TimeUnit timeUnit) {
        if (executor == null) {
            logger.warn("The executor is NULL, there is nothing to shut down.");
            return;
        }
        boolean success = false;

        try {
            executor.shutdown();
            success = executor.awaitTermination(timeout, timeUnit);
        } catch (Exception e) {
            logger.error("Failed to shutdown executor", e);
        } finally {
            if (!success) {
                logger.warn("Failed to shutdown executor within specified time");
                List<Runnable> tasks = shutdownExecutorNow(executor);
                if (tasks != null && !tasks.isEmpty()) {
                    logger.error("ExecutorService shutdown with {} unexecuted tasks", tasks.size());
                }
            }
        }
    }

    /**
     * Shuts down the specified {@link ExecutorService} and returns the still pending unexecuted tasks
     *
     * @param executor the executor to shut down
     * **/
    public static List<Runnable> shutdownExecutorNow(ExecutorService executor) {
        List<Runnable> tasks = null;
        try {
            tasks = executor.shutdownNow();
        } catch (Exception e) {
            logger.error("Failed to shutdown executor", e);
        }
        return tasks;
    }


    public static String getThreadPoolDescription(ThreadPoolExecutor executor) {
        return "poolSize = " + executor.getPoolSize() + ", " +
                "corePoolSize = " + executor.getCorePoolSize() + ", " +
                "queueSize = " + executor.getQueue().size() + ", " +
                "queueRemainingCapacity = " + executor.getQueue().remainingCapacity() + ", " +
                "maximumPoolSize = " + executor.getMaximumPoolSize();
    }

    public static ThreadInfo[] getThreadInfo(int maxDepth) {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        return bean.getThreadInfo(bean.getAllThreadIds(), maxDepth);
    }
}
