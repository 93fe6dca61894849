/*
 * Wraps hardware video decoding in a small lifecycle: init() and start() raise the state and
 * launch a DecodeLoop on its own thread, decodeFrame() is fed each stream packet, and stop() and
 * release() tear everything down. decodeFrame builds a MediaCodecWrapper from the sps and pps of
 * the first usable stream-type-0 packet, and rebuilds it in the other of two slots when the frame
 * size changes. It then queues input and polls output on the caller's thread. needKeyFrame and the
 * renderer's frame-ready flag are shared by onStreamInfo, start and decodeFrame. Every lifecycle
 * and decode method except onStreamInfo is synchronized on the instance.
 */
package com.nordaren.core.view.decoderView;

import android.media.MediaCodec;
import android.util.SparseArray;

import com.nordaren.core.event.XmSysEventDistributor;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.view.decoderView.decoder.DecoderConfig;
import com.nordaren.core.view.decoderView.base.DecoderState;

/**
 * 功能描述：视频解码模块
 */

public class VideoDecoder implements DecoderConfig, PlaybackListener, SoftDecodeJudge {

    /**
     * Supplies the render surface for each codec slot and receives frame-ready and decoder events;
     * release() sets it to null.
     */
    private Renderer listener;

    /**
     * The codec that decodeFrame feeds. It stays null until a usable stream-type-0 packet builds
     * one, and goes back to null when its surface is released or invalid, or when stop() runs.
     */
    private MediaCodecWrapper currentCodec;
    /**
     * Codecs keyed by slot (1 or 2, see codecSlot); createCodec releases and replaces any entry
     * already in a slot, and release() frees every entry still held.
     */
    private SparseArray<MediaCodecWrapper> codecs = new SparseArray<>();
    private DecodeLoop decodeLoop;
    private Thread decodeThread;

    /**
     * States are compared by level: start needs at least Init, and setPaused and stop need at
     * least Start.
     */
    private DecoderState state = DecoderState.State_NoInit;

    private boolean paused = false;
    /**
     * True while output must not yet be shown. It is set on start and on a new codec or size
     * change, and cleared only after output arrives more than 5 s after lastOutputTime. While it
     * is true, 256 is added to the input flags.
     */
    private boolean needKeyFrame = true;
    /**
     * Wall-clock millis that start the 5 s wait before output is shown; reset by start() and
     * whenever a new codec is fed its first config buffer.
     */
    private long lastOutputTime = 0;
    private long frameTimestamp = 0;     //当前帧时间戳
     long bufferTimeoutUs = 150000;

    private boolean released = false;

    private boolean flushed = false;
    private int codecSlot = 0; // 0: none 1:primary 2:secondary;
    FrameStats frameStats;
    OutputSink outputSink;

    public VideoDecoder(Renderer renderer, OutputSink outputSink){
        listener = renderer;
        this.outputSink = outputSink;
        frameStats = new FrameStats(outputSink);
    }

    /**
     * Builds and initialises a wrapper on the slot's render surface, stores it in codecs and hands
     * it to decodeLoop. Returns null if the surface is missing, invalid or released, or if init()
     * returns false or throws. Needs start() to have created decodeLoop.
     */
    private MediaCodecWrapper createCodec(byte[]sps, byte[]pps, int width, int height, int index){
        if(codecs.get(index) == null){
            RenderSurface rsurface =  listener.getRenderSurface(index);

            if(rsurface == null) {
                return null;
            }

            if(!rsurface.getSurface().isValid() || rsurface.isReleased()) {
                return null;
            }

            MediaCodecWrapper wrapper = new MediaCodecWrapper(rsurface, width, height, sps, pps);
            boolean savedate = false;
            try {
                savedate = wrapper.init();
            }catch (Exception e){
                e.printStackTrace();
            }

            if(savedate){
                XmSystemImpl.getFileInstance().getLogger().log(" getNewCodec " + width + " " + height + " success "+index);
                codecs.put(index, wrapper);

                decodeLoop.setCodec(wrapper);
                /**设置标记*/
                StateFlags.markCoderBuilt();
                return wrapper;
            }else{
                return null;
            }
        }else{

            // The slot already holds a codec: release it first, then build the replacement the
            // same way.
            MediaCodecWrapper ret;
            codecs.get(index).release();

            RenderSurface rsurface =  listener.getRenderSurface(index);

            if(rsurface == null) {
                return null;
            }

            if(!rsurface.getSurface().isValid() || rsurface.isReleased()) {
                return null;
            }

            ret = new MediaCodecWrapper(rsurface, width, height, sps, pps);
            boolean savedate = false;
            try {
                savedate = ret.init();
            }catch (Exception e){
                e.printStackTrace();
            }

            if(savedate){
                StateFlags.markCoderBuilt();
                XmSystemImpl.getFileInstance().getLogger().log(" getNewCodec  replace index 0 ##" + width + " " + height + " success");
                decodeLoop.setCodec(ret);
                codecs.put(index, ret);
                return ret;
            }else{
                return null;
            }
        }

    }

