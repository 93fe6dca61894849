package com.nordaren.core.model;

/**
 * JPEG handed to an interceptor; type 1 carries the image bytes, type 2 only the file name.
 */
public class XmJpgStream {
    private int mType;
    private String mFileName;
    private byte[] mBuffer;
    private int mOffset;
    private int mLength;

    public XmJpgStream(int type, String fileName, byte[] buffer, int offset, int length) {
        mType = type;
        mFileName = fileName;
        mBuffer = buffer;
        mOffset = offset;
        mLength = length;
    }
}
