/*
 * Shows manual instructions for one of the device binding modes, with a blinking two-frame image
 * and a title and detail text chosen by params.iotType. newInstance packs IotTypeParams into the
 * argument bundle, onCreate unpacks it, and onViewCreated builds the screen and wires two actions.
 * The next button starts the bind flow with bindType 1 and, when that flow returns result 1,
 * passes result 1 up and closes the host activity. The underlined detail text opens the mode
 * screen for the same iotType with mode 1.
 */
package com.pelrelio.activity.addDevice.iot_bind;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.ActionLauncher;
import com.pelrelio.activity.action.request.BindTypeParams;
import com.pelrelio.activity.action.request.IotModeParams;
import com.pelrelio.activity.action.request.IotTypeParams;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.common.button.CommonButton;

public class ApBindManualFragment extends BaseFragment {
    /**
     * Filled in onCreate from the argument bundle; if no arguments were set it keeps the field
     * values of a fresh IotTypeParams.
     */
    IotTypeParams params;
    ManualViews views;

    /**
     * Caches the views of iot_ap_bind_manual, each looked up once in the constructor, so
     * onViewCreated can use them without repeated findViewById calls.
     */
    private static class ManualViews {
        private RelativeLayout titleAll;
        private ImageButton backButton;
        private ImageView titleIcon;
        private AutoFitTextView titleText;
        private TextView rightText;
        private ImageView manualImage;
        private TextView detailText;
        private TextView manualText;
        private CommonButton nextButton;

        public ManualViews(View parent) {
            titleAll = (RelativeLayout) parent.findViewById(R.id.vTitleAll);
            backButton = (ImageButton) parent.findViewById(R.id.vLeft);
            titleIcon = (ImageView) parent.findViewById(R.id.vTitleIron);
            titleText = (AutoFitTextView) parent.findViewById(R.id.vTitle);
            rightText = (TextView) parent.findViewById(R.id.vRight);
            manualImage = (ImageView) parent.findViewById(R.id.vManualImg);
            detailText = (TextView) parent.findViewById(R.id.vDetail);
            manualText = (TextView) parent.findViewById(R.id.vManualText);
            nextButton = (CommonButton) parent.findViewById(R.id.vNext);
        }
    }

    /**
     * Storing params as the fragment's arguments lets Android hand them back when it recreates the
     * fragment, and onCreate reads them from there.
     */
    public static ApBindManualFragment newInstance(IotTypeParams params) {
        ApBindManualFragment fragment = new ApBindManualFragment();
        fragment.setArguments(params.toBundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = new IotTypeParams();
        // Without arguments nothing is read, so params keeps its default values.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            params.fromBundle(bundle);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.iot_ap_bind_manual, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        views = new ManualViews(view);

        // ORs in the underline flag so the paint's existing flags are kept; the underline marks
        // the detail text as tappable, and its click listener is set below.
        views.detailText.getPaint().setFlags(views.detailText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Resources mRes = getResources();
        // The two frames swap every 250 ms and loop forever because one-shot is off. Type 3 and
        // type 1 each get their own frame pair; for any other type no frames are added.
        AnimationDrawable localAnimationDrawable = new AnimationDrawable();
        localAnimationDrawable.setOneShot(false);
        if (params.iotType == 3) {
            localAnimationDrawable.addFrame(mRes.getDrawable(R.drawable.iot_lighton), 250);
            localAnimationDrawable.addFrame(mRes.getDrawable(R.drawable.iot_lightoff), 250);
        } else if (params.iotType == 1) {
            localAnimationDrawable.addFrame(mRes.getDrawable(R.drawable.iot_adddevice_light), 250);
            localAnimationDrawable.addFrame(mRes.getDrawable(R.drawable.iot_adddevice_lighting), 250);
        }
        views.manualImage.setImageDrawable(localAnimationDrawable);
        // The drawable is placed on the ImageView first and then started.
        localAnimationDrawable.start();

        // Uses the same type split as the frames; for other types the text views keep whatever the
        // layout gives them.
        if (params.iotType == 3) {
            views.manualText.setText(R.string.iot_manual_ap_mode_title);
            views.detailText.setText(R.string.iot_manual_ap_mode_detail);
        } else if (params.iotType == 1) {
            views.manualText.setText(R.string.iot_socket_manual_ap_mode_title);
            views.detailText.setText(R.string.iot_socket_manual_ap_mode_detail);
        }

        views.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindTypeParams bindParams = new BindTypeParams();
                //设置请求绑定类型
                bindParams.bindType = 1;
                // getActivity is cast to BaseActivity, so the host must be one; the result of the
                // bind screen comes back through the callback.
                ActionLauncher.startBind(((BaseActivity) getActivity()), bindParams, new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // Only result 1 is forwarded to the host and closes it; any other result
                        // leaves this guide open.
                        if (resultCode == 1) {
                            activity.setResult(1);
                            activity.finish();
                        }
                    }
                });
            }
        });

        views.detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The mode screen receives the current iotType and mode 1; its result is ignored.
                IotModeParams iotModeParams = new IotModeParams();
                iotModeParams.iotType = params.iotType;
                iotModeParams.mode = 1;

                ActionLauncher.startIotMode(((BaseActivity) getActivity()), iotModeParams, new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {

                    }
                });
            }
        });
    }
}
