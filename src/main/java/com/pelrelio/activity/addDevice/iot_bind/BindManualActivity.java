/*
 * Hosts the two manual binding guides as tabs: tab 0 shows SmartBindManualFragment and tab 1 shows
 * ApBindManualFragment. Both are built from IotTypeParams read from the launching intent.
 * applyTabStyle and showFragment are always called as a pair, so the highlighted tab matches the
 * content. onBindRequested, from BindStepCallback, switches to tab 1. A logout listener registered
 * in onCreate backs out of the screen, and onDestroy unregisters it.
 */
package com.pelrelio.activity.addDevice.iot_bind;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.activity.action.request.IotTypeParams;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.click.ClickGuard;
import com.nordaren.core.event.XmSysEvent;

public class BindManualActivity extends BaseActivity implements BindStepCallback {
    IotTypeParams params;
    TabViews viewHolder;
    /**
     * Posts to uiHandler rather than calling onBackPressed directly, so back navigation runs on
     * that handler's thread instead of the thread that delivers the logout event.
     */
    private XmSysEvent.LogoutedListener logoutListener = new XmSysEvent.LogoutedListener() {
        @Override
        public void onLogouted(String xmErrorInfo, String eCode) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }
    };

    private static class TabViews {
        private RelativeLayout titleAll;
        private ImageButton backButton;
        private AutoFitTextView tab0;
        private AutoFitTextView tab1;
        private ImageButton rightButton;
        private FrameLayout fragmentContainer;

        public TabViews(View parent) {
            titleAll = (RelativeLayout) parent.findViewById(R.id.vTitleAll);
            backButton = (ImageButton) parent.findViewById(R.id.vLeft);
            tab0 = (AutoFitTextView) parent.findViewById(R.id.vTab0);
            tab1 = (AutoFitTextView) parent.findViewById(R.id.vTab1);
            rightButton = (ImageButton) parent.findViewById(R.id.vRight);
            fragmentContainer = (FrameLayout) parent.findViewById(R.id.vFragContainer);
        }
    }

    @Override
    public void onBindRequested() {
        applyTabStyle(1);
        showFragment(1);
    }

    /**
     * The chosen tab gets primary-colour text on white, and the other gets white text with no
     * background. Values other than 0 or 1 change nothing.
     */
    public void applyTabStyle(int tab) {
        Resources res = getResources();
        switch (tab) {
            case 0:
                viewHolder.tab0.setTextColor(res.getColor(R.color.color_primary));
                viewHolder.tab0.setBackgroundColor(res.getColor(R.color.color_white));
                viewHolder.tab1.setTextColor(res.getColor(R.color.color_white));
                viewHolder.tab1.setBackground(null);
                break;
            case 1:
                viewHolder.tab0.setTextColor(res.getColor(R.color.color_white));
                viewHolder.tab0.setBackground(null);
                viewHolder.tab1.setTextColor(res.getColor(R.color.color_primary));
                viewHolder.tab1.setBackgroundColor(res.getColor(R.color.color_white));
                break;
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        viewHolder.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BindManualActivity.this.finish();
            }
        });
        viewHolder.tab0.setOnClickListener(new ClickGuard(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyTabStyle(0);
                showFragment(0);
            }
        }));
        viewHolder.tab1.setOnClickListener(new ClickGuard(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyTabStyle(1);
                showFragment(1);
            }
        }));
    }

    /**
     * Each call builds a new fragment and replaces the container, so re-tapping the current tab
     * recreates it and earlier fragment state is not kept. Both pages use the same slide
     * animation. A page other than 0 or 1 commits an empty transaction.
     */
    public void showFragment(int page) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
        switch (page) {
            case 0:
                BaseFragment frag0 = SmartBindManualFragment.newInstance(params);
                transaction.replace(R.id.vFragContainer, frag0);
                break;
            case 1:
                BaseFragment frag1 = ApBindManualFragment.newInstance(params);
                transaction.replace(R.id.vFragContainer, frag1);
                break;
        }
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iot_bind_manual);
        viewHolder = new TabViews(getWindow().getDecorView());
        params = new IotTypeParams();
        // params must be read before the first showFragment, which passes them to newInstance.
        params.fromBundle(getIntent().getExtras());
        viewHolder.rightButton.setVisibility(View.INVISIBLE);

        viewHolder.tab0.setText(R.string.iot_smart_mode);
        viewHolder.tab1.setText(R.string.iot_ap_mode);

        // The screen opens on tab 0.
        applyTabStyle(0);
        showFragment(0);

        //监听log out
        xmSystem.xmGetSysEventDistributor().registerOnLogoutedListener(logoutListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from unregistering is swallowed, so onDestroy still completes.
            xmSystem.xmGetSysEventDistributor().unregisterOnLogoutedListener(logoutListener);
        } catch (Exception e) {

        }
    }
}
