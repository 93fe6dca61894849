/*
 * Carries only a success flag, and success and failure are the only ways to build one.
 * TaskExecutor passes the inner TaskValue to the callback, or null when the result is null.
 */
package com.nordaren.utils.task;

public class TaskResult {

    public static class TaskParam {
    }

    public static class TaskValue {
        public final boolean success;

        public TaskValue(boolean success) {
            this.success = success;
        }
    }

    private final TaskValue value;

    private TaskResult(TaskValue value) {
        this.value = value;
    }

    public static TaskResult success() {
        return new TaskResult(new TaskValue(true));
    }

    public static TaskResult failure() {
        return new TaskResult(new TaskValue(false));
    }

    public TaskValue getValue() {
        return value;
    }
}
