/*
 * Runs Runnables through three executors. A pool starts a thread for each concurrent task, a
 * single thread takes serial work, and a timer is used only to cancel tasks that have not started
 * in time. Each task is wrapped in a TaskFuture. The wrapper catches any Throwable and hands its
 * stack-trace text to the listener. When the task completes or is cancelled, the wrapper starts
 * the task appended to it on the same executor. The TaskBody overload runs on the pool and posts
 * the resulting value to the main looper.
 */
package com.nordaren.utils.task;

import android.os.Handler;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background tasks for the SDK and the app. Exceptions thrown by a task are reported to the
 * ExceptionListener, never rethrown.
 */
public class TaskExecutor {

    /**
     * Receives the whole stack trace as text, on the thread of the task that threw.
     */
    public interface ExceptionListener {
        void onException(String ex);
    }

    public interface TaskTimeoutCallback {
        void onTimeout(TaskFuture task);
    }

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            // One counter serves all three executors, so names run TaskExecutor-1, -2 and so on
            // across them. Daemon threads do not keep the JVM from exiting.
            Thread t = new Thread(r, "TaskExecutor-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    };

    /**
     * A SynchronousQueue holds no tasks, so a submit that finds no idle thread starts a new one.
     * Threads beyond processors + 1 end after 30 s idle. With 4 processors, 5 threads stay alive,
     * and a tenth concurrent task gets a tenth thread.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors() + 1, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), THREAD_FACTORY);
    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(THREAD_FACTORY);
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(THREAD_FACTORY);
    /**
     * volatile, so a listener set on one thread is seen by the worker threads.
     */
    private static volatile ExceptionListener exceptionListener;

    public static void setExceptionListener(ExceptionListener listener) {
        exceptionListener = listener;
    }

    public static TaskFuture submit(Runnable runnable) {
        return new TaskFuture(runnable, THREAD_POOL_EXECUTOR).start();
    }

    public static TaskFuture execute(Runnable runnable) {
        return submit(runnable);
    }

    /**
     * Tasks submitted here run one at a time, in submission order.
     */
    public static TaskFuture submitSerial(Runnable runnable) {
        return new TaskFuture(runnable, SERIAL_EXECUTOR).start();
    }

    /**
     * A task that has not started within timeoutSec is cancelled and reported to the callback.
     */
    public static TaskFuture submit(Runnable runnable, final TaskTimeoutCallback callback, int timeoutSec) {
        final TaskFuture future = submit(runnable);
        TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                // The worker sets started as the task begins. cancel(false) returns false for a
                // task that is already done or cancelled, so the callback fires only when both
                // checks pass.
                if (!future.started && future.cancel(false) && callback != null) {
                    callback.onTimeout(future);
                }
            }
        }, timeoutSec, TimeUnit.SECONDS);
        return future;
    }

    public static TaskFuture submitWithTimeout(Runnable runnable, TaskTimeoutCallback callback, int timeoutSec) {
        return submit(runnable, callback, timeoutSec);
    }

    /**
     * Runs body on a worker thread, then hands its value to callback on the main thread.
     */
    public static void execute(final TaskBody body, final TaskCallback callback, final TaskResult.TaskParam param) {
        submit(new Runnable() {
            @Override
            public void run() {
                // If body throws, nothing is posted and report receives the exception. A null
                // result reaches the callback as a null value.
                final TaskResult result = body.run(param);
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result == null ? null : result.getValue());
                        }
                    });
                }
            }
        });
    }

    private static void report(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        ExceptionListener listener = exceptionListener;
        if (listener != null) {
            listener.onException(sw.toString());
        } else {
            e.printStackTrace();
        }
    }

    public static class TaskFuture {
        private final FutureTask<Object> future;
        private final Executor executor;
        /**
         * started is volatile because a worker writes it and the timer thread reads it. finished
         * and next are guarded by this TaskFuture's monitor.
         */
        private volatile boolean started;
        private boolean finished;
        private TaskFuture next;

        private TaskFuture(final Runnable runnable, Executor executor) {
            this.executor = executor;
            this.future = new FutureTask<Object>(new Runnable() {
                @Override
                public void run() {
                    started = true;
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        report(e);
                    }
                }
            }, null) {
                @Override
                protected void done() {
                    // done runs on completion and on cancellation, so a chained task starts even
                    // after its predecessor timed out. next is read under the lock that append
                    // uses, and the chained task is started outside that lock.
                    TaskFuture chained;
                    synchronized (TaskFuture.this) {
                        finished = true;
                        chained = next;
                    }
                    if (chained != null) {
                        chained.start();
                    }
                }
            };
        }

        private TaskFuture start() {
            executor.execute(future);
            return this;
        }

        /**
         * Runs runnable after this task (and anything already chained to it). Returns null once
         * this task has finished, so the caller submits it on its own.
         */
        public TaskFuture append(Runnable runnable) {
            // finished is checked and next is set under one lock, so an appended task is either
            // started by done or refused with null. It is never dropped. Example: with A→B,
            // appending C to A recurses to B, so C runs after B.
            synchronized (this) {
                if (finished) {
                    return null;
                }
                if (next == null) {
                    next = new TaskFuture(runnable, executor);
                    return next;
                }
            }
            return next.append(runnable);
        }

        public TaskFuture enqueue(Runnable runnable) {
            return append(runnable);
        }

        public boolean isDone() {
            return future.isDone();
        }

        public boolean cancel(boolean mayInterrupt) {
            return future.cancel(mayInterrupt);
        }

        public Object get() throws Exception {
            return future.get();
        }
    }
}
