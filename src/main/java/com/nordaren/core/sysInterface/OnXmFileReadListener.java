/*
 * Handed each XmFileReadEvent raised while a file is read.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmFileReadEvent;

public interface OnXmFileReadListener {
    void onFileReadEvent(XmFileReadEvent event);
}
