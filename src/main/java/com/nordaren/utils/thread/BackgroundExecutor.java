/*
 * Hands Runnables to TaskExecutor's shared pool and drops the returned TaskFuture.
 */
package com.nordaren.utils.thread;

import com.nordaren.utils.task.TaskExecutor;

public class BackgroundExecutor {
    public static void execute(Runnable runnable) {
        TaskExecutor.execute(runnable);
    }
}
