/*
 * Shows a manual pairing hint for one IoT device type. It shows an animation looping between two
 * images and a title and detail text, both chosen by iotType. newInstance puts the type parameters
 * into the fragment arguments, and onCreate reads them back before any view exists. Next opens the
 * bind type screen. Its result either asks the host to start binding through BindStepCallback or
 * closes the host activity. Tapping the detail text opens the mode screen for the same type.
 */
package com.pelrelio.activity.addDevice.iot_bind;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.ActionLauncher;
import com.pelrelio.activity.action.request.BindTypeParams;
import com.pelrelio.activity.action.request.IotModeParams;
import com.pelrelio.activity.action.request.IotTypeParams;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.widget.common.button.CommonButton;

public class SmartBindManualFragment extends BaseFragment {
    ManualViews views;

    /**
     * Always created in onCreate, so it holds default values when no arguments were passed.
     */
    IotTypeParams bindParams;  // 绑定参数
    BindStepCallback bindListener;  // 下一步回调

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement BindStepCallback leaves this null. The result handler
            // checks for that before calling.
            bindListener = (BindStepCallback) activity;
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindParams = new IotTypeParams();
        if (getArguments() != null) {
            Bundle args = getArguments();
            bindParams.fromBundle(args);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.iot_smart_bind_manual, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        views = new ManualViews(view);
        // Adds the underline flag while keeping the existing paint flags, marking the detail text
        // as tappable.
        views.detailText.getPaint().setFlags(views.detailText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG); // 设置下划线
        // 指示图片
        Resources res = getResources();
        AnimationDrawable animDrawable = new AnimationDrawable();
        // Loops forever. Each type adds two 1500 ms frames, a 3 second cycle. For an iotType other
        // than 3 or 1 no frames are added.
        animDrawable.setOneShot(false);
        if (bindParams.iotType == 3) {
            animDrawable.addFrame(res.getDrawable(R.drawable.iot_lighton), 1500);
            animDrawable.addFrame(res.getDrawable(R.drawable.iot_lightoff), 1500);
        } else if (bindParams.iotType == 1) {
            animDrawable.addFrame(res.getDrawable(R.drawable.iot_adddevice_light), 1500);
            animDrawable.addFrame(res.getDrawable(R.drawable.iot_adddevice_lighting), 1500);
        }
        views.manualImage.setImageDrawable(animDrawable);
        animDrawable.start();
        // 标题
        if (bindParams.iotType == 3) {
            views.titleText.setText(R.string.iot_manual_smart_mode_title);
            views.detailText.setText(R.string.iot_manual_smart_mode_detail);
        } else if (bindParams.iotType == 1) {
            views.titleText.setText(R.string.iot_socket_manual_smart_mode_title);
            views.detailText.setText(R.string.iot_socket_manual_smart_mode_detail);
        }

        views.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindTypeParams typeParams = new BindTypeParams();
                // Bind type 0 is passed to the bind type screen.
                typeParams.bindType = 0;
                ActionLauncher.launchBindType((BaseActivity) getActivity(),
                        typeParams, new BaseActivity.ActivityResultCallback() {
                            @Override
                            public void onResult(int requestCode, int resultCode, Intent data) {
                                // Result 9 asks the host to begin binding. Result 1 closes the
                                // host with result 1. Any other result leaves this screen open.
                                if (resultCode == 9) {
                                    if (bindListener != null) {
                                        bindListener.onBindRequested();
                                    }
                                } else if (resultCode == 1) {
                                    activity.setResult(1);
                                    activity.finish();
                                }
                            }
                        });
            }
        });

        // 提示
        views.detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IotModeParams typeParams = new IotModeParams();
                typeParams.iotType = bindParams.iotType;
                // Opens the mode screen with mode 0 for the current iotType. Its result is
                // ignored.
                typeParams.mode = 0;
                ActionLauncher.launchIotMode((BaseActivity) getActivity(), typeParams,
                        new BaseActivity.ActivityResultCallback() {
                            @Override
                            public void onResult(int requestCode, int resultCode, Intent data) {

                            }
                        });
            }
        });
    }

    /**
     * 控件
     */
    private static class ManualViews {
        private ImageView manualImage; // 指示图片
        private TextView titleText; // 标题
        private TextView detailText; // 详细说明
        private CommonButton nextButton;  // 下一步

        public ManualViews(View rootView) {
            manualImage = (ImageView) rootView.findViewById(R.id.vManualImg);
            titleText = (TextView) rootView.findViewById(R.id.vManualText);
            detailText = (TextView) rootView.findViewById(R.id.vDetail);
            nextButton = (CommonButton) rootView.findViewById(R.id.vNext);
        }
    }

    /**
     * Fragments should be built here so the parameters survive as arguments and onCreate can
     * restore them.
     */
    public static SmartBindManualFragment newInstance(IotTypeParams devType) {
        SmartBindManualFragment fragment = new SmartBindManualFragment();
        Bundle bundle = devType.toBundle();
        fragment.setArguments(bundle);
        return fragment;
    }
}
