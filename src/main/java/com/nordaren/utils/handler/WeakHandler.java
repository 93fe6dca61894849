/*
 * Handler that holds its target only weakly and skips a message once the target is collected, or
 * once an Activatable target reports itself inactive. dispatchMessage checks first, then the base
 * dispatch reaches handleMessage. handleMessage checks again and passes the live target to
 * onMessage and on to onReceive. onDispatchMessage runs after each dispatched message, and
 * exceptions from either path are caught and dropped.
 */
package com.nordaren.utils.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 持有目标的弱引用,目标被回收或不再活动时不再处理Message
 *
 * @param <T> 目标对象
 */
public class WeakHandler<T> extends Handler {
    protected WeakReference<T> ref;

    public WeakHandler(T t) {
        ref = new WeakReference<>(t);
    }

    public WeakHandler(T t, Looper looper) {
        super(looper);
        ref = new WeakReference<>(t);
    }

    protected WeakHandler(T t, Looper looper, Callback callback) {
        super(looper, callback);
        ref = new WeakReference<>(t);
    }

    /**
     * False for a null reference, a cleared reference or an inactive Activatable target; true
     * otherwise.
     */
    protected static <T> boolean isAlive(WeakReference<T> ref) {
        if (ref == null)
            return false;
        if (ref.get() == null)
            return false;
        T target = ref.get();
        if (target instanceof Activatable)
            if (!((Activatable) target).isActive())
                return false;
        return ref != null;
    }

    public T getTarget() {
        return ref.get();
    }

    public void onMessage(T t, Message msg) {
        onReceive(t, msg);
    }

    /** The same hook under the name some subclasses override. */
    public void onReceive(T t, Message msg) {
    }

    public void onDispatchMessage(T t, Message msg) {
    }

    @Override
    public final void dispatchMessage(Message msg) {
        try {
            if (!isAlive(ref))
                return;
            // The base dispatch runs the message's own callback, or the constructor's Callback,
            // instead of handleMessage when either one takes the message.
            super.dispatchMessage(msg);
            onDispatchMessage(getTarget(), msg);
        } catch (Exception e) {
            //tolerent
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            if (!isAlive(ref))
                return;
            super.handleMessage(msg);
            onMessage(getTarget(), msg);
        } catch (Exception e) {
            //tolerent
        }
    }
}
