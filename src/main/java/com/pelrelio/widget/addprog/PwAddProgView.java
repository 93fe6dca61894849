/*
 * Pulsing ripple built from three full-size ring views that take turns animating. Idle rings wait
 * in recycleQueue. A repeating timer takes one ring per tick and sends it through ProgHandler,
 * which starts a fade-and-scale animation on it. When the animation ends, AnimationRecycler hides
 * the ring and puts it back in the queue. Each animation lasts 3000 ms while ticks come at an
 * interval argument of 1000, so several rings overlap, staggered by one tick. Pulsing starts in
 * the constructor, stops on detach and resumes on the next attach.
 */
package com.pelrelio.widget.addprog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.timer.RepeatTimer;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class PwAddProgView extends RelativeLayout {

    private Handler handler = new ProgHandler(this);

    RepeatTimer refreshTask;

    /**
     * Holds the idle rings; a capacity of 4 leaves room for all three.
     */
    private BlockingQueue<View> recycleQueue = new ArrayBlockingQueue<>(4);

    private View firstRing;
    private View secondRing;
    private View thirdRing;

    public PwAddProgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PwAddProgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 初始化几个 View (充当波纹)
        secondRing = new View(context);
        secondRing.setBackgroundResource(R.drawable.round_bound_bg);
        thirdRing = new View(context);
        thirdRing.setBackgroundResource(R.drawable.round_bound_bg);
        firstRing = new View(context);
        firstRing.setBackgroundResource(R.drawable.round_bound_bg);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.addView(firstRing, layoutParams);
        this.addView(secondRing, layoutParams);
        this.addView(thirdRing, layoutParams);
        firstRing.setVisibility(INVISIBLE);
        secondRing.setVisibility(INVISIBLE);
        thirdRing.setVisibility(INVISIBLE);
        // All three rings start idle and invisible, ready for the first ticks.
        recycleQueue.add(firstRing);
        recycleQueue.add(secondRing);
        recycleQueue.add(thirdRing);
        startPulse();
    }

    /**
     * The first alpha animation covers the first 500 ms. The scale and the second alpha animation
     * both start at 500 ms and run for duration - 500. With ProgHandler's arguments (0.7, 1, 3000,
     * 1, 0.1), a ring fades in over 0.5 s, then scales from 70% to 100% about its center while
     * alpha moves from 1 toward 0.1 over 2.5 s. duration must exceed 500 for the second phase to
     * have a positive length.
     */
    public AnimationSet createAnimation(float minScale, float maxScale, int duration, float from, float to) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(minScale, maxScale, minScale, maxScale, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0f, from);
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(from, to);
        alphaAnimation1.setDuration(500);
        alphaAnimation2.setStartOffset(500);
        scaleAnimation.setStartOffset(500);
        alphaAnimation2.setDuration(duration - 500);
        scaleAnimation.setDuration(duration - 500);
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation1);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation2);
        // Passing true to AnimationSet makes all three children share this interpolator.
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        return animationSet;
    }

    public void startPulse() {
        refreshTask = new RepeatTimer(true) {
            @Override
            public void onTimer() {
                View rippleView;
                try {
                    // Waits up to 200 ms for an idle ring. If all three are still animating, poll
                    // returns null and this tick starts nothing.
                    rippleView = recycleQueue.poll(200, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                    rippleView = null;
                }
                if (rippleView != null) {
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    // The ring travels as a weak reference, and the handler checks that it is
                    // still reachable before animating it.
                    message.obj = new WeakReference<View>(rippleView);
                    handler.sendMessage(message);
                }
            }
        };
        // Fires one tick immediately so the first ring starts without waiting a full interval.
        refreshTask.onTimer();
        refreshTask.scheduleRepeating(1000, true);
    }

    private boolean pulseStopped;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes ticks when the view returns to a window.
        if (pulseStopped) {
            pulseStopped = false;
            startPulse();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops further ticks; pulseStopped lets the next attach know it must restart.
        refreshTask.stop();
        pulseStopped = true;
    }

    public static class ProgHandler extends WeakHandler<PwAddProgView>{
        ProgHandler(PwAddProgView view) {
            super(view);
        }

        @Override
        public void onMessage(PwAddProgView view, Message msg) {
            super.onMessage(view, msg);
            // 1 is the what value posted by the timer in startPulse.
            if (msg.what == 1) {
                try {
                    WeakReference<View> reference = (WeakReference<View>) msg.obj;
                    if (reference != null && reference.get() != null) {
                        Animation animation = view.createAnimation(0.7f, 1, 3 * 1000, 1, 0.1f);
                        // The listener makes the ring visible when the animation starts and
                        // returns it to the queue when it ends.
                        animation.setAnimationListener(new AnimationRecycler(reference.get(), view));
                        reference.get().startAnimation(animation);
                    }
                } catch (Exception e){
                }
            }
        }
    }


    private static class AnimationRecycler implements Animation.AnimationListener {

        View view;
        PwAddProgView owner;
        public AnimationRecycler(View view, PwAddProgView owner) {
            this.view = view;
            this.owner = owner;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hides the ring until its next animation starts, then makes it available to a later
            // tick.
            view.setVisibility(View.INVISIBLE);
            owner.recycleQueue.offer(view);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
