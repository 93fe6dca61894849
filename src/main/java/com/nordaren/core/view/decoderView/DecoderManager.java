/*
 * Routes incoming media packets by stream type to audio, video and JPEG decoders that are bound to
 * one Renderer, and fans the init, start, stop, pause and uninit calls out to them.
 * registerRenderTarget builds the decoders chosen by DecoderType; unregisterRenderTarget tears
 * them down; onPlayStreamCallback decodes each packet. Video goes either to the hardware
 * VideoDecoder or to XmFFmpegDecoder. A hardware failure reported through onDecodeFailure is
 * stored, with its camera id or filename and its resolution, in a static list that every instance
 * reads. Later frames that match an entry take the software path. Set the camera id or filename
 * before frames arrive, because that key is what the failure list is matched against.
 */
package com.nordaren.core.view.decoderView;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.xm.logger_lib.LogEntity;
import com.xm.logger_lib.OnlyOnceInfo;
import com.xm.logger_lib.XmLoggerManager;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.model.XmSysDataDef.XmPlayStreamInfo;
import com.nordaren.core.sysInterface.OnGetDetailStreamListener;
import com.nordaren.core.sysInterface.OnJpgDecodedListener;
import com.nordaren.core.sysInterface.OnStreamRateListener;
import com.nordaren.core.view.decoderView.stream.DecodeCallback;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 媒体流解码管理器
 */

public class DecoderManager implements DecodeCallback, OutputSink {

    /**
     * Null unless the DecoderType given to registerRenderTarget includes audio, so every use is
     * null-checked and a missing audio decoder counts as failure in the chained lifecycle results.
     */
    private Decoder audioDecoder;
    /**
     * Holds a VideoDecoder; registerRenderTarget also casts the same object to SoftDecodeJudge, so
     * this field and softDecodeJudge are set and cleared together.
     */
    private PlaybackListener videoDecoder;
    private JpegDecoder jpegDecoder;
    /**
     * Created together with videoDecoder; onPlayStreamCallback decodes video only when both are
     * non-null.
     */
    private DecoderLifecycle ffmpegDecoder;

    private Renderer renderTarget;

    /**
     * 软解码硬解码识别器
     */
    private SoftDecodeJudge softDecodeJudge;

    /**
     * filename and cameraId form the key for decodeErrors; each setter clears the other, and a
     * cameraId of 0 means the filename key is used.
     */
    private String filename;
    private int cameraId;

    private OnGetDetailStreamListener detailStreamListener;
    private OnJpgDecodedListener jpgDecodedListener;
    /**
     * Ensures onGetStream fires once; reset whenever a listener is set or a render target is
     * registered.
     */
    private boolean streamCallbackSent;

    public enum DecoderType {
        //视频解码器
        VedioDecoder,
        //音频解码器
        AudioDecoder,
        //同时指定视频、音频解码器
        VedioAndAudioDecoder,
        //jpeg解码器
        JpegDecoder,
        //同时指定视频、音频、jpeg解码器
        AllDecoder,
    }

    /**
     * Static, so a resolution that failed on one instance forces software decoding on every
     * instance with the same camera id or filename.
     */
    static List<DecodeError> decodeErrors = new ArrayList<>();

    /**
     * Clearing filename makes the camera key the only one used in the match loops.
     */
    public void setCameraId(int cameraid) {
        filename = "";
        cameraId = cameraid;
    }

    /**
     * Only one of filename or cameraId is filled in, depending on the constructor; the other keeps
     * its default of null or 0.
     */
    static class DecodeError {
        String filename;
        int cameraId;
        int width;
        int height;

        DecodeError(int cameraId, int width, int height) {
            this.cameraId = cameraId;
            this.width = width;
            this.height = height;
        }

        DecodeError(String filename, int width, int height) {
            this.filename = filename;
            this.width = width;
            this.height = height;
        }

        public boolean matchesCamera(int cameraId,int width, int height){
            return this.cameraId == cameraId && this.width ==width && this.height == height;
        }

        public boolean matchesFilename(String filename, int width, int height){
            return TextUtils.equals(this.filename, filename) && this.width ==width && this.height == height;
        }
    }

