/*
 * Shows the talk volume as a wave. It implements OnXmTalkVolumListener, so each volume it is given
 * goes straight to the WaveSource view, which onViewCreated tints with the deep primary colour.
 */
package com.pelrelio.activity.play;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.base.BaseFragment;
import com.nordaren.core.sysInterface.OnXmTalkVolumListener;
import com.nordaren.core.view.widget.talkview.WaveSource;

/**
 * 对讲音量的界面层显示
 */
public class XmVolumDisplayFragment extends BaseFragment implements OnXmTalkVolumListener {
    /**
     * Injected in onViewCreated, so onVolumeChange only works once the view exists.
     */
    @ViewInject(R.id.play_talkview)
    private WaveSource talkView;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_volumdisplay, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.inject(this, view);
        talkView.setWaveColor(activity.getResources().getColor(R.color.color_primary_deep));
    }

    @Override
    public void onVolumeChange(int volume) {
        // Passes the value on unchanged, with no scaling here.
        talkView.setVolume(volume);
    }
}
