/*
 * Adds an error code and an encryption type to the stream-arrived callback.
 */
package com.nordaren.core.sysInterface;

public interface OnGetDetailStreamListener extends OnGetStreamListener {
    void onGetDetailStream(int errorCode, int encryptType);
}
