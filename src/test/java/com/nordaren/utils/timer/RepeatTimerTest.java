package com.nordaren.utils.timer;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RepeatTimerTest {

    /** A timer restarted from its own tick, as the init retry does after an error, fires again. */
    @Test
    public void restartFromTheTickFiresAgain() {
        final int[] fired = {0};
        RepeatTimer retry = new RepeatTimer(false) {
            @Override
            public void onTimer() {
                if (++fired[0] < 3) restartAfter(500);
            }
        };
        retry.restartAfter(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, fired[0]);
    }
}
