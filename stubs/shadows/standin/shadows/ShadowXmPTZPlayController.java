// Robolectric shadow standing in for the native panorama (PTZ union) engine of
// XmPTZPlayController: it turns the stand-in camera, hands out its pictures and stitches the
// sub pictures it is given into one JPEG at the union path.
package standin.shadows;

import android.graphics.Bitmap;

import com.nordaren.core.model.Xm3DPoint;
import com.nordaren.core.model.XmPanoEx;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.play.XmPTZPlayController;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInPlay;
import com.nordaren.standin.StandInServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(XmPTZPlayController.class)
public class ShadowXmPTZPlayController {
    /** Sub pictures in one union; the controller captures at most this many. */
    static final int PARTS = 15;
    final StandInPlay p = new StandInPlay();
    final List<int[]> parts = new ArrayList<int[]>();
    final List<int[]> sizes = new ArrayList<int[]>();
    String unionPath;
    XmSysDataDef.OnXmPTZUnionStateListener status;
    XmSysDataDef.OnXmPTZImageDownloadListener capture;

    static StandInCamera cam(int id) { return StandInServer.dev(0, id, true); }

    @Implementation
    protected synchronized boolean native_startUnion(int id, String path, XmPanoEx[] pans, int mode, boolean loop) {
        if (cam(id) == null) return false;
        unionPath = path;
        parts.clear();
        sizes.clear();
        return true;
    }

    @Implementation protected synchronized boolean native_stopUnion() { unionPath = null; return true; }
    @Implementation protected int native_trans_lastSecuritiedPic() { return 0; }
    @Implementation protected boolean native_playUnionPicture(String path) { return p.playJpg(path); }

    @Implementation
    protected boolean native_ipc_gotopoint(int id, Xm3DPoint pt) {
        StandInCamera c = cam(id);
        return c != null && c.move(pt.getX(), pt.getY(), false);
    }

    @Implementation
    protected boolean native_ipc_getLastPicture(int id) {
        final StandInCamera c = cam(id);
        final XmSysDataDef.OnXmPTZImageDownloadListener l = capture;
        if (c == null || l == null) return false;
        StandInServer.later(() -> l.onPTZImageDownloadSuc(c.jpeg(640, 360), c.tail()), 100);
        return true;
    }

    @Implementation protected boolean native_set_security(String psw, boolean isDefault) { p.security(psw, isDefault); return true; }
    @Implementation protected boolean native_setPTZStatusListener(XmSysDataDef.OnXmPTZUnionStateListener l) { status = l; return true; }
    @Implementation protected boolean native_ipc_setCaptureListener(XmSysDataDef.OnXmPTZImageDownloadListener l) { capture = l; return true; }
    @Implementation protected boolean native_ipc_calibrate(int id, int side) { return cam(id) != null; }
    @Implementation protected boolean native_ipc_lock_switch_day_night(int id) { return cam(id) != null; }
    @Implementation protected boolean native_ipc_unlock_switch_day_night(int id) { return cam(id) != null; }

    /** Takes one sub picture; with all of them in, the union is stitched left to right. */
    @Implementation
    protected synchronized int native_inputSubPictureArgb(int[] argb, int w, int h, byte[] tail) {
        if (unionPath == null || argb == null || argb.length < w * h) return -1;
        parts.add(argb.clone());
        sizes.add(new int[]{w, h});
        if (parts.size() == PARTS) {
            final String path = unionPath;
            final List<int[]> ps = new ArrayList<int[]>(parts), ss = new ArrayList<int[]>(sizes);
            StandInServer.later(() -> union(path, ps, ss), 50);
        }
        return 0;
    }

    void union(String path, List<int[]> ps, List<int[]> ss) {
        int width = 0, height = Integer.MAX_VALUE;
        for (int[] s : ss) {
            width += s[0];
            height = Math.min(height, s[1]);
        }
        int[] out = new int[width * height];
        for (int i = 0, x = 0; i < ps.size(); x += ss.get(i)[0], i++) {
            for (int y = 0; y < height; y++) System.arraycopy(ps.get(i), y * ss.get(i)[0], out, y * width + x, ss.get(i)[0]);
        }
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        XmSysDataDef.OnXmPTZUnionStateListener l = status;
        if (l != null) l.onPTZPicInputOver();
        if (StandInCamera.write(path, jpg.toByteArray()) && l != null) l.onPTZPicUnionOver();
    }

    @Implementation
    protected void native_setLocalConn(boolean conn) {
    }
}