    /**
     * 硬解失败时记录该分辨率，之后同样的码流改用软解
     */
    @Override
    public void onDecodeFailure(int width, int height) {
        // Records the failed resolution once per key, for example cameraId 5 at 1920x1080; a
        // second failure with the same values returns from the loop without adding anything. With
        // cameraId 0 and an empty filename, nothing is recorded.
        LogUtil.error("HardDecodeErr", "====onDecodeFailure==wid:" + width + " hei:" + height);
        for (DecodeError err : decodeErrors) {
            // The camera key takes precedence, matching the order used in isSoftDecodeRequired so
            // lookups find what was stored.
            if (cameraId != 0) {
                if (err.matchesCamera(cameraId, width, height))
                    return;
            } else if (!TextUtils.isEmpty(filename)) {
                if (err.matchesFilename(filename, width, height))
                    return;
            }
        }
        if (cameraId != 0) {
            com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().logFormat("==HardDecodeErrInfo add cameraid:{} wid:{} hei:{}",cameraId,width,height);
            decodeErrors.add(new DecodeError(cameraId, width, height));
        } else if (!TextUtils.isEmpty(filename)) {
            com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().logFormat("==HardDecodeErrInfo add mFilename:{} wid:{} hei:{}",this.filename,width,height);
            decodeErrors.add(new DecodeError(this.filename, width, height));
        }
        LogUtil.error("HardDecodeErr", "onDecodeFailure wid:" + width + " hei:" + height);
    }

    /**
     * A new listener means a new stream request, so onGetStream is allowed to fire again.
     */
    public void setDetailStreamListener(OnGetDetailStreamListener l) {
        detailStreamListener = l;
        //開始取流,重置標記
        streamCallbackSent = false;
    }

    public void setJpgDecodedListener(OnJpgDecodedListener l) {
        jpgDecodedListener = l;
    }

    /**
     * Started in startDecode and stopped in stopDecode and unitDecode; onPlayStreamCallback feeds
     * it byte counts.
     */
    private StreamRateCounter streamRateCounter = new StreamRateCounter();

    /**
     * 设置码率监听器，这里监听的码率，是获取到码流后，码率计数器统计的参数
     */
    public void addStreamRateListener(OnStreamRateListener listener) {
        streamRateCounter.setRateListener(listener);
    }

    /**
     * Returns false when no video decoder is registered, since softDecodeJudge is then null.
     */
    private boolean judgeSoftDecode(XmSysDataDef.XmPlayStreamInfo streamData) {
        boolean ret = false;

        if (softDecodeJudge != null) {
            ret = softDecodeJudge.onStreamInfo(streamData);
        }

        return ret;
    }

    /**
     * Zeroing cameraId makes the filename key active, because every check tests cameraId != 0
     * first.
     */
    public void setFilename(String filename) {
        this.filename = filename;
        this.cameraId = 0;
    }

    /**
     * Compares the lowercased build manufacturer and model against a short list of devices: one
     * entry needs both manufacturer and model to match, the others only the model. Its result is
     * used only for the 1792x1536 check in isSoftDecodeRequired.
     */
    private boolean isHardDecodeSupported() {
        boolean ret = true;
        String mode = android.os.Build.MODEL;
        String manu = android.os.Build.MANUFACTURER;
        ///不支持华为CaZ-AL10手机的硬解
        if (manu.toLowerCase().equals("huawei") && mode.toLowerCase().equals("huawei caz-al10")) {
            ret = false;
        }
        if (mode.toLowerCase().equals("oppo r9s"))
            return false;
        if (mode.toLowerCase().equals("vivo x9l"))
            return false;
        if (mode.toLowerCase().equals("oppo r11t"))
            return false;

        return ret;
    }

    /**
     * @param streamData 回调过来的码流数据。
     * @return true 当该分辨率已记录过硬解失败，或在不支持硬解的机型上收到1792x1536的码流。
     */
    public boolean isSoftDecodeRequired(XmPlayStreamInfo streamData) {
        // A global force-soft-decode setting overrides every per-stream check.
        if(AppUtils.isForceSoftDecode()){
            return true;
        }

        // Looks for a recorded hardware failure at this exact width and height under the active
        // key.
        for (DecodeError err : decodeErrors) {
            if (cameraId != 0) {
                if (err.matchesCamera(cameraId, streamData.width, streamData.height))
                    return true;
            } else if (!TextUtils.isEmpty(filename)) {
                if (err.matchesFilename(this.filename, streamData.width, streamData.height))
                    return true;
            }
        }
        // For example, a 1792x1536 stream on a listed device returns true, while the same size on
        // any other device returns false unless a failure was recorded.
        return streamData.width == 1792 && streamData.height == 1536 && !isHardDecodeSupported();
    }

