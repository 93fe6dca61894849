package com.nordaren.core.view.decoderView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Work queued for the GL thread. The producer waits in waitDone until execute has run, at most
 * 200 ms, so a view without a drawing surface cannot block it for good.
 */
public abstract class RenderTask {
    private final TaskListener listener;
    private final CountDownLatch done = new CountDownLatch(1);

    protected RenderTask(TaskListener listener) {
        this.listener = listener;
    }

    public void execute() {
        try {
            listener.onExecute();
        } finally {
            done.countDown();
        }
    }

    public boolean waitDone() throws InterruptedException {
        return done.await(200, TimeUnit.MILLISECONDS);
    }

    public interface TaskListener {
        void onExecute();
    }
}
