/*
 * Builds a settings screen with two check-option groups. Each group gets a CheckGroup2 wrapper,
 * filled with five labels and some indices marked checked, before it is handed to its CheckGroup
 * view. The user icon toggles the user group between visible and gone. Nothing here reads back or
 * stores the selections.
 */
package com.pelrelio.activity.more;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.checkBox.CheckGroup;
import com.pelrelio.widget.checkBox.model.CheckGroup2;

/**
 * 日志记录配置
 */
public class LoggerSetActivity extends BaseActivity {

    CheckGroup phoneGroup;
    CheckGroup userGroup;
    ImageView userToggleIcon;
    RelativeLayout userLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logger_set);
        initViews();
    }

    private void initViews() {
        setBarTitleText("日志记录配置");
        userGroup = (CheckGroup) findViewById(R.id.userGroup);
        CheckGroup2 optionWrapper = new CheckGroup2();
        optionWrapper.addTexts("22", "33", "44", "55", "66");
        optionWrapper.check(1,2,4);
        // The wrapper is fully filled and checked before it is attached, so the view receives its
        // final options in one call.
        userGroup.setOptionWrapper(optionWrapper);

        userToggleIcon = (ImageView) findViewById(R.id.iv_user);
        userLayout = (RelativeLayout) findViewById(R.id.lv_user);
        userToggleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than VISIBLE, including INVISIBLE, switches the group back to
                // VISIBLE.
                if (userGroup.getVisibility() == View.VISIBLE) {
                    userGroup.setVisibility(View.GONE);
                } else {
                    userGroup.setVisibility(View.VISIBLE);
                }
            }
        });

        phoneGroup = (CheckGroup) findViewById(R.id.phoneGroup);
        CheckGroup2 optionWrapper2 = new CheckGroup2();
        optionWrapper2.addTexts("ee", "rr", "33", "tt", "yy");
        optionWrapper2.check(2,4);
        // The phone group is set up the same way but has no toggle, so it always stays in its
        // layout visibility.
        phoneGroup.setOptionWrapper(optionWrapper2);
    }
}
