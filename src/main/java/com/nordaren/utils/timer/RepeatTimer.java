package com.nordaren.utils.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Timer;

/**
 * Tasks are performed on a worker thread when created with #{new RepeatTimer(true);}, otherwise on the main thread.
 */
public abstract class RepeatTimer extends Timer {
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler workerHandler;

    /**
     * If useThread set true,it will perform the task on the #{workderHandler} else on #{mainHandler}
     */
    private boolean useThread;
    private Runnable runnable;
    private Thread workerThread;
    /**
     * Every tick message carries this what, so hasPendingMessage can find it with hasMessages.
     */
    private final int messageWhat = 12211;
    private boolean executing = false;
    /**
     * The delay between ticks of the clock
     */
    private long delay = 0;

    /**
     * True if the clock will be repeated after each tick
     */
    private boolean repeat = false;

    private TimerTick task;
    private Message msg;

    /**
     * Create a new RepeatTimer
     *
     * @param useThread boolean
     */
    public RepeatTimer(boolean useThread) {
        super();
        this.useThread = useThread;
        scheduledYet = false;
    }

    private boolean scheduledYet;

    private synchronized void setScheduled(boolean scheduled) {
        this.scheduledYet = scheduled;
    }

    /**
     * Sets Message's private callback field by reflection. Handler then runs the TimerTick
     * directly while the message keeps its what for hasMessages. Each call replaces task, so only
     * the latest tick is remembered.
     */
    private Message buildMessage() {
        task = new TimerTick();
        msg = Message.obtain();
        msg.what = messageWhat;
        Field callable = null;
        try {
            callable = Message.class.getDeclaredField("callback");
        } catch (Exception e) {
            e.printStackTrace();
        }
        callable.setAccessible(true);
        try {
            callable.set(msg, task);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * The method that should be implemented to tell it what to do when the time has elapsed;
     * subclasses that name it onTimeout get it through here.
     */
    public void onTimer() {
        onTimeout();
    }

    public void onTimeout() {
    }

    /** Same as scheduleRepeating, under the name some callers use. */
    public void start(long delay, boolean shouldRepeat) {
        scheduleRepeating(delay, shouldRepeat);
    }

    private synchronized void stopWorker() {
        if (useThread && workerHandler != null) {
            workerHandler.getLooper().quit();
            workerHandler = null;
        }
    }

    /**
     * Blocks the caller until LooperThread has created workerHandler, so the scheduleMessage call
     * that follows finds a handler.
     */
    private synchronized void startWorker() {
        if (workerHandler != null)
            return;
        runnable = new LooperThread(this);
        workerThread = new Thread(runnable);
        workerThread.start();
        if (workerHandler == null) {
            try {
                // Waits on the runnable, which is the same object that LooperThread notifies on.
                synchronized (runnable) {
                    while (workerHandler == null)
                        runnable.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void scheduleMessage() {
        Handler sender;
        Message msg;
        // With no worker (stopWorker already ran), nothing is posted and the tick chain ends.
        if (useThread) {
            if (workerHandler == null)
                return;
            sender = workerHandler;
            msg = buildMessage();
            sender.sendMessageDelayed(msg, delay);
        } else {
            sender = mainHandler;
            msg = buildMessage();
            sender.sendMessageDelayed(msg, delay);
        }
    }

    private boolean hasPendingMessage() {
        if (useThread) {
            if (workerHandler == null)
                return false;
            return workerHandler.hasMessages(messageWhat);
        }
        return mainHandler.hasMessages(messageWhat);
    }

    /**
     * Cancels only the tick stored in task, which is the one most recently built.
     */
    private void cancelPending() {
        if (useThread && workerHandler != null) {
            workerHandler.removeCallbacks(task);
        }
        mainHandler.removeCallbacks(task);
    }

    /**
     * Marks whether the task is currently executing.
     *
     * @param executing true while onTimer() runs
     */
    protected synchronized void setExecuting(boolean executing) {
        this.executing = executing;
    }

    /**
     * Schedules the clock after the given delay and sets whether it is repeated once it is finished executing
     *
     * @param shouldRepeat boolean
     */
    public synchronized void scheduleRepeating(long delay, boolean shouldRepeat) {
        // Stops first, so calling this while running replaces the existing chain instead of
        // starting a second one.
        stop();
        repeat = shouldRepeat;
        this.delay = delay;
        if (useThread) {
            startWorker();
        }
        scheduleMessage();
        setScheduled(true);
    }

    /**
     * Callback that will be executed when the time has elapsed. Wrapped around the implementaion of RepeatTimer::onTimer
     */
    private class TimerTick implements Runnable {
        /**
         * A tick that fires after stop() sees scheduledYet as false and does nothing.
         */
        public void run() {
            if (scheduledYet) {
                setExecuting(true);
                try {
                    onTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    setExecuting(false);
                }
                // onTimer rescheduled or restarted the timer, so the newer tick owns the chain.
                if (task != this) {
                    return;
                }
                //检查是否需要再次调度
                if (repeat) {
                    // The next tick is queued only after onTimer returns, so delay counts from the
                    // end of each run.
                    scheduleMessage();
                } else {
                    // A one-shot timer quits the worker looper from inside its own tick. The
                    // current message still finishes.
                    stopWorker();
                    setScheduled(false);
                }
            }
        }
    }

    /**
     * Immediately cancels the clock
     */
    public synchronized void stop() {
        // A timer that was never scheduled or has already finished has nothing to cancel.
        if (!isRunning())
            return;
        repeat = false;
        if (hasPendingMessage()) {
            cancelPending();
        }
        stopWorker();
        setScheduled(false);
    }

    /**
     * Reschedule the clock to be repeated again at a certain delay
     *
     * @param delay long
     */
    public synchronized void restartAfter(long delay) {
        // When the timer is running, stop() sets repeat to false, so its previous value is
        // restored here.
        boolean shouldRepeat = repeat;
        stop();
        repeat = shouldRepeat;
        this.delay = delay;
        if (useThread) {
            startWorker();
        }
        scheduleMessage();
        setScheduled(true);
    }

    /**
     * @return boolean true if the RepeatTimer is currently running
     */
    public synchronized boolean isRunning() {
        return scheduledYet;
    }

    /**
     * Holds the timer weakly, and run() exits at once if the timer is already gone.
     */
    private static class LooperThread implements Runnable {
        private WeakReference<RepeatTimer> owner;

        private LooperThread(RepeatTimer timer) {
            owner = new WeakReference<>(timer);
        }

        @Override
        public void run() {
            if (owner.get() == null)
                return;
            Looper.prepare();
            // Assigned on the worker thread before notifyAll. startWorker reads it after wait
            // returns.
            owner.get().workerHandler = new Handler(Looper.myLooper());
            try {
                synchronized (this) {
                    notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Blocks until stopWorker quits this looper.
            Looper.loop();
        }
    }
}
