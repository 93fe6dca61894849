// Robolectric shadow standing in for the native GL renderer behind XmGLNative (there is no GL
// under Robolectric): it keeps the draw mode and hands out fixed texture ids.
package standin.shadows;

import com.nordaren.core.view.decoderView.XmGLNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(XmGLNative.class)
public class ShadowXmGLNative {
    int drawMode;

    @Implementation protected boolean create(float glVersion) { return true; }
    @Implementation protected int onDrawFrame(float glVersion) { return 0; }
    @Implementation protected int getStreamTextureId(boolean rebuild) { return 1; }
    @Implementation protected int get2DTextureId() { return 2; }
    @Implementation protected int getPanoTextureId() { return 3; }
    @Implementation protected int getTimeTextureId() { return 4; }
    @Implementation protected int getBorderTextureId() { return 5; }
    @Implementation protected void setDrawMode(int mode) { drawMode = mode; }
    @Implementation protected int getDrawMode() { return drawMode; }
    @Implementation protected String getPanoPosiPan() { return "0"; }
    @Implementation protected String getPanoPosiTilt() { return "0"; }
}
