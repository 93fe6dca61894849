package com.pelrelio.base;

import android.support.v4.app.FragmentActivity;
import android.view.View;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
    }
}
