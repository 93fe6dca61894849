package com.nordaren.utils.task;

/**
 * Called on the main thread with the value of the finished TaskBody.
 */
public interface TaskCallback {
    void onResult(TaskResult.TaskValue value);
}