    /**
     * Unregistering first stops and drops any decoders from a previous target, so calling this
     * twice never leaves two sets running. Always returns true.
     */
    public boolean registerRenderTarget(Renderer renderTarget, DecoderType decoderType) {
        this.unregisterRenderTarget();
        this.renderTarget = renderTarget;
        this.renderTarget.setDecoder(this);
        // Any type that includes video creates both the hardware and the ffmpeg decoder, both
        // drawing to the same renderer.
        if (decoderType == DecoderType.VedioDecoder || decoderType == DecoderType.VedioAndAudioDecoder || decoderType == DecoderType.AllDecoder) {
            this.videoDecoder = new VideoDecoder(renderTarget, this);
            this.softDecodeJudge = (SoftDecodeJudge) this.videoDecoder;
            this.ffmpegDecoder = new XmFFmpegDecoder(renderTarget);
        }
        if (decoderType == DecoderType.AudioDecoder || decoderType == DecoderType.VedioAndAudioDecoder || decoderType == DecoderType.AllDecoder) {
            this.audioDecoder = new XmAudioDecoder();
        }

        if (decoderType == DecoderType.JpegDecoder || decoderType == DecoderType.AllDecoder) {
            this.jpegDecoder = new JpegFrameDecoder(renderTarget);
        }

        // A fresh target restarts the once-only onGetStream notification.
        streamCallbackSent = false;
        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==registerRenderTarget");
        return true;
    }

    /**
     * Each decoder is stopped, then uninitialized, then nulled; the renderer is detached and its
     * rendering disabled last. Every step is null-checked, so this is harmless when nothing is
     * registered, and it always returns true.
     */
    public boolean unregisterRenderTarget() {
        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==unregisterRenderTarget begin");
        if(videoDecoder!=null){
            videoDecoder.stopDecode();
            videoDecoder.unitDecode();
            videoDecoder = null;
            softDecodeJudge = null;
        }
        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==unregisterRenderTarget mVedioDecoder stoped");
        if(ffmpegDecoder!=null){
            ffmpegDecoder.stopDecode();
            com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==unregisterRenderTarget mFFmpegDecoder stop_decode");
            ffmpegDecoder.unitDecode();
            ffmpegDecoder = null;
        }
        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==unregisterRenderTarget mFFmpegDecoder stoped");
        if(audioDecoder!=null){
            audioDecoder.stopDecode();
            audioDecoder.unitDecode();
            audioDecoder = null;
        }
        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==unregisterRenderTarget mAudioDecoder stoped");
        if (jpegDecoder != null) {
            jpegDecoder.stopDecode();
            jpegDecoder.unitDecode();
            jpegDecoder = null;
        }
        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==unregisterRenderTarget mJpgDecoder stoped "+renderTarget);
        if (renderTarget != null) {
            // Clears the renderer's back-reference set in registerRenderTarget.
            renderTarget.setDecoder(null);
            renderTarget.setRenderEnable(false);
            renderTarget = null;
        }
        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==unregisterRenderTarget");
        return true;
    }

    @Override
    public boolean initDecode() {
        // The JPEG decoder is not initialized here; it only decodes in onPlayStreamCallback.
        // Example: audio init true and video init false gives false.
        boolean ret = true;
        // With no audio decoder the result is false. Video and ffmpeg initDecode are still
        // called.
        if (this.audioDecoder != null) {
            ret = this.audioDecoder.initDecode();
        } else {
            ret = false;
        }

        if (this.videoDecoder != null) {
            // Parses as (init && ret) ? true : false, and init runs first, so a false ret never
            // skips the call.
            ret = this.videoDecoder.initDecode() && ret ? true : false;
        }
        if (ffmpegDecoder != null)
            ret = ffmpegDecoder.initDecode() && ret ? true : false;
        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==init_decode");
        return ret;
    }

    public void setRenderEnabled(boolean enabled) {
        if (this.renderTarget != null) {
            this.renderTarget.setRenderEnable(enabled);
        }
    }

    @Override
    public boolean startDecode() {
        // The rate counter starts before the decoders. Their return values are ignored, so this
        // always returns true.
        streamRateCounter.start();
        if (this.audioDecoder != null) {
            this.audioDecoder.startDecode();
        }

        if (this.videoDecoder != null) {
            this.videoDecoder.startDecode();
        }

        if (this.ffmpegDecoder != null) {
            ffmpegDecoder.startDecode();
        }

        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==start_decode");
        return true;
    }

