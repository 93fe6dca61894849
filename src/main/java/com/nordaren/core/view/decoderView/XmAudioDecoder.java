/*
 * Plays camera audio through a streaming AudioTrack. The life cycle runs initDecode, startDecode,
 * optional pauseDecode, stopDecode and then unitDecode. All of these are synchronized, as is
 * decode, so frames never reach a released track. Frames that arrive while muted, stopped or
 * paused are dropped, not buffered.
 */
package com.nordaren.core.view.decoderView;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.nordaren.core.model.XmSysDataDef;

/**
 * Plays the camera's 8 kHz mono audio: stream type 3 is 16-bit PCM, type 2 G.711 A-law. Sound
 * starts enabled; setEnabled(false) mutes it by dropping frames.
 */
public class XmAudioDecoder implements Decoder {
    private static final int SAMPLE_RATE = 8000;
    private AudioTrack track;
    private boolean started;
    private boolean paused;
    private volatile boolean enabled = true;

    @Override
    public synchronized boolean initDecode() {
        // Repeated calls keep the existing track.
        if (track == null) {
            // Example: if the platform minimum is 1280 bytes, the track is given max(1280, 3200) *
            // 2 = 6400 bytes.
            int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200) * 2, AudioTrack.MODE_STREAM);
        }
        return true;
    }

    @Override
    public synchronized boolean startDecode() {
        if (track == null) {
            return false;
        }
        // A second startDecode does nothing. A start also clears a pause left over from before a
        // stop.
        if (!started) {
            track.play();
            started = true;
            paused = false;
        }
        return true;
    }

    @Override
    public synchronized boolean pauseDecode(boolean pause) {
        // Pausing before start, or after stop, returns false.
        if (!started) {
            return false;
        }
        paused = pause;
        if (pause) {
            track.pause();
        } else {
            track.play();
        }
        return true;
    }

    @Override
    public synchronized boolean stopDecode() {
        // The track is kept after a stop, so startDecode can play it again.
        if (started) {
            track.stop();
            started = false;
        }
        return true;
    }

    @Override
    public synchronized boolean unitDecode() {
        // Stop must come first so the track is not released while it is playing. After this call,
        // startDecode returns false until initDecode runs again.
        stopDecode();
        if (track != null) {
            track.release();
            track = null;
        }
        return true;
    }

    @Override
    public synchronized boolean decode(XmSysDataDef.XmPlayStreamInfo info) {
        // Dropped frames still report success, so the caller carries on feeding the stream.
        if (!enabled || !started || paused || info.buff == null) {
            return true;
        }
        // The length is clamped so that a buffersize larger than buff cannot read past the array.
        int length = Math.min(info.buffersize, info.buff.length);
        // AudioStreamFrame frames are treated as A-law and expanded to one 16-bit sample per byte.
        // Other frames are written as raw PCM bytes.
        if (info.streamType == XmSysDataDef.XmPlayStreamInfo.AudioStreamFrame) {
            short[] pcm = new short[length];
            for (int i = 0; i < length; i++) {
                pcm[i] = alawToLinear(info.buff[i]);
            }
            track.write(pcm, 0, length);
        } else {
            track.write(info.buff, 0, length);
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A muted decoder counts as not ready, yet it still counts as ready for callbacks, because
     * isReadyToCallback checks only started.
     */
    @Override
    public synchronized boolean isReady() {
        return enabled && started;
    }

    @Override
    public synchronized boolean isReadyToCallback() {
        return started;
    }

    /**
     * G.711 A-law expansion. The XOR undoes the alternate-bit inversion; then bits 4–6 select the
     * segment, bits 0–3 the mantissa, and bit 7 the sign. Example: 0xFF XOR 0x55 = 0xAA, so the
     * mantissa is 0xA, giving 160, and the segment is 2, giving (160 + 264) << 1 = 848; the sign
     * bit is set, so the result is +848. The byte 0x55 gives segment 0 with no sign bit, so the
     * result is -8.
     */
    private static short alawToLinear(byte alaw) {
        int value = (alaw ^ 0x55) & 0xff;
        int sample = (value & 0x0f) << 4;
        int segment = (value & 0x70) >> 4;
        if (segment == 0) {
            sample += 8;
        } else {
            sample = (sample + 0x108) << (segment - 1);
        }
        return (short) ((value & 0x80) != 0 ? sample : -sample);
    }
}
