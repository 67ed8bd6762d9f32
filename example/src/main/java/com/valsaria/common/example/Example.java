/*
 * Each step prints its result right away, in a fixed order: port check, certificate fetch, the
 * three metadata reads, then one task on each of three named executors. The pool's description and
 * a thread dump count are printed next, and each executor is then shut down with up to 5 seconds
 * to finish. A wrong argument count ends the run with status 2 before anything else runs.
 */
package com.valsaria.common.example;

import com.valsaria.common.azure.util.AzureIdmsUtils;
import com.valsaria.common.util.NetworkUtils;
import com.valsaria.common.util.ThreadUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Calls each job of the library once and prints what came back. Arguments: a local port and an
 * https URL.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Example PORT HTTPS_URL");
            System.exit(2);
        }
        // A port that is not a number throws NumberFormatException and ends main.
        int port = Integer.parseInt(args[0]);
        System.out.println("Port " + port + " free: " + NetworkUtils.isTcpPortAvailable(port));
        // Both flags are true; a failed handshake or an expired certificate throws out of main,
        // which stops the rest of the run.
        for (String pem : NetworkUtils.getCaCerts(args[1], true, true)) {
            System.out.print("Certificate of " + args[1] + ":\n" + pem);
        }

        // When the metadata request fails, these print null rather than throwing, as
        // AzureIdmsUtilsTest shows for refused and failed requests.
        System.out.println("Metadata document: " + AzureIdmsUtils.getVmInstanceMetadata());
        System.out.println("Subscription id: " + AzureIdmsUtils.getSubscriptionId());
        System.out.println("Plan: " + AzureIdmsUtils.getVmInstancePlan());

        Runnable task = () -> System.out.println("Task ran on thread " + Thread.currentThread().getName());
        ThreadPoolExecutor pool = ThreadUtils.getNamedThreadPoolExecutor(2, "example-pool");
        ScheduledThreadPoolExecutor scheduled = ThreadUtils.getNamedScheduledThreadPoolExecutor(1, "example-scheduled");
        ThreadPoolExecutor single = ThreadUtils.getNamedSingleThreadExecutor("example-single");
        pool.execute(task);
        // The task is delayed by 100 milliseconds, so it may still be waiting when shutdown begins
        // below.
        scheduled.schedule(task, 100, TimeUnit.MILLISECONDS);
        single.execute(task);
        // Printed right after the task is submitted, so the pool and queue sizes depend on timing.
        System.out.println("Pool: " + ThreadUtils.getThreadPoolDescription(pool));
        System.out.println("Threads in a thread dump: " + ThreadUtils.getThreadInfo(1).length);
        for (ExecutorService executor : List.of(pool, scheduled, single)) {
            ThreadUtils.shutdownExecutor(executor, 5, TimeUnit.SECONDS);
        }
        System.out.println("All pools shut down");
    }
}