    @Override
    public boolean stopDecode() {
        // Stops the rate counter first, so byte counting ends even if a decoder stop fails.
        streamRateCounter.stop();
        boolean ret = true;
        // Same chaining as initDecode: every decoder's stopDecode is called even once ret is
        // false. The ffmpeg release below still runs.
        if (this.audioDecoder != null) {
            ret = this.audioDecoder.stopDecode();
        } else {
            ret = false;
        }

        if (this.videoDecoder != null) {
            ret = this.videoDecoder.stopDecode() && ret ? true : false;
        }

        if (this.ffmpegDecoder != null) {
            // The cast holds because registerRenderTarget only ever assigns an XmFFmpegDecoder
            // here. Release runs right after stop, whatever stop returned.
            ret = this.ffmpegDecoder.stopDecode() && ret ? true : false;
            ((XmFFmpegDecoder) this.ffmpegDecoder).release();
        }

        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==stop_decode");
        return ret;
    }


    @Override
    public boolean unitDecode() {
        // Uninitializes the decoders but keeps the fields; only unregisterRenderTarget nulls them.
        streamRateCounter.stop();
        boolean ret = true;
        if (this.audioDecoder != null) {
            ret = this.audioDecoder.unitDecode();
        } else {
            ret = false;
        }

        if (this.videoDecoder != null) {
            ret = this.videoDecoder.unitDecode() && ret ? true : false;
        }

        if (this.ffmpegDecoder != null){
            ret = this.ffmpegDecoder.unitDecode() && ret ? true : false;
        }

        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().log("==unit_decode");
        return ret;
    }


    @Override
    public boolean pauseDecode(boolean pauseImg) {
        // Passes pauseImg unchanged to each decoder; the result is chained as in initDecode, and
        // false without an audio decoder.
        boolean ret = true;
        if (this.audioDecoder != null) {
            ret = this.audioDecoder.pauseDecode(pauseImg);
        } else {
            ret = false;
        }

        if (this.videoDecoder != null) {
            ret = this.videoDecoder.pauseDecode(pauseImg) && ret ? true : false;
        }
        if (this.ffmpegDecoder != null)
            ret = this.ffmpegDecoder.pauseDecode(pauseImg) && ret ? true : false;
        com.nordaren.core.sys.XmSystemImpl.getFileInstance().getLogger().logFormat("==pause_decode　{}", pauseImg);
        return ret;
    }

    /**
     * Returns false only when no audio decoder is registered, so the caller can tell the flag had
     * no effect.
     */
    public boolean setAudioEnabled(boolean enabled) {
        if (this.audioDecoder == null) {
            return false;
        }
        this.audioDecoder.setEnabled(enabled);
        return true;
    }

    public boolean isAudioDecoderReady() {
        if (this.audioDecoder == null) {
            return false;
        }
        return this.audioDecoder.isReady();
    }

    @Override
    public boolean isNeedStreamCallback(XmPlayStreamInfo info) {
        // Returns false exactly when isSoftDecodeRequired returns true.
        return !isSoftDecodeRequired(info);
    }

    @Override
    public boolean isVedioNeedSoftDecoder(XmPlayStreamInfo info) {
        // After the force and recorded-failure checks, the video decoder acting as SoftDecodeJudge
        // has the final say.
        if(AppUtils.isForceSoftDecode()){
            return true;
        }
        if (isSoftDecodeRequired(info)) {
            return true;
        }
        return judgeSoftDecode(info);
    }

    @Override
    public boolean isReadyToCallback(int streamType) {
        // Only types 2 and 3 are audio-gated; every other type, or a missing audio decoder,
        // reports ready.
        if (streamType != 2 && streamType != 3) {
            return true;
        }

        if (this.audioDecoder != null) {
            return this.audioDecoder.isReadyToCallback();
        }

        return true;
    }

