/*
 * Shows one union picture full screen and picks its source and controls from the "FromID" extra.
 * When opened from V2ShakeMashineActivity, it decodes the file at "FromPath", enables zoom and
 * shows a button that opens live play. When opened from GotoUnionActivity, it shows the bundled
 * demo asset and hides the button. When "isFromAddFinish" is true, the button counts down from 5
 * through CountDownTask and then opens play by itself, unless the user taps it first to stop the
 * count.
 */
package com.pelrelio.activity.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.img.AreaSetButton;
import com.pelrelio.widget.img.zoom.ImageZoomHelper;
import com.nordaren.utils.timer.RepeatTimer;

import java.io.IOException;
import java.io.InputStream;

public class ShowUnionPicActivity extends BaseActivity {
    private AreaSetButton gotoPlayButton;
    private int cameraId;
    /**
     * Path of the captured image. It is read only when the caller is V2ShakeMashineActivity.
     */
    private String fromPath;
    private CountDownTask countDown;
    private ImageView problemPic;
    private String demoImageName = "ptz_pano_demo.jpg";
    private boolean fromAddFinish;
    private RelativeLayout problemLayout;
    private ImageZoomHelper zoomHelper;

    private void initViews() {
        bindClick(R.id.show_back_btn);
        gotoPlayButton = (AreaSetButton) findViewById(R.id.goto_play);
        problemLayout = (RelativeLayout) findViewById(R.id.activity_show_problem_union_pic);
        gotoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoPlay();
            }
        });
        // Default label. The fromAddFinish branch below replaces it with the countdown digits.
        gotoPlayButton.setText(getResources().getString(R.string.realTime));
        // Must be present. Only the two class names tested below load a picture; any other value
        // leaves the picture empty and the button as the layout set it.
        String fromId = getIntent().getStringExtra("FromID");
        problemPic = (ImageView) findViewById(R.id.problem_pic);
        if (fromId.equals(V2ShakeMashineActivity.class.getName())) {
            gotoPlayButton.setVisibility(View.VISIBLE);
            fromPath = getIntent().getStringExtra("FromPath");
            // An empty or missing path skips decoding, so no zoom helper is created and zoomHelper
            // stays null.
            if (!TextUtils.isEmpty(fromPath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(fromPath);
                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                problemPic.setImageDrawable(drawable);
                zoomHelper = new ImageZoomHelper(problemPic);
                // Caps zooming at a scale of 8.
                zoomHelper.setMaxScale(8.0F);
                zoomHelper.update();
            }
        } else if (fromId.equals(GotoUnionActivity.class.getName())) {
            gotoPlayButton.setVisibility(View.GONE);
            problemLayout.setBackgroundResource(R.color.color_primary_black);
            // Closed in the finally block rather than with try-with-resources. A failure to close
            // is only logged.
            InputStream is2 = null;
            try {
                is2 = getAssets().open(demoImageName);
                BitmapFactory.Options opts2 = new BitmapFactory.Options();
                // Same half-size decode as the thumbnail in GotoUnionActivity.
                opts2.inSampleSize = 2;
                // 3、填充数据
                Bitmap bitmap2 = BitmapFactory.decodeStream(is2, null, opts2);
                problemPic.setImageBitmap(bitmap2);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is2 != null) {
                        is2.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // GotoUnionActivity never sets this extra, so the countdown runs only for callers that
        // pass it.
        if (fromAddFinish) {
            gotoPlayButton.setText("5");
            gotoPlayButton.setTextSize(23);
            // countDown is built in onCreate before initViews runs, so it exists here.
            countDown.scheduleRepeating(1000L, true);
            gotoPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap stops the countdown and restores the normal label and size. It
                    // then replaces the listener, so a second tap opens play.
                    countDown.stop();
                    gotoPlayButton.setText(getResources().getString(R.string.realTime));
                    gotoPlayButton.setTextSize(15);
                    gotoPlayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoPlay();
                        }
                    });
                }
            });
        }

    }

    @Override
    protected void onViewClick(int clickResId) {
        switch (clickResId) {
        case R.id.show_back_btn: // 返回上层
            onBackPressed();
            break;
        }
    }

    private void gotoPlay() {
        Intent intent = new Intent(this, V2DevicePlayActivity.class);
        // The play screen gets the camera id under "ID", with V2ShakeMashineActivity as its origin
        // whichever screen opened this one.
        intent.putExtra("ID", cameraId);
        intent.putExtra("FromID", V2ShakeMashineActivity.class.getName());
        startActivity(intent);
        finish();
        playCloseAnim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_problem_union_pic);
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        // GotoUnionActivity does not pass this extra, so when opened from there cameraId stays 0.
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        setTitleBarVisible(false);
        fromAddFinish = getIntent().getBooleanExtra("isFromAddFinish", false);
        countDown = new CountDownTask(true);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if onCreate returned early for a missing account.
        if (countDown != null) {
            countDown.stop();
        }
        onBackPressed();
    }

    /**
     * Counts from 5 down to 0, one step per tick: the first tick shows 4 and the fifth shows 0.
     * The timer then stops, and gotoPlay runs 100 ms later.
     */
    private class CountDownTask extends RepeatTimer {
        private int countdown = 5;

        public CountDownTask(boolean isWaiteForTimer) {
            super(isWaiteForTimer);
        }

        @Override
        public void onTimer() {
            // The counter and the button text change inside a runnable posted to uiHandler, so
            // both are updated on that handler's thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    countdown--;
                    gotoPlayButton.setText(String.valueOf(countdown));
                    if (countdown < 1) {
                        countDown.stop();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 时间结束，前往播放
                                gotoPlay();
                            }
                        }, 100L);
                    }
                }
            });
        }
    }
}
