/*
 * Renders video frames that decoders write into two SurfaceTexture-backed Surfaces, plus static
 * images (a 2D texture, a panorama and a time board), through a native GL renderer. Calls from
 * other threads that change render state wrap the change in a DrawTask, put it on taskQueue and
 * call waitDone; onDrawFrame drains that queue on the GL thread before drawing, so these fields
 * are changed on the GL thread. onSurfaceCreated builds slots 1 and 2 and clears surfaceLost,
 * getSurface hands their RenderSurfaces to decoders, and rebuildTextureSurface asks onDrawFrame to
 * recreate them, waiting up to 200 ms on frameLock. A frame arriving on the target slot makes it
 * current and selects draw mode 0; frameTicker, started by switchTexture, makes the target current
 * after 2 s if no frame arrives first.
 */
package com.nordaren.core.view.decoderView;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.Surface;

import com.xm.logger_lib.ActionTracker;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.KeyValue;
import com.nordaren.core.log.Logger2;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.view.decoderView.decoder.DecoderConfig;
import com.nordaren.utils.FrameResources;
import com.nordaren.utils.timer.RepeatTimer;
import com.nordaren.utils.log.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class StreamRenderer implements GLSurfaceView.Renderer , Renderer{
    /**
     * Built in the constructor with the GL ES version the device reports; it owns the texture ids
     * and the draw mode that the rest of the class reads.
     */
    XmGLNative nativeRenderer;
    private GLSurfaceView glView;
    private Context context;
    private DecoderConfig decoder;
    /**
     * initSurfaces fills keys 1 and 2 only, so lookups for other indices accepted by
     * isValidTexIndex return null and are skipped.
     */
    protected SparseArray<TextureSlot> textureSlots = new SparseArray<>();
    private Logger2 logger = XmSystemImpl.getFileInstance().getMgrClient();
    private boolean paused = true;
    /**
     * Starts true and stays true until onSurfaceCreated. While it is set, getSurface returns null
     * and onDrawFrame stops right after clearing the screen.
     */
    private boolean surfaceLost = true;
    /**
     * Handshake flag: rebuildTextureSurface sets it, and onDrawFrame clears it under frameLock
     * after recreating the surfaces.
     */
    boolean rebuildPending = false;
    private final Object frameLock = new Object();
    private RenderHook renderHook = null;
    boolean renderEnabled = true;
    boolean encrypted = false;
    private boolean drawErrorReported = false;
    BlockingQueue<RenderTask> taskQueue = new LinkedBlockingDeque<>();
    /**
     * Slot whose SurfaceTexture is latched each frame. It starts at 0, which has no slot, so
     * nothing is latched until a switch or a frame arrival changes it.
     */
    private int currentTexId = 0;
    private int targetTexId;
    private String texPath = null;
    private byte[] texBytes = null;
    private Bitmap texBitmap = null;
    private boolean clearPending = false;
    /**
     * Each image setter keeps exactly one of texPath, texBytes and texBitmap non-null, so this
     * flag triggers at most one upload.
     */
    private boolean texDirty = false;
    private boolean panoDirty = false;
    private boolean extraDirty = false;
    /**
     * Starts as an empty string rather than null, so initSurfaces passes it to the panorama upload
     * even before setPanoPath is called.
     */
    private String panoPath =  "";
    Bitmap timeBoardBitmap;
    private final Object timeBoardLock = new Object();
    private boolean texImagePending;
    private DrawCallback drawCallback;
    private boolean decodeWithFFmpeg = false;
    private boolean streamRenderEnabled = true;
    private FrameAvailableListener frameListener = new FrameAvailableListener();

    /**
     * Each tick queues a DrawTask that makes targetTexId current and then calls waitDone on the
     * timer's thread. Image and panorama setters stop it, and so does a frame arriving on the
     * target slot.
     */
    RepeatTimer frameTicker = new RepeatTimer(false) {
        @Override
        public void onTimer() {
            try {
                RenderTask drawtask = new DrawTask(new RenderTask.TaskListener() {
                    @Override
                    public void onExecute() {
                        if (isValidTexIndex(targetTexId))
                            currentTexId = targetTexId;
                    }
                });
                taskQueue.put(drawtask);
                drawtask.waitDone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * getGlEsVersion returns text such as "3.2", which becomes 3.2f; if parsing fails, 2.0f is
     * kept.
     */
    public StreamRenderer(Context context, GLSurfaceView glView) {
        this.glView = glView;
        this.context = context;
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo info = am.getDeviceConfigurationInfo();
        float version = 2.0f;
        try {
            version = Float.valueOf(info.getGlEsVersion());
            XmSystemImpl.getFileInstance().getMgrClient().log("==opengl version fromAc:"+info.getGlEsVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        nativeRenderer = new XmGLNative(version);
    }

    /**
     * For each slot that has a SurfaceTexture, it fires the RenderSurface's release callback,
     * marks it released so holders can check isReleased, and detaches the frame listener. Only
     * when release is true is the SurfaceTexture itself freed. The slots stay in the map.
     */
    private void releaseSlots(boolean release){
        for (int i = 0; i < textureSlots.size(); i++) {
            int index = textureSlots.keyAt(i);
            TextureSlot slot = textureSlots.get(index);
            if (slot == null || slot.surfaceTexture == null)
                continue;
            RenderSurface surface = slot.renderSurface;
            surface.release();
            surface.setReleased(true);
            slot.surfaceTexture.setOnFrameAvailableListener(null);
            if (release)
                slot.surfaceTexture.release();
        }
    }

    private boolean isValidTexIndex(int texIndex) {
        // Accepts indices 0 through 5.
        return texIndex >= 0 && texIndex < 6;
    }

    /**
     * Runs on the GL thread from onSurfaceCreated. It creates the two stream slots, then uploads
     * again every static image it still holds, so they are restored in the new GL context.
     */
    private void initSurfaces() {
        SurfaceTexture surfaceTexture;
        // Both slots get the same texture id, each with its own SurfaceTexture and Surface.
        int texture = nativeRenderer.getStreamTextureId(false);
        TextureUploader.trace("gen texture id");
        surfaceTexture = new ExternalSurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(frameListener);
        textureSlots.put(1,
                new TextureSlot(texture, surfaceTexture, new Surface(surfaceTexture)));

        LogUtil.error("RenderLife", "---initSurfaceInfoFromNative---2");
        surfaceTexture = new ExternalSurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(frameListener);
        textureSlots.put(2,
                new TextureSlot(texture, surfaceTexture, new Surface(surfaceTexture)));
        int paddingOrFrame = nativeRenderer.getBorderTextureId();
        int resId = FrameResources.getResourceId(context, "xm_frame");
        // The border image is uploaded only when the resource lookup finds it.
        if (resId >= 0)
            TextureUploader.uploadFrame(context, paddingOrFrame, resId);

        if (panoPath != null)
            TextureUploader.uploadPath(context, nativeRenderer.getPanoTextureId(), panoPath);
        if(timeBoardBitmap != null){
            // The bitmap is checked again while holding the lock that guards it.
            synchronized (timeBoardLock) {
                if(timeBoardBitmap != null)
                    TextureUploader.uploadBitmap(nativeRenderer.getTimeTextureId(), timeBoardBitmap);
            }
        }
        if (panoPath != null) {
            TextureUploader.uploadPath(context, nativeRenderer.getPanoTextureId(), panoPath);
        }

        // The setters leave at most one of these three sources non-null, so at most one of them is
        // uploaded.
        if (texPath != null)
            TextureUploader.uploadPath(context, nativeRenderer.get2DTextureId(), texPath);

        if (texBytes != null) {
            TextureUploader.uploadBytes(context, nativeRenderer.get2DTextureId(), texBytes);
        }

        if (texBitmap != null) {
            TextureUploader.uploadBitmap(nativeRenderer.get2DTextureId(), texBitmap);
        }
    }

    /**
     * Parses the GL_VERSION string, e.g. "OpenGL ES 3.2 vendor" splits into four tokens and the
     * third gives 3.2f. With fewer than three tokens, a parse error, or a null string (the
     * exception is caught), it returns 2.0f.
     */
    private float parseGlVersion() {
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        float result = 2.0f;
        try {
            String[] parts = version.split(" ");
            if (parts != null && parts.length >= 3) {
                String versionStr = parts[2];
                result = Float.valueOf(versionStr);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Clears each slot's dirty flag, so a draw in YUV mode waits for a fresh frame, then releases
     * both SurfaceTextures. It runs on the caller's thread, not through taskQueue.
     */
    public void pause() {
        paused = true;
        for (int i = 0; i < textureSlots.size(); i++) {
            int index = textureSlots.keyAt(i);
            TextureSlot slot = textureSlots.get(index);
            if (slot == null)
                continue;

            slot.dirty = false;
        }
        releaseSlots(true);
    }

    public void setDrawCallback(DrawCallback callback) {
        drawCallback = callback;
    }

    public void setRenderHook(RenderHook hook) {
        renderHook = hook;
    }

    @Override
    public boolean switchTexture(final int curTex, final int targetTex) {
        try {
            RenderTask drawtask = new DrawTask(new RenderTask.TaskListener() {
                @Override
                public void onExecute() {
                    boolean switched = false;
                    if (isValidTexIndex(curTex)) {
                        currentTexId = curTex;
                        switched = true;
                    }
                    if (isValidTexIndex(targetTex)) {
                        targetTexId = targetTex;
                        switched = true;
                    }
                    if (switched){
                        frameTicker.stop();
                        frameTicker.scheduleRepeating(2000, false);
                    }
                }
            });

            taskQueue.put(drawtask);
            drawtask.waitDone();
        } catch (Exception ex) {
        }

        return true;
    }

    @Override
    public boolean setTexBitmap(final Bitmap bitmap) {
        try {
            RenderTask drawtask = new DrawTask(new RenderTask.TaskListener() {
                @Override
                public void onExecute() {
                    texPath = null;
                    texDirty = true;
                    texBytes = null;
                    texBitmap = bitmap;
                    frameTicker.stop();
                    nativeRenderer.setDrawMode(1);
                    clearPending = false;
                }
            });

            taskQueue.put(drawtask);
            drawtask.waitDone();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        glView.postInvalidate();
        return true;
    }

    public synchronized boolean isTimeAvailable(Time hour) {
        return true;
    }

    @Override
    public boolean setTexPath(final String path) {
        try {
            RenderTask drawtask = new DrawTask(new RenderTask.TaskListener() {
                @Override
                public void onExecute() {
                    texPath = path;
                    texDirty = true;
                    texBytes = null;
                    texBitmap = null;
                    frameTicker.stop();
                    nativeRenderer.setDrawMode(1);
                    clearPending = false;
                }
            });

            taskQueue.put(drawtask);
            drawtask.waitDone();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        glView.postInvalidate();
        return true;
    }

    @Override
    public boolean setTexBytes(final byte[] bytes) {
        try {
            RenderTask drawtask = new DrawTask(new RenderTask.TaskListener() {
                @Override
                public void onExecute() {
                    texBytes = bytes;
                    texPath = null;
                    texBitmap = null;
                    texDirty = true;
                    frameTicker.stop();
                    nativeRenderer.setDrawMode(1);
                    clearPending = false;
                }
            });

            taskQueue.put(drawtask);
            drawtask.waitDone();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        glView.postInvalidate();
        return true;
    }

    /**
     * Uses force, so the caller waits up to 200 ms for the GL thread to recreate the stream
     * surfaces.
     */
    public void resume() {
        paused = false;
        rebuildTextureSurface(true);
    }

    @Override
    public boolean setPanoPath(final String path) {
        try {
            RenderTask drawtask = new DrawTask(new RenderTask.TaskListener() {
                @Override
                public void onExecute() {
                    panoPath = path;
                    panoDirty = true;
                    frameTicker.stop();
                }
            });

            taskQueue.put(drawtask);
            drawtask.waitDone();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        glView.postInvalidate();
        return true;
    }

    @Override
    public boolean setStreamRenderEnabled(boolean enabled) {
        streamRenderEnabled = enabled;
        return true;
    }

    @Override
    public synchronized RenderSurface getSurface(int imageId) {
        if (surfaceLost)
            return null;
        TextureSlot slot = textureSlots.get(imageId);
        if (slot == null)
            return null;
        LogUtil.error("SurfaceLife", "----getSurface--- " + imageId);
        return slot.renderSurface;
    }

    /**
     * surfaceLost is set first so getSurface stops handing out surfaces before the native side and
     * the slots are torn down.
     */
    public void destroySurface() {
        surfaceLost = true;
        nativeRenderer.onSurfaceDestory();
        nativeRenderer.nativeDestory();
        releaseSlots(true);
    }

    @Override
    public void rebuildTextureSurface(boolean force) {
        rebuildPending = true;
        LogUtil.debug("AAAAAAEEEEE","===rebuildYUVTextureId===1");
        nativeRenderer.rebuildYUVTextureId();
        glView.postInvalidate();

        if (force) {
            synchronized (frameLock) {
                if (rebuildPending) {
                    try {
                        frameLock.wait(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        LogUtil.error("RenderLife", "==rebuildTextureSurface out of time===");
                        return;
                    } catch (Exception ignroeEx) {

                    }
                }
            }
        }
        LogUtil.error("RenderLife", "==rebuildTextureSurface suc===");
    }

    /**
     * Called from onDrawFrame on the GL thread. For slots 1 and 2 it releases the old
     * SurfaceTexture, fires and marks the old RenderSurface as released, clears dirty, and creates
     * a new SurfaceTexture and RenderSurface on the same texture id. The new RenderSurface has no
     * release callback.
     */
    public void realRebuildTextureSurface() {
        XmSystemImpl.getFileInstance().getMgrClient().log("###realRebuildTextureSurface");
        TextureSlot slot = textureSlots.get(1);
        if (slot != null) {
            slot.surfaceTexture.release();
            slot.renderSurface.release();
            slot.renderSurface.setReleased(true);
            slot.dirty = false;
            slot.surfaceTexture = new ExternalSurfaceTexture(slot.texId);
            slot.surfaceTexture.setOnFrameAvailableListener(frameListener);
            slot.renderSurface = new RenderSurface(new Surface(slot.surfaceTexture));
        }
        slot = textureSlots.get(2);
        if (slot != null) {
            slot.surfaceTexture.release();
            slot.renderSurface.release();
            slot.renderSurface.setReleased(true);
            slot.dirty = false;
            slot.surfaceTexture = new ExternalSurfaceTexture(slot.texId);
            slot.surfaceTexture.setOnFrameAvailableListener(frameListener);
            slot.renderSurface = new RenderSurface(new Surface(slot.surfaceTexture));
        }
    }

    public boolean requestClear() {
        // Sets clearPending on the GL thread. The next frame then clears the 2D texture and
        // forgets every image source, unless an image setter runs first and cancels it.
        try {
            RenderTask drawtask = new DrawTask(new RenderTask.TaskListener() {
                @Override
                public void onExecute() {
                    clearPending = true;
                }
            });

            taskQueue.put(drawtask);
            drawtask.waitDone();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        glView.postInvalidate();
        return true;
    }

    @Override
    public void hideTimeboard() {
        // Calls the native renderer directly instead of going through taskQueue.
        nativeRenderer.setTimeboardDrawable(false);
    }

    /**
     * Order matters: queued tasks run first so the state changes they make apply to this frame.
     * Then come the native pre-draw, the hook, and a clear to black, so a lost surface or an
     * encrypted stream shows a black frame.
     */
    @Override
    public void onDrawFrame(GL10 gl10) {
        try {
            // take is called only after peek sees a task. An exception stops the draining, and the
            // remaining tasks run on the next frame.
            while (taskQueue.peek() != null) {
                RenderTask taskAll = taskQueue.take();
                taskAll.execute();
            }
        } catch (Exception ignored) {
        }
        nativeRenderer.onBeforeDrawFrame();

        RenderHook hook = renderHook;
        if (hook != null)
            hook.onBeforeDraw();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (surfaceLost || encrypted)
            return;

        synchronized (frameLock) {
            // A frame that rebuilds the surfaces does not draw. notifyAll wakes the caller waiting
            // in rebuildTextureSurface.
            if (rebuildPending) {
                rebuildPending = false;
                realRebuildTextureSurface();
                frameLock.notifyAll();
                if (!renderEnabled)
                    frameLock.notifyAll();
                return;
            }
        }

        if (!renderEnabled)
            return;
        TextureSlot curSlot = textureSlots.get(currentTexId);
        if (curSlot != null && curSlot.surfaceTexture != null) {
            try {
                // Latches the newest image queued on the current slot's SurfaceTexture into its
                // texture; errors are ignored.
                curSlot.surfaceTexture.updateTexImage();
            } catch (Exception ignored1) {
            }
        }

        if (nativeRenderer.getDrawMode() == 0) { // yuv绘制模式时才判断是否有视频图像
            TextureSlot slot = textureSlots.get(1);
            TextureSlot slot2 = textureSlots.get(2);
            if (slot == null || slot2 == null)
                return;
            // dirty is set by frame arrival and cleared only by pause and
            // realRebuildTextureSurface, so after the first frame on either slot every YUV-mode
            // frame is drawn.
            if (!slot.dirty && !slot2.dirty)
                return;
        }

        // begin to update texture

        if (texImagePending && timeBoardBitmap != null) {
            LogUtil.debug("AAAAAEEEEE","texImage2D=====0");
            texImagePending = false;
            synchronized (timeBoardLock){
                LogUtil.debug("AAAAAEEEEE","texImage2D=====0");
                if(timeBoardBitmap != null)
                    TextureUploader.uploadBitmap(nativeRenderer.getTimeTextureId(), timeBoardBitmap);
            }
        }

        if (panoDirty && panoPath != null) {
            LogUtil.debug("AAAAAEEEEE","texImage2D=====1");
            panoDirty = false;
            TextureUploader.uploadPath(context, nativeRenderer.getPanoTextureId(), panoPath);
        }


        // texDirty is cleared by the first branch whose source is non-null, so at most one of
        // these three uploads runs.
        if (texDirty && texPath != null) {
            LogUtil.debug("AAAAAEEEEE","texImage2D=====2");
            texDirty = false;
            TextureUploader.uploadPath(context, nativeRenderer.get2DTextureId(), texPath);
        }

        if (texDirty && texBytes != null) {
            LogUtil.debug("AAAAAEEEEE","texImage2D=====3");
            texDirty = false;
            TextureUploader.uploadBytes(context, nativeRenderer.get2DTextureId(), texBytes);
        }

        if (texDirty && texBitmap != null) {
            LogUtil.debug("AAAAAEEEEE","texImage2D=====4");
            texDirty = false;
            TextureUploader.uploadBitmap(nativeRenderer.get2DTextureId(), texBitmap);
        }

        // The clear runs after the uploads, so it wins over an image uploaded in the same frame.
        if (clearPending) {
            clearPending = false;
            TextureUploader.clearTexture(nativeRenderer.get2DTextureId());
            texPath = null;
            texBytes = null;
            texBitmap = null;
        }

        // The version is parsed from GL_VERSION again on every frame and passed to the native
        // draw.
        float glVersion = parseGlVersion();
        int ret;
        // A non-negative result counts as success. It is reported to the action tracker for both
        // playback and live play, recorded in StateFlags, and then passed to the callback and the
        // after-draw hook. A negative result goes to the manager log only the first time for this
        // renderer, but to LogUtil every time.
        if ((ret = nativeRenderer.onDrawFrame(glVersion)) >= 0) {
            ActionTracker.updateAction(ActionType.Playback, new KeyValue("drawsuc",""));
            ActionTracker.updateAction(ActionType.Realplay, new KeyValue("drawsuc",""));
            StateFlags.markDrawSucceeded();
            DrawCallback callback = drawCallback;
            if (callback != null)
                callback.onDrawn();
            hook = renderHook;
            if (hook != null) {
                hook.onAfterDraw();
            }
        } else {
            if (!drawErrorReported) {
                drawErrorReported = true;
                XmSystemImpl.getFileInstance().getMgrClient().log("===onDrawframe Error:" + ret);
            }
            LogUtil.error("onDrawFRame", "---onDrawFrame err----- " + ret);
        }
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl10, int width, int height) {
        LogUtil.error("RenderLife", "---onSurfaceChanged---");
        nativeRenderer.onSurfaceChange(width, height);
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        String glVersion = GLES20.glGetString(GLES20.GL_VERSION);
        XmSystemImpl.getFileInstance().getMgrClient().log("==opengl version:" + glVersion);
        textureSlots.clear();
        nativeRenderer.onSurfaceCreate(parseGlVersion());
        initSurfaces();
        TextureUploader.trace("onSurfaceCreated");
        surfaceLost = false;
        paused = false;
    }

    @Override
    public void onYUVFrameAvailable() {
        if (decodeWithFFmpeg){
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (decodeWithFFmpeg){
                        nativeRenderer.setDrawMode(2);
                        decodeWithFFmpeg = false;
                    }
                }
            });
        }
    }

    @Override
    public void setDecodeWithFFmpeg(boolean enable){
        if (enable)
            decodeWithFFmpeg = true;
    }

    @Override
    public void setDecoder(DecoderConfig decoder) {
        this.decoder = decoder;
    }

    @Override
    public void setEncryption(boolean encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    public void setRenderEnable(boolean enable) {
        this.renderEnabled = enable;
    }

    public static interface DrawCallback {
        void onDrawn();
    }

    /**
     * One stream input: a GL texture id, the SurfaceTexture that feeds it, the RenderSurface
     * wrapping its Surface, and dirty, which is set once a frame has arrived on it.
     */
    private static class TextureSlot {

        int texId;
        SurfaceTexture surfaceTexture;
        RenderSurface renderSurface;
        boolean dirty;

        TextureSlot(int texId, SurfaceTexture st, Surface s) {
            this.texId = texId;
            this.surfaceTexture = st;
            this.renderSurface = new RenderSurface(s);
            this.dirty = false;
        }
    }

    public static interface RenderHook {
        void onBeforeDraw();
        void onAfterDraw();
    }

    /**
     * SurfaceTexture calls this on an arbitrary thread, so the work is posted to the GL thread.
     * There, only a frame from the target slot's current SurfaceTexture is acted on. The identity
     * check ignores frames from the other slot and from SurfaceTextures already replaced by a
     * rebuild. Example: with target 2, a frame from slot 1 changes nothing.
     */
    public class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {

        @Override
        public void onFrameAvailable(final SurfaceTexture st) {
            LogUtil.error("SurfaceLife", "--onFrameAvailable--- "+st.hashCode() + " mCurTex：" + currentTexId + " mTargetTex："+targetTexId+" getDrawMode："+nativeRenderer.getDrawMode()+" isStreamRenderEnable："+streamRenderEnabled);

            if(!streamRenderEnabled)
                return;
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (!streamRenderEnabled)
                        return;
                    TextureSlot slot = textureSlots.get(targetTexId);
                    if (slot != null && slot.surfaceTexture == st) {
                        currentTexId = targetTexId;
                        frameTicker.stop();
                        // Selects YUV mode, stops the fallback ticker and marks the slot dirty, so
                        // the next frame passes the YUV check and draws.
                        nativeRenderer.setDrawMode(0);
                        nativeRenderer.rebuildYUVTextureId();
                        slot.dirty = true;
                    }
                }
            });
        }
    }
}
