/*
 * Wraps the platform GestureDetector so one onTouchEvent call handles a two-finger pinch itself,
 * then hands the event to the wrapped detector, then reports ACTION_UP through onSwipe. The
 * scaling flag is the shared state. The callback's onScaleBegin result sets it. While it is set,
 * MOVE events go to onScale and the scroll and fling callbacks are held back. One TouchSnapshot
 * instance is reused for every pinch, so a callback that keeps its points must copy them.
 */
package com.nordaren.core.view.widget.timeline;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * GestureDetector plus two-finger pinch and a swipe report when the finger lifts, after any
 * fling. Scrolls and flings are not reported while a pinch is in progress.
 */
public class GestureDetector2 {
    private final GestureCallback callback;
    private final GestureDetector detector;
    private final TouchSnapshot snapshot = new TouchSnapshot();
    private boolean scaling;

    public GestureDetector2(Context context, final GestureCallback callback) {
        this.callback = callback;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return callback.onDown(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Callbacks are only handed a non-null first event; a null one makes the fling
                // count as unhandled.
                return !scaling && e1 != null && callback.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return !scaling && e1 != null && callback.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger going down starts a pinch; a third finger does not reset
                // the snapshot.
                if (event.getPointerCount() == 2) {
                    snapshot.downFirst.set(event.getX(0), event.getY(0));
                    snapshot.downSecond.set(event.getX(1), event.getY(1));
                    // The measuring points start equal to the down points and are not moved again
                    // here.
                    snapshot.lastFirst.set(snapshot.downFirst);
                    snapshot.lastSecond.set(snapshot.downSecond);
                    // If onScaleBegin returns false, the pinch is ignored and scrolls and flings
                    // keep being reported.
                    scaling = callback.onScaleBegin();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Indices 0 and 1 are used, so with three fingers down only the first two take
                // part.
                if (scaling && event.getPointerCount() >= 2) {
                    snapshot.currentFirst.set(event.getX(0), event.getY(0));
                    snapshot.currentSecond.set(event.getX(1), event.getY(1));
                    callback.onScale(snapshot);
                    // Returning here keeps pinch moves away from the wrapped detector, so they
                    // never turn into scroll events.
                    return true;
                }
                break;
            // Any finger lifting ends the pinch, including a third finger, while the others stay
            // down.
            case MotionEvent.ACTION_POINTER_UP:
                if (scaling) {
                    scaling = false;
                    callback.onScaleEnd();
                }
                break;
            default:
                break;
        }
        // Pointer down and up events, and moves outside a pinch, still reach the detector, so its
        // scroll and fling tracking stays in step.
        boolean handled = detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // onSwipe runs after the detector, so a fling on the same lift is reported first; the
            // value onSwipe returns is ignored.
            callback.onSwipe(event);
        }
        return handled;
    }

    /**
     * Finger positions of a pinch: where both went down, where the zoom is measured from (the
     * pinch start) and where they are now.
     */
    public static class TouchSnapshot {
        public final PointF downFirst = new PointF();
        public final PointF downSecond = new PointF();
        public final PointF lastFirst = new PointF();
        public final PointF lastSecond = new PointF();
        public final PointF currentFirst = new PointF();
        public final PointF currentSecond = new PointF();
    }

    public abstract static class GestureCallback {
        public abstract boolean onDown(MotionEvent event);

        public abstract boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY);

        public abstract boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY);

        /**
         * The finger that stayed down lifted.
         */
        public abstract boolean onSwipe(MotionEvent event);

        public abstract boolean onScaleBegin();

        public abstract boolean onScale(TouchSnapshot snapshot);

        public abstract boolean onScaleEnd();
    }
}
