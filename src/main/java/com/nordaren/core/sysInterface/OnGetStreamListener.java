/*
 * Told, with no data, that the stream has arrived.
 */
package com.nordaren.core.sysInterface;

public interface OnGetStreamListener {
    void onGetStream();
}
