package com.pelrelio.widget.tabfragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * FragmentTabHost that also hands out the fragment of a tab and can re-attach the current one.
 */
public class PwFragmentTabHost extends FragmentTabHost {
    private FragmentManager fragmentManager;

    public PwFragmentTabHost(Context context) {
        super(context);
    }

    public PwFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup(context, manager, containerId);
        fragmentManager = manager;
    }

    /**
     * The fragment added for the tab with this tag, or null before the tab was first shown.
     */
    public Fragment getFragment(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    /**
     * Attaches the current tab's fragment again if it was detached, e.g. after the activity was
     * restored.
     */
    public void refresh() {
        Fragment fragment = getFragment(getCurrentTabTag());
        if (fragment != null && fragment.isDetached()) {
            fragmentManager.beginTransaction().attach(fragment).commitAllowingStateLoss();
        }
    }
}
