package com.pelrelio.myutil.anim;

import android.app.Activity;

import com.pelrelio.R;

public class ActivityTransition {

    /**
     * Call right after starting an activity: the new screen slides in from the right.
     */
    public static void enter(Activity activity) {
        activity.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }
}
