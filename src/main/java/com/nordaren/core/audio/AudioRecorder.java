package com.nordaren.core.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Microphone capture for talk: 8 kHz, mono, 16-bit PCM, read in 40 ms chunks. A new AudioRecord
 * is made on each startRecord, so the recorder can be used again after release.
 */
public class AudioRecorder {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    /** The microphone could not be opened, usually for want of the record permission. */
    public static final int STATE_NO_PERMISSION = -2;

    private static final int SAMPLE_RATE = 8000;
    private static final int CHUNK_SIZE = 640;

    private AudioRecord record;
    private volatile int state = STATE_IDLE;
    private volatile int volume = 0;

    public synchronized void startRecord() {
        release();
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK_SIZE * 4));
            record.startRecording();
            state = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? STATE_RECORDING : STATE_NO_PERMISSION;
        } catch (Exception e) {
            state = STATE_NO_PERMISSION;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Blocks until one chunk is captured; null when not recording or the read fails.
     */
    public byte[] readData() {
        AudioRecord r = record;
        if (r == null || state != STATE_RECORDING) return null;
        byte[] data = new byte[CHUNK_SIZE];
        int n = r.read(data, 0, data.length);
        if (n <= 0) return null;
        long sum = 0;
        for (int i = 0; i + 1 < n; i += 2) {
            int s = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            sum += s * s;
        }
        // Mean power in dB, 0 for silence up to about 90 at full scale.
        double power = sum / (double) Math.max(1, n / 2);
        volume = power > 1 ? (int) (10 * Math.log10(power)) : 0;
        return n == data.length ? data : Arrays.copyOf(data, n);
    }

    public int getVolume() {
        return volume;
    }

    public synchronized void stopRecord() {
        if (record != null && state == STATE_RECORDING) {
            try {
                record.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        state = STATE_IDLE;
    }

    public synchronized void release() {
        stopRecord();
        if (record != null) {
            record.release();
            record = null;
        }
        volume = 0;
    }
}
