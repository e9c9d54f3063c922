/*
 * Holds two shared, fixed-size thread pools of 100 threads each, with a bounded queue of 10000
 * tasks; once a pool and its queue are full, CallerRunsPolicy runs the task on the submitting
 * thread instead.
 */
package com.evriro.grabit.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorUtil {
    
    public final static int coreThreads = 100;
    
    public final static ThreadPoolExecutor POOL = new ThreadPoolExecutor(coreThreads,
            coreThreads,
            20,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(10000),
            r -> {
                // Names are the prefix plus the runnable's class name, so threads running the same
                // kind of task share a name.
                Thread thread = new Thread(r);
                thread.setName("connectionRunner-" + r.getClass().getName());
                return thread;
            },
            new ThreadPoolExecutor.CallerRunsPolicy());
    
    public final static ThreadPoolExecutor CONNECTION_POOL = new ThreadPoolExecutor(coreThreads,
            coreThreads,
            20,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(10000),
            r -> {
                Thread thread = new Thread(r);
                thread.setName("detectRunner-" + r.getClass().getName());
                return thread;
            },
            new ThreadPoolExecutor.CallerRunsPolicy());
}
