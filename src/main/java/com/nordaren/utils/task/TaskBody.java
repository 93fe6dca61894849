/*
 * Work that TaskExecutor.execute runs on a pool thread; its result may be null.
 */
package com.nordaren.utils.task;

public interface TaskBody {
    TaskResult run(TaskResult.TaskParam param);
}
