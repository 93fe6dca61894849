// Robolectric shadow standing in for the native (ffmpeg) soft decoder behind XmFFmpegDecoder:
// only its life cycle, as no frame reaches it from the stand-in player.
package standin.shadows;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.XmFFmpegDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(XmFFmpegDecoder.class)
public class ShadowXmFFmpegDecoder {
    boolean created, inited, started, paused;

    @Implementation protected boolean create() { return created = true; }
    @Implementation protected boolean setSurfaceQuery(XmSysDataDef.XmSurfaceQuery query) { return true; }
    @Implementation protected boolean setAvailableListener(XmSysDataDef.XmSurfaceAvailable available) { return true; }
    @Implementation protected boolean init(int mode) { return inited = created; }
    @Implementation protected boolean start() { return started = inited; }
    @Implementation protected boolean stop() { started = false; return inited; }
    @Implementation protected boolean pause(boolean pause) { paused = pause; return started; }
    @Implementation protected boolean unit() { inited = started = false; return created; }
    @Implementation protected boolean release() { created = inited = started = false; return true; }
}
