/*
 * Declares the live-video control contract for a camera: it merges the screenshot, control,
 * recording, bitrate-calculation and interceptor interfaces, and adds starting a stream into a
 * DecoderView, image capture, thumbnails, stream-mode switching with change listeners, and a JPEG
 * tail getter.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.view.decoderView.DecoderView;

/**
 * 摄像机实时视频流通用控制接口
 */
public interface IXmRealplayCameraCtrl extends INordaRenCaptureCtrl,/**截图相关**/
        INordaRenCtrl,
        INordaRenRecordCtrl,/**视频录像**/
        INordaRenStreamCalculator,/**码流计算**/
        IXmIntercepter/**拦截器**/ {

    /**
     * 开始拉视频流
     *
     * @param view         视频显示控件
     * @param channel      通道号
     * @param mode         清晰度
     * @param resultbacker 结果回调
     */
    public boolean xmStart(DecoderView view, int channel, int mode, OnXmStartResultListener resultbacker);

    /**
     * The captured result comes back as a String through resultbacker, not as the return value.
     */
    public boolean xmCapture(String savePath, String hd_filename, int hd_width, int phone_height, int quality, OnXmListener<String> resultbacker);

    public boolean  xmThumbnail(String path, String filename ,String ret_name ,OnXmListener<String> caller);


    public boolean xmSwitchStream(XmStreamMode mode, OnXmSimpleListener ls);

    public XmStreamMode getStreamMode();

    /**
     * Pair each registration with unregisterOnStreamModeChangeListener on the same listener
     * object.
     */
    public void registerOnStreamModeChangeListener(OnStreamModeChangeListener aOnStreamModeChangeListener);

    public void unregisterOnStreamModeChangeListener(OnStreamModeChangeListener aOnStreamModeChangeListener);

    /**
     * 获取截取缩略图尾
     *
     * @return 缩略图尾数据
     */
    public byte[] xmGetJpgTail();





}
