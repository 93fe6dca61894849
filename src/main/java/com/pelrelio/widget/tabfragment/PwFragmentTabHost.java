package com.pelrelio.widget.tabfragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * FragmentTabHost that also hands out the fragment of a tab and can re-attach the current one.
 * A tab switch hides the other tabs' fragments instead of detaching them, so each keeps its view.
 */
public class PwFragmentTabHost extends FragmentTabHost {
    private FragmentManager fragmentManager;
    private int containerId;
    private final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
    private final Map<String, Bundle> arguments = new HashMap<String, Bundle>();
    private OnTabChangeListener listener;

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
        this.containerId = containerId;
    }

    @Override
    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        classes.put(tabSpec.getTag(), clss);
        arguments.put(tabSpec.getTag(), args);
        super.addTab(tabSpec, clss, args);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        super.setOnTabChangedListener(l);
        listener = l;
    }

    /** Until the host is shown FragmentTabHost places the current tab; then switches hide and show. */
    @Override
    public void onTabChanged(String tabId) {
        if (!isAttachedToWindow()) {
            super.onTabChanged(tabId);
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (String tag : classes.keySet()) {
            if (!tag.equals(tabId) && getFragment(tag) != null) {
                ft.hide(getFragment(tag));
            }
        }
        Fragment fragment = getFragment(tabId);
        if (fragment == null) {
            ft.add(containerId, Fragment.instantiate(getContext(), classes.get(tabId).getName(),
                    arguments.get(tabId)), tabId);
        } else {
            ft.attach(fragment).show(fragment);
        }
        ft.commit();
        if (listener != null) {
            listener.onTabChanged(tabId);
        }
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