    @Override
    public boolean onPlayStreamCallback(final XmPlayStreamInfo streamData) {
        // Types 2 and 3 go to audio, 0 and 1 to video, and 8 to JPEG; any other type returns
        // false. Exceptions are caught and reported as true.
        try {
            boolean ret1 = false;
            byte[] buffdata = null;

            //byteBuffer为null时，复制一份buff数据
            if (streamData.buffersize > 0 && streamData.byteBuffer == null && streamData.buff != null) {
                buffdata = new byte[streamData.buffersize];
                System.arraycopy(streamData.buff, 0, buffdata, 0, streamData.buffersize);
                streamData.buff = buffdata;
            }
            if (streamData.streamType == 2) {
                ret1 = this.audioDecoder == null ? true : this.audioDecoder.decode(streamData);
                if (buffdata != null) {
                    this.streamRateCounter.addAudioBytes(buffdata.length);
                }
            } else if (streamData.streamType == 3) {
                ret1 = this.audioDecoder == null ? true : this.audioDecoder.decode(streamData);
                if (buffdata != null) {
                    this.streamRateCounter.addAudioBytes(buffdata.length);
                }
            } else if (streamData.streamType == 0 || streamData.streamType == 1) {
                if (streamData.streamType == 0) {
                    // The flag is set only when a listener exists, so a listener attached later
                    // still gets its one onGetStream.
                    if (!streamCallbackSent ) {
                        if (detailStreamListener != null) {
                            detailStreamListener.onGetStream();
                            //notify once
                            streamCallbackSent = true;
                        }
                    }
                    if (detailStreamListener != null) {
                        detailStreamListener.onGetDetailStream(0,streamData.encryptType);
                    }

                    // Type 0 is logged as an I-frame count and type 1 as a P-frame count, each
                    // under both the realplay and playback entities.
                    XmLoggerManager.record(LogEntity.Realplay, new OnlyOnceInfo("iframecount", ""));
                    XmLoggerManager.record(LogEntity.Playback, new OnlyOnceInfo("iframecount", ""));
                } else {
                    XmLoggerManager.record(LogEntity.Realplay, new OnlyOnceInfo("pframecount", ""));
                    XmLoggerManager.record(LogEntity.Playback, new OnlyOnceInfo("pframecount", ""));
                }
                // Without both video decoders the packet is not decoded but still returns true and
                // is still counted.
                if (this.videoDecoder != null && this.ffmpegDecoder != null) {
                    ret1 = false;
                    // With encryptType 1 nothing is decoded and ret1 stays false; the renderer is
                    // still told about the encryption below.
                    if (streamData.encryptType != 1) {
                        // Software path: hardware decoding stops, ffmpeg decodes the packet, and
                        // the renderer switches to ffmpeg output unless its decode mode is 1.
                        if (isSoftDecodeRequired(streamData)) {
                            this.videoDecoder.stopDecode();
                            this.ffmpegDecoder.startDecode();
                            ret1 = this.ffmpegDecoder.decode(streamData);
                            if (this.renderTarget != null) {
                                if (this.ffmpegDecoder.getDecodeMode() != 1)
                                    this.renderTarget.setDecodeWithFFmpeg(true);
                            }
                        } else {
                            boolean needJudgeSoftDecode;
                            // When the judge returns true, hardware still decodes the packet and
                            // ffmpeg is also started; when it returns false, ffmpeg is stopped and
                            // the renderer is switched back to hardware output.
                            needJudgeSoftDecode = judgeSoftDecode(streamData);

                            if (!needJudgeSoftDecode) {
                                //停止软解码
                                this.ffmpegDecoder.stopDecode();
                            }
                            this.videoDecoder.startDecode();
                            ret1 = this.videoDecoder.decode(streamData);
                            if (needJudgeSoftDecode) {
                                this.ffmpegDecoder.startDecode();
                                if (this.renderTarget != null) {
                                    if (this.ffmpegDecoder.getDecodeMode() != 1)
                                        this.renderTarget.setDecodeWithFFmpeg(true);
                                }
                            } else if(this.renderTarget != null) {
                                this.renderTarget.setDecodeWithFFmpeg(false);
                            }
                        }
                    }
                    if(this.renderTarget != null){
                        this.renderTarget.setEncryption(streamData.encryptType==1);
                    }
                } else {
                    ret1 = true;
                }

                // Counted from buffersize for every video packet, whether it was decoded, skipped
                // for encryption, or copied.
                this.streamRateCounter.addVideoBytes(streamData.buffersize);
            } else if (streamData.streamType == 8) {
                // With no JPEG decoder the packet is accepted as true; otherwise ret1 stays false
                // and the call returns false after the bitmap is handed to the listener.
                if (this.jpegDecoder == null) return true;
                Bitmap bmp = this.jpegDecoder.decode(streamData);
                if (jpgDecodedListener != null) {
                    jpgDecodedListener.onJpgDecoded(bmp);
                }
            }

            return ret1;
        }catch (Exception e){
            // Swallowing the exception and returning true keeps the stream callback running after
            // a failed packet.
            e.printStackTrace();
            return true;
        }
    }
}