    /**
     * Sends a debug code and number through the system event distributor; decodeFrame uses it with
     * 34, 35 and 36.
     */
    private void reportEvent(String code, int nParam){
        ((XmSysEventDistributor)(XmSystemImpl.getInstance().xmGetSysEventDistributor())).sendDebugEvent(code, nParam);
    }

    @Override
    public synchronized boolean init() {
        if (state.level >= DecoderState.State_Init.level)
            return true;
        state = DecoderState.State_Init;
        return true;
    }

    @Override
    public boolean onStreamInfo(XmSysDataDef.XmPlayStreamInfo xmPlayStreamInfo) {
        if (xmPlayStreamInfo.streamType == 0 && xmPlayStreamInfo.width != 0 && xmPlayStreamInfo.height != 0) {
            if(currentCodec == null || !currentCodec.matchesSize(xmPlayStreamInfo.width, xmPlayStreamInfo.height)) {
                needKeyFrame = true;
                listener.setFrameReady(false);
                return true;
            }else {
                return needKeyFrame;
            }

        }
        return needKeyFrame;
    }

    @Override
    public synchronized boolean setPaused(boolean paused) {
        if (state.level < DecoderState.State_Start.level)
            return false;
        this.paused = paused;
        state = this.paused ? DecoderState.State_pause : DecoderState.State_Start;
        return true;
    }

