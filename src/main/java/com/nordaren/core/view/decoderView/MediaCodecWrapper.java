/*
 * Wraps one MediaCodec H.264 decoder whose output is rendered straight onto a RenderSurface. init
 * must run before any queue or dequeue call. Each encoded frame is queued into an input buffer,
 * and each decoded buffer is then dequeued and released, with or without rendering. Errors from
 * the codec are logged and mapped to -4 instead of being thrown.
 */
package com.nordaren.core.view.decoderView;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 hardware decoder rendering to a RenderSurface. Queue and dequeue return a buffer index,
 * a MediaCodec INFO_ code, or -4 when the codec threw.
 */
public class MediaCodecWrapper {
    /**
     * Both dequeue calls wait at most 10 ms for a free buffer.
     */
    private static final long TIMEOUT_US = 10000;
    private final RenderSurface renderSurface;
    private final int width;
    private final int height;
    private final byte[] sps;
    private final byte[] pps;
    private MediaCodec codec;

    /**
     * No codec is created here; width and height stay fixed, so a resolution change needs a new
     * wrapper.
     */
    public MediaCodecWrapper(RenderSurface renderSurface, int width, int height, byte[] sps, byte[] pps) {
        this.renderSurface = renderSurface;
        this.width = width;
        this.height = height;
        this.sps = sps;
        this.pps = pps;
    }

    /**
     * The SPS goes into csd-0 and the PPS into csd-1, so the codec is configured before the first
     * frame arrives. Passing the render surface to configure makes released output buffers draw
     * onto it. Failures throw, and true is returned only when all steps succeed.
     */
    public boolean init() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, renderSurface.getSurface(), null, 0);
        codec.start();
        return true;
    }

    public RenderSurface getRenderSurface() {
        return renderSurface;
    }

    /**
     * Lets the caller reuse this codec when a new frame keeps the same resolution.
     */
    public boolean matchesSize(int width, int height) {
        return this.width == width && this.height == height;
    }

    /**
     * frameType is BUFFER_FLAG_CODEC_CONFIG for an I frame, which carries SPS and PPS before the
     * picture, and is queued as a key frame.
     */
    public int queueInput(byte[] data, int offset, int length, int width, int height, int frameType, int flags) {
        boolean keyFrame = frameType == MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
        try {
            // A negative index, such as MediaCodec.INFO_TRY_AGAIN_LATER when no buffer frees up
            // within 10 ms, is returned unchanged and the frame is not queued.
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                return index;
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            // clear resets position and limit so that put writes from the start of the buffer.
            buffer.clear();
            // If length exceeds the buffer's capacity, put throws and the catch returns -4.
            buffer.put(data, offset, length);
            // Presentation time is always 0. Only the key-frame flag is passed on, and only for
            // frames flagged BUFFER_FLAG_CODEC_CONFIG.
            codec.queueInputBuffer(index, 0, length, 0, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            return index;
        } catch (Exception e) {
            e.printStackTrace();
            return -4;
        }
    }

    public int dequeueOutput(boolean render, MediaCodec.BufferInfo info) {
        try {
            // Negative codes such as INFO_OUTPUT_FORMAT_CHANGED carry no buffer, so they are
            // returned without a release.
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index >= 0) {
                // With render true, the frame is drawn onto the surface; with false, it is
                // discarded. Either way the buffer returns to the codec.
                codec.releaseOutputBuffer(index, render);
            }
            return index;
        } catch (Exception e) {
            e.printStackTrace();
            return -4;
        }
    }

    public void stop() {
        try {
            codec.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        try {
            codec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
