// Robolectric shadow standing in for the native GL renderer behind XmGLNative (there is no GL
// under Robolectric): it keeps the draw mode and display model, hands out fixed texture ids and
// reports its region (the main stream's 1280x720) once it has a picture to show (StandInPlay tells
// it after the first frame). It offers the display models while it draws a fisheye camera's stream
// (StandInPlay tells it at each stream's start).
package standin.shadows;

import com.nordaren.core.view.decoderView.OnGlModelEnableListener;
import com.nordaren.core.view.decoderView.OnGlRegionChangeListener;
import com.nordaren.core.view.decoderView.XmGLNative;
import com.nordaren.standin.StandInPlay;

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
    public int displayModel;
    @Implementation protected void setDisplayModel(int model) { displayModel = model; }
    @Implementation protected String getPanoPosiPan() { return "0"; }
    @Implementation protected String getPanoPosiTilt() { return "0"; }

    @Implementation
    protected void setOnGlModelEnableListener(OnGlModelEnableListener listener) {
        StandInPlay.glModel = listener;
    }

    @Implementation
    protected void setOnGlRegionChangeListener(OnGlRegionChangeListener listener) {
        StandInPlay.glRegion = listener;
    }
}
