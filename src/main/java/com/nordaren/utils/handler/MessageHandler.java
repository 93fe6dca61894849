package com.nordaren.utils.handler;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * A WeakHandler on its own worker thread. Messages go to the MessageCallback, if any. Quit the
 * looper to end the thread.
 */
public class MessageHandler<T> extends WeakHandler<T> {

    /**
     * Callers implement it under one of three names; the others lead to it.
     */
    public interface MessageCallback<T> {
        default boolean onMessage(T t, Message msg) {
            return handleMessage(t, msg);
        }

        default boolean handleMessage(T t, Message msg) {
            return handleTask(t, msg);
        }

        default boolean handleTask(T t, Message msg) {
            return false;
        }
    }

    private final MessageCallback<T> callback;

    private MessageHandler(T t, Looper looper, MessageCallback<T> callback) {
        super(t, looper);
        this.callback = callback;
    }

    public static <T> MessageHandler<T> create(T t) {
        return create(t, null);
    }

    public static <T> MessageHandler<T> create(T t, MessageCallback<T> callback) {
        HandlerThread thread = new HandlerThread("MessageHandler-" + t.getClass().getSimpleName());
        thread.start();
        return new MessageHandler<>(t, thread.getLooper(), callback);
    }

    public static <T> MessageHandler<T> createWorkerHandler(T t) {
        return create(t, null);
    }

    public static <T> MessageHandler<T> createWorkerHandler(T t, MessageCallback<T> callback) {
        return create(t, callback);
    }

    @Override
    public void onMessage(T t, Message msg) {
        if (callback != null) {
            callback.onMessage(t, msg);
        }
    }
}
