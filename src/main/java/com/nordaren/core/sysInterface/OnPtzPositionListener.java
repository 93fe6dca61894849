/*
 * Declares no callbacks.
 */
package com.nordaren.core.sysInterface;

public interface OnPtzPositionListener {
}
