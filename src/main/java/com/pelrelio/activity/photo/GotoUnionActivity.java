/*
 * Lets the user pick one of three union styles and whether WDR is on, then passes those choices
 * and the camera id to V2ShakeMashineActivity. onCreate reads the camera id and builds the views.
 * The three style buttons feed selectUnionStyle, which sets unionType and recolours the buttons,
 * and the WDR switch writes wdrChoice. The finish button moves on only once storage permission is
 * held; otherwise it shows a dialog pointing to app settings or requests the permission, and the
 * outcome arrives in onPermissionResult. A bundled demo picture is shown and opens
 * ShowUnionPicActivity when tapped.
 */
package com.pelrelio.activity.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * 进行三种联合类型的选择
 */
public class GotoUnionActivity extends BaseActivity implements PermissionCallback {
    /**
     * Read from the "device_camera_id" extra, 0 when absent, and passed on unchanged.
     */
    private int cameraId;
    private Button btnSmall, btnMiddle, btnLarge;
    /**
     * Holds 101, 102 or 103 for the small, middle and large button. It starts at 101, so finishing
     * without tapping a style sends the small one.
     */
    private int unionType = 101;
    private PwSwitch wdrSwitch;
    private boolean wdrChoice = false;
    private ImageView problemImage;
    /**
     * The same asset is decoded here for the thumbnail and in ShowUnionPicActivity for the full
     * view.
     */
    private String demoImageName = "ptz_pano_demo.jpg";
    /**
     * Built on the first denial that needs it and reused after that.
     */
    private MessageDialog storageDialog;

    private void initViews() {
        setTitleRes(R.string.union_style_choolse);
        btnSmall = (Button) findViewById(R.id.btn_small);
        btnSmall.setOnClickListener(this);
        btnMiddle = (Button) findViewById(R.id.btn_middle);
        wdrSwitch = (PwSwitch) findViewById(R.id.wdr_switch);
        wdrSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {

            @Override
            public void onStateChanged(boolean state) {
                // Only records the state; it is read when the intent for the next screen is built.
                wdrChoice = state;
            }
        });
        problemImage = (ImageView) findViewById(R.id.img_problem_union);
        // try-with-resources closes the asset stream even when decoding throws. An IOException
        // only leaves the image without a background.
        try (InputStream is2 = getAssets().open(demoImageName)) {

            BitmapFactory.Options opts2 = new BitmapFactory.Options();
            // A sample size of 2 keeps every second pixel in each direction, so a 2000x1000 asset
            // decodes to 1000x500 and uses a quarter of the memory.
            opts2.inSampleSize = 2;
            // 3、填充数据
            Bitmap bitmap2 = BitmapFactory.decodeStream(is2, null, opts2);
            BitmapDrawable im2 = new BitmapDrawable(bitmap2);
            // 4、显示bitmap
            problemImage.setBackground(im2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        problemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GotoUnionActivity.this, ShowUnionPicActivity.class);
                // ShowUnionPicActivity branches on this class name: it hides its play button and
                // shows the demo asset instead of a captured file.
                intent.putExtra("FromID", GotoUnionActivity.class.getName());
                startActivity(intent);
                playOpenAnim();
            }
        });
        btnMiddle.setOnClickListener(this);
        btnLarge = (Button) findViewById(R.id.btn_large);
        btnLarge.setOnClickListener(this);
        bindClick(R.id.btn_bar_back);
        bindClick(R.id.btn_finish);
    }

    @Override
    protected void onViewClick(int clickResId) {
        switch (clickResId) {
        case R.id.btn_small: // 小球
        case R.id.btn_middle: // 中球
        case R.id.btn_large: // 大球
            selectUnionStyle(clickResId);
            break;
        case R.id.btn_finish:
            // Permission is checked on every tap, so a grant made in settings takes effect on the
            // next tap.
            if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.Storage)) {
                gotoShakeMachine();
            } else {
                // When AppUtils reports that the user should go to settings, a dialog offers that
                // route instead of asking the system again.
                if (AppUtils.shouldGoToSettings()) {
                    showStoragePermissionDialog();
                } else {
                    // Request code 100 is the only code onPermissionResult accepts.
                    requestPermission(this, PermissionHelper.PermissionType.Storage, 100);
                }
            }
            break;

        case R.id.btn_bar_back:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    private void gotoShakeMachine() {
        Intent intent = new Intent(this, V2ShakeMashineActivity.class);
        intent.putExtra("device_camera_id", cameraId);
        intent.putExtra("shakemashine_union_type", unionType);
        intent.putExtra("shakemashine_choose_wdr", wdrChoice);
        // Forwards the flag this screen was started with, defaulting to false.
        intent.putExtra("isFromAddFinish", getIntent().getBooleanExtra("isFromAddFinish", false));
        startActivity(intent);
        // finish takes this screen off the back stack, so going back from the next screen skips
        // it.
        finish();
        playOpenAnim();
    }

    private void selectUnionStyle(int resId) {
        switch (resId) {
        // Each case gives the pressed button color_primary and greys the other two, so exactly one
        // button looks chosen.
        case R.id.btn_small: // 小球
            unionType = 101;
            btnLarge.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
            btnMiddle.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
            btnSmall.setBackgroundColor(getResources().getColor(R.color.color_primary));
            break;
        case R.id.btn_middle: // 中球
            unionType = 102;
            btnLarge.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
            btnSmall.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
            btnMiddle.setBackgroundColor(getResources().getColor(R.color.color_primary));
            break;
        case R.id.btn_large: // 大球
            unionType = 103;
            btnMiddle.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
            btnSmall.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
            btnLarge.setBackgroundColor(getResources().getColor(R.color.color_primary));
            break;

        default:
            break;
        }
    }

    @Override
    public void onPermissionResult(boolean hasPermission, int requestCode) {
        // A denial, or a result for any other request code, leaves the screen. A grant keeps the
        // user here, and the next finish tap then passes the permission check.
        if (!hasPermission || requestCode != 100) {
            onBackPressed();
        }
    }

    private void showStoragePermissionDialog() {
        if (storageDialog == null) {
            storageDialog = new MessageDialog(this);
            storageDialog.setMessage(R.string.permission_storage);
            storageDialog.setPositiveButton(R.string.go_to_settings, new ConfirmListener() {

                @Override
                public void onConfirm() {
                    AppUtils.openAppSettings(GotoUnionActivity.this);
                }
            });
            // Only the settings button is shown, and touches outside the dialog do not cancel it.
            storageDialog.setSingleButton();
            storageDialog.setCanceledOnTouchOutside(false);
        }
        storageDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goto_union);
        // Without a signed-in account the screen closes before any view or permission callback is
        // set up.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        // Added here and removed in onDestroy, so permission results reach onPermissionResult only
        // while this screen exists.
        addPermissionCallback(this);
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removePermissionCallback(this);
    }
}
