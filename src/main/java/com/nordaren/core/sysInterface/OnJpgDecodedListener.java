/*
 * Handed the Bitmap of each decoded JPG.
 */
package com.nordaren.core.sysInterface;

import android.graphics.Bitmap;

public interface OnJpgDecodedListener {
    void onJpgDecoded(Bitmap bitmap);
}
