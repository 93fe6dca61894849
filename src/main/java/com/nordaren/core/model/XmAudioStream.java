package com.nordaren.core.model;

/**
 * Audio frame handed to an interceptor; type 1 is PCM, type 3 G711.
 */
public class XmAudioStream {
    private int mType;
    private byte[] mBuffer;
    private int mOffset;
    private int mLength;

    public XmAudioStream(int type, byte[] buffer, int offset, int length) {
        mType = type;
        mBuffer = buffer;
        mOffset = offset;
        mLength = length;
    }
}
