/*
 * Sets the OnInterceptStream that is handed video, audio and JPG streams.
 */
package com.nordaren.core.sysInterface;

public interface IXmIntercepter {
    void setOnInterceptStream(OnInterceptStream interceptStream);
}