    @Override
    public synchronized boolean start() {
        if (state.level < DecoderState.State_Init.level)
            return false;

        if (state.level >= DecoderState.State_Start.level)
            return true;

        paused = false;

        frameStats.reset();
        decodeLoop = new DecodeLoop(frameStats);
        decodeThread = new Thread(decodeLoop);
        decodeThread.start();

        state = DecoderState.State_Start;

        // Clears the flags that markFrameInputted and markCoderBuilt set later.
        StateFlags.reset();

        needKeyFrame = true;
        listener.setFrameReady(false);
        lastOutputTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Always returns true. Packets that arrive outside State_Start (including while paused), or
     * before any codec exists, are dropped.
     */
    @Override
    public synchronized boolean decodeFrame(XmSysDataDef.XmPlayStreamInfo info) {
        long now = System.currentTimeMillis();

        if(state != DecoderState.State_Start) {
            return true;
        }
        boolean isCodecCreated = false;
        try {
            // A codec whose surface has gone away is detached from the loop and released, so the
            // next config packet can build a new one.
            if(currentCodec != null && (currentCodec.getRenderSurface().isReleased() || !currentCodec.getRenderSurface().getSurface().isValid())){
                XmSystemImpl.getFileInstance().getLogger().logFormat(" ### vedio decode　isDiscard：{} isValid:{}", currentCodec.getRenderSurface().isReleased(), currentCodec.getRenderSurface().getSurface().isValid());
                decodeLoop.setCodec(null);
                currentCodec.release();
                currentCodec = null;
            }

            // Starts true when no codec exists. After the block below it stays true only if this
            // packet built a codec, which then arms the key-frame wait once the packet is queued.
            if(this.currentCodec == null) isCodecCreated = true;

            if ((info.streamType == 0) && (info.width != 0) && (info.height != 0)
                    && (info.sps != null) && (info.pps != null) ) {
                /**设置标记*/
                StateFlags.markFrameInputted();


                reportEvent("---GetVedioIframe--", 34);
                if (currentCodec == null) {
                    codecSlot = 1;
                    frameStats.reset();
                    currentCodec = createCodec(info.sps, info.pps, info.width, info.height, codecSlot);
                    isCodecCreated = currentCodec != null;
                    if (currentCodec == null) {
                        isCodecCreated = false;
                        frameStats.onCodecCreateFailed(info.width, info.height);
                    } else {
                        reportEvent("---mCurMediaCodecCreate--", 35);
                        listener.onDecoderEvent(0, codecSlot);
                        frameStats.onCodecCreated(info.width, info.height);
                    }
                }else{
                    // On a size change the slots alternate. For example, 1280x720 in slot 1 is
                    // followed by 1920x1080 in slot 2, and a later size goes back to slot 1, where
                    // createCodec releases the codec still stored there.
                    if(!currentCodec.matchesSize(info.width, info.height)){
                        if(codecSlot == 1){
                            codecSlot =2;
                        }else{
                            codecSlot = 1;
                        }

                        frameStats.reset();
                        currentCodec = createCodec(info.sps, info.pps, info.width, info.height, codecSlot);
                        isCodecCreated = currentCodec != null;
                        if (currentCodec == null) {
                            isCodecCreated = false;
                            frameStats.onCodecCreateFailed(info.width, info.height);
                            decodeLoop.setCodec(null);
                        } else {
                            reportEvent("---mCurMediaCodecCreate--", 36);
                            listener.onDecoderEvent(6, codecSlot);
                            frameStats.onCodecCreated(info.width, info.height);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return true;
        }

        if(currentCodec == null) {
            return true;
        }

        decodeLoop.setFps(info.fps);

        int flags = 0;
        if (needKeyFrame) {
            flags |= 256;
        }

        int wret = 0;
        // Stream-type-0 packets are queued with BUFFER_FLAG_CODEC_CONFIG, other packets with flag
        // value 3.
        if(info.streamType == 0){
            wret = currentCodec.queueInput(info.buff, 0, info.buff.length, info.width, info.height, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, flags);
            if (isCodecCreated) {
                needKeyFrame = true;
                listener.setFrameReady(false);
                lastOutputTime = System.currentTimeMillis();
            }
        }else{
            wret = currentCodec.queueInput(info.buff, 0, info.buff.length, info.width, info.height, 3, flags);
        }

        int ret = 0;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Output is polled on this thread right after each input, passing whether a key frame is
        // no longer awaited.
        ret = currentCodec.dequeueOutput(!needKeyFrame, bufferInfo);
        if (ret >= 0) {
            frameStats.onFrameDecoded();

            // Example: if start() ran at t, output at t+5001 ms clears needKeyFrame, but output at
            // t+4000 ms does not.
            if (System.currentTimeMillis() - lastOutputTime > 5000) {
                if(needKeyFrame) {
                    needKeyFrame = false;
                }

                // drain output until a buffer without timestamp appears
                if(bufferInfo.presentationTimeUs != 0){
                    while(currentCodec.dequeueOutput(!needKeyFrame, bufferInfo) >= 0 && bufferInfo.presentationTimeUs != 0){
                    }
                }

                // The frame is marked ready only when the last dequeued buffer has
                // presentationTimeUs 0; otherwise the renderer stays not ready until a later
                // output meets this.
                if(bufferInfo.presentationTimeUs == 0){
                    listener.setFrameReady(true);
                }
            }
        }

        // A -4 from either call is only counted in frameStats, and decoding carries on.
        if (ret == -4) {
            frameStats.onOutputFailed();
        }

        if (wret == -4) {
            frameStats.onInputFailed(info.width, info.height);
        }


        if(wret >= 0 && info.streamType == 0){
            frameStats.onKeyFrameQueued(info.width, info.height);
        }

        return true;
    }


    /**
     * Needs Start or above. It notifies the renderer with event (0, 0), detaches and quits the
     * loop, stops the current codec, then joins the decode thread; join() comes after quit() so
     * the thread has already been told to end. Codecs in the slot map stay there until release().
     */
    @Override
    public synchronized boolean stop() {

        if (state == DecoderState.State_Stop)
            return true;

        {
            if(state.level < DecoderState.State_Start.level) return false;

                XmSystemImpl.getFileInstance().getLogger().log("stop_decode----stop_decodestop_decode- over------ 1 ");
            listener.onDecoderEvent(0, 0);
                XmSystemImpl.getFileInstance().getLogger().log("stop_decode----stop_decodestop_decode- over------ 2 ");
            decodeLoop.setCodec(null);
                XmSystemImpl.getFileInstance().getLogger().log("stop_decode----stop_decodestop_decode- over------ 3 ");

            decodeLoop.quit();
                XmSystemImpl.getFileInstance().getLogger().log("stop_decode----stop_decodestop_decode- over------ 4 ");

            if( currentCodec != null){
                    currentCodec.stop();
                currentCodec = null;
            }
                XmSystemImpl.getFileInstance().getLogger().log("stop_decode---stop_decodestop_decode- over------ 5 ");
            try {
                decodeThread.join();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (frameStats != null)
                frameStats.reset();

            state = DecoderState.State_Stop;
                XmSystemImpl.getFileInstance().getLogger().log("stop_decode----stop_decodestop_decode- over------  ");
            return true;
        }
    }

    /**
     * Calls stop() and ignores its result, which is false if decoding never started. It then drops
     * the listener, releases every codec still in the slot map and returns to NoInit, so init()
     * can run again.
     */
    @Override
    public synchronized boolean release() {
        if (state == DecoderState.State_NoInit)
            return true;


        stop();

        listener = null;

        for (int i = 0; i < codecs.size(); i++) {
            int key = codecs.keyAt(i);
            // get the object by the key.
            MediaCodecWrapper m = codecs.get(key);
            if (m == null)
                continue;
            m.release();
        }

        state = DecoderState.State_NoInit;
        return true;
    }
}
