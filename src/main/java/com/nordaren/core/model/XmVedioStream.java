/*
 * Carries one encoded frame as a slice of a byte buffer, with mOffset and mLength marking its
 * bytes. View values (centre, radius, tilt) and the SPS and PPS buffers are optional and set after
 * construction. The class has no getters, so its fields are only written here.
 */
package com.nordaren.core.model;

/**
 * Video frame handed to an interceptor; type 1 is an I frame (with SPS/PPS), type 2 a P frame.
 */
public class XmVedioStream {
    private int mType;
    private byte[] mBuffer;
    private int mOffset;
    private int mLength;
    private float mCenterX;
    private float mCenterY;
    private float mRadius;
    private int mTilt;
    private byte[] mSPSBuffer;
    private byte[] mPPSBuffer;

    /**
     * The buffer is stored by reference, not copied, so the bytes from mOffset for mLength must
     * stay unchanged while this object is in use.
     */
    public XmVedioStream(int type, byte[] buffer, int offset, int length) {
        mType = type;
        mBuffer = buffer;
        mOffset = offset;
        mLength = length;
    }

    public void setmCenterX(float mCenterX) {
        this.mCenterX = mCenterX;
    }

    public void setmCenterY(float mCenterY) {
        this.mCenterY = mCenterY;
    }

    public void setmRadius(float mRadius) {
        this.mRadius = mRadius;
    }

    public void setmTilt(int mTilt) {
        this.mTilt = mTilt;
    }

    /**
     * The SPS and PPS setters are separate, and nothing pairs them or checks that they are set
     * only for type 1.
     */
    public void setmSPSBuffer(byte[] mSPSBuffer) {
        this.mSPSBuffer = mSPSBuffer;
    }

    public void setmPPSBuffer(byte[] mPPSBuffer) {
        this.mPPSBuffer = mPPSBuffer;
    }
}
