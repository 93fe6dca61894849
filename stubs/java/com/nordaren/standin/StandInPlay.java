// Stand-in for the native player behind the play controllers (live view, TF-card playback, local
// files and pictures): one session on a stand-in camera or a file that pushes frames (JPEG
// pictures) to the SDK stream callback, checks the stream password, captures, records and reports
// the playback position. The controller shadows delegate to it.
package com.nordaren.standin;

import android.text.format.Time;

import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmRemotePlayOver;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.model.XmSysDataDef.XmPlayStreamInfo;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.view.decoderView.OnGlModelEnableListener;
import com.nordaren.core.view.decoderView.OnGlRegionChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StandInPlay {
    /** The SDK's stream callback (native_xmSetStreamCb); frames of every session go there. */
    public static volatile XmSysDataDef.XmPlayStreamCallback streamCallback;
    /** Test hook: the cameras send no frames while set (a stalled stream). */
    public static volatile boolean frozen;
    /** The renderer's display-model listener: told at each stream's start whether it comes through a fisheye lens. */
    public static volatile OnGlModelEnableListener glModel;
    /** The renderer's region listener: told the region (the main stream's 1280x720) after the first frame it is set for. */
    public static volatile OnGlRegionChangeListener glRegion;

    public boolean callback = true, paused;
    public OnXmRecordEventListener recordListener;
    /** Told when a file has played to its end. */
    public Runnable fileEnd;
    /** Told the position and the length of a file (ms, a frame every 200 ms) at each frame. */
    public java.util.function.BiConsumer<Long, Long> fileProgress;
    public OnSecurityListener securityListener;
    public XmSysDataDef.XmPlaybackPosCallback posCallback;
    int cameraId, streamType, category, encrypt = -1, event = -1;
    StandInCamera cam;
    String defaultPsw = "", customPsw = "", jpgName;
    long begin, pos, end, step;
    List<byte[]> frames;
    int next;
    byte[] frame;
    private ScheduledFuture<?> pump;
    private FileOutputStream rec;
    private long recSize;

    public static Time time(long sec) {
        Time t = new Time();
        t.set(sec * 1000);
        return t;
    }

    public synchronized boolean lock(int id) {
        cam = StandInServer.dev(112, id, false);
        cameraId = id;
        return cam != null;
    }

    public synchronized boolean unlock() {
        stop();
        cam = null;
        return true;
    }

    private boolean ready() {
        if (cam == null) return StandInServer.no(112, StandInServer.E_STATE, "no camera locked");
        return cam.online || StandInServer.no(112, StandInServer.E_OFFLINE, "device offline");
    }

    public synchronized XmSysDataDef.XmDeviceStartedInfo startLive(int type) {
        if (!ready()) return null;
        streamType = type;
        frames = null;
        run(XmPlayStreamInfo.RealCategory);
        XmSysDataDef.XmDeviceStartedInfo i = new XmSysDataDef.XmDeviceStartedInfo();
        i.playCameraId = cameraId;
        i.playNetType = cam.onLan ? XmSysDataDef.XmDeviceStartedInfo.LocalNetType : XmSysDataDef.XmDeviceStartedInfo.PublicNetType;
        return i;
    }

    /** A recording under way is told that the format changed when the stream quality does. */
    public synchronized boolean switchStream(int type) {
        if (type != streamType && rec != null && recordListener != null) recordListener.onRecordFormatChange();
        streamType = type;
        return true;
    }

    /** start is the percentage into the file where playback begins. */
    public synchronized boolean startPlayback(XmRemoteFile f, int start) {
        if (!ready()) return false;
        long[] r = f == null || f.getStartTime() == null ? null : cam.record(f.getStartTime().toMillis(false) / 1000);
        if (r == null) return StandInServer.no(109, StandInServer.E_PARAM, "no such recording on the TF card");
        stop();
        begin = r[0];
        pos = r[0] + r[1] * Math.max(0, Math.min(start, 99)) / 100;
        end = r[0] + r[1];
        step = Math.max(1, r[1] / 50);
        frames = null;
        run(XmPlayStreamInfo.RcdCategory);
        return true;
    }

    public synchronized boolean playFile(String path, int cat) {
        List<byte[]> l = new ArrayList<byte[]>();
        try {
            byte[] b = Files.readAllBytes(new File(path).toPath());
            for (int s = 0, i = 0; i + 1 < b.length; i++) {
                if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xff) == 0xd8) s = i;
                if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xff) == 0xd9) l.add(Arrays.copyOfRange(b, s, i + 2));
            }
        } catch (Exception e) {
            return StandInServer.no(0, StandInServer.E_PARAM, "cannot read " + path);
        }
        if (l.isEmpty()) return StandInServer.no(0, StandInServer.E_PARAM, "no pictures in " + path);
        stop();
        cam = null;
        frames = l;
        next = 0;
        run(cat);
        return true;
    }

    /** Shows one picture: a single JPEG frame naming its file. */
    public synchronized boolean playJpg(String path) {
        byte[] jpg = picture(path);
        if (jpg == null) return false;
        frame = jpg;
        jpgName = path;
        send(frame, XmPlayStreamInfo.ImageStreamJPG, XmPlayStreamInfo.JpgCategory_file, 0);
        return true;
    }

    private void run(int cat) {
        category = cat;
        encrypt = event = -1;
        if (glModel != null) glModel.onGlModelEnable(cam != null && cam.fisheye);
        if (pump != null) pump.cancel(false);
        pump = StandInServer.later.scheduleAtFixedRate(this::tick, 0, 200, TimeUnit.MILLISECONDS);
    }

    public synchronized boolean stop() {
        if (pump != null) pump.cancel(false);
        pump = null;
        return true;
    }

    public synchronized void security(String psw, boolean isDefault) {
        if (isDefault) defaultPsw = psw == null ? "" : psw;
        else customPsw = psw == null ? "" : psw;
    }

    private synchronized void tick() {
        if (paused || frozen || pump == null || frames == null && cam == null) return;
        byte[] f;
        int enc = XmPlayStreamInfo.NoEncrypt;
        if (frames != null) {
            if (next >= frames.size()) {
                stop();
                if (fileEnd != null) fileEnd.run();
                return;
            }
            f = frames.get(next++);
        } else {
            if (!cam.online) {
                stop();
                StandInServer.post(category == XmPlayStreamInfo.RealCategory ? 1010 : 1011, over());
                return;
            }
            f = cam.jpeg(streamType == 0 ? 1280 : 640, streamType == 0 ? 720 : 360);
            enc = checkPassword();
        }
        frame = f;
        send(f, XmPlayStreamInfo.VedioStreamIFrame, category, enc);
        if (frames != null && fileProgress != null) fileProgress.accept(next * 200L, frames.size() * 200L);
        if (category == XmPlayStreamInfo.RcdCategory) {
            pos += step;
            if (posCallback != null) posCallback.onPlaybackPos((int) (Math.min(pos, end) - begin) * 100 / (int) (end - begin));
            if (pos >= end) {
                stop();
                StandInServer.post(1011, over());
            }
        }
    }

    private XmRemotePlayOver over() {
        XmRemotePlayOver o = new XmRemotePlayOver();
        o.setmCameraId(cameraId);
        return o;
    }

    /** An encrypted camera's stream stays encrypted until the controller gives its password. */
    private int checkPassword() {
        int level = cam.enc.getLevel();
        String want = cam.encPsw, given = level == 1 ? defaultPsw : customPsw;
        boolean ok = level == 0 || want.equals(given) || want.equals(customPsw) || want.equals(defaultPsw);
        int e = level == 0 ? XmPlayStreamInfo.NoEncrypt : ok ? XmPlayStreamInfo.Decrypted : XmPlayStreamInfo.Encrypted;
        int type = ok ? XmSecurityEvent.EventSecurityOK : level == 1
                ? (given.isEmpty() ? XmSecurityEvent.EventSecurityNeedDefaultPsw : XmSecurityEvent.EventSecurityDefaultPswError)
                : (given.isEmpty() ? XmSecurityEvent.EventSecurityNeedCustomPsw : XmSecurityEvent.EventSecurityCustomPswError);
        // each change is told: needs a password, the password given is wrong, decrypted
        if ((e != encrypt || type != event) && securityListener != null) {
            XmSecurityEvent ev = new XmSecurityEvent();
            ev.setmSecurityVersion(cam.enc.getSecurityVersion());
            ev.setmEventType(type);
            securityListener.onSecurityNotify(ev);
        }
        encrypt = e;
        event = type;
        return e;
    }

    private void send(byte[] jpg, int type, int cat, int enc) {
        if (rec != null) {
            try {
                rec.write(jpg);
                recSize += jpg.length;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        XmSysDataDef.XmPlayStreamCallback cb = streamCallback;
        if (cb == null || !callback) return;
        XmPlayStreamInfo i = new XmPlayStreamInfo();
        i.buff = jpg;
        i.buffersize = jpg.length;
        i.width = cam == null ? 640 : streamType == 0 ? 1280 : 640;
        i.height = cam == null ? 360 : streamType == 0 ? 720 : 360;
        i.fps = 5;
        i.streamType = type;
        i.streamCategory = cat;
        i.encryptType = enc;
        i.jpgFilename = cat == XmPlayStreamInfo.JpgCategory_file ? jpgName : null;
        try {
            if (cb.isNeedStreamCallback(i) && cb.isReadyToCallback(type)) cb.onPlayStreamCallback(i);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        OnGlRegionChangeListener region = glRegion;
        glRegion = null;
        if (region != null) region.onGlRegionSize(1280, 720);
    }

    /** Writes what is on screen; a camera renders it at the asked size. */
    public synchronized boolean capture(String path, int w, int h) {
        if (frame == null) return StandInServer.no(153, StandInServer.E_STATE, "nothing is playing");
        boolean hd = streamType == 0;
        byte[] b = cam != null && frames == null ? cam.jpeg(w > 0 && h > 0 ? w : hd ? 1280 : 640, w > 0 && h > 0 ? h : hd ? 720 : 360) : frame;
        return StandInCamera.write(path, b) || StandInServer.no(153, 600010, "cannot write " + path);
    }

    public synchronized boolean startRecord(String path) {
        if (pump == null) return StandInServer.no(0, StandInServer.E_STATE, "nothing is playing");
        try {
            File f = new File(path);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            // The recording holds the frames that come after the start.
            rec = new FileOutputStream(f);
            recSize = 0;
            return true;
        } catch (Exception e) {
            rec = null;
            return StandInServer.no(0, 600010, "cannot write " + path);
        }
    }

    public synchronized long stopRecord() {
        if (rec == null) return -1;
        try {
            rec.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        rec = null;
        return recSize;
    }

    public synchronized byte[] tail() { return cam == null ? new byte[0] : cam.tail(); }

    public static boolean isJpeg(String path) {
        try {
            byte[] b = Files.readAllBytes(new File(path).toPath());
            return b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
        } catch (Exception e) {
            return false;
        }
    }

    /** A camera with a custom password locks its alarm pictures: this mark, the password's md5, a newline, the JPEG. */
    static final String LOCKED = "XMLOCK:";

    static byte[] lock(byte[] jpg, String psw) {
        byte[] head = (LOCKED + StandInServer.md5(psw) + "\n").getBytes(StandInServer.RAW), b = Arrays.copyOf(head, head.length + jpg.length);
        System.arraycopy(jpg, 0, b, head.length, jpg.length);
        return b;
    }

    /** A picture's JPEG, a locked one opened with the custom password given to this player; else null and the SDK's error code. */
    public synchronized byte[] picture(String path) {
        try {
            byte[] b = Files.readAllBytes(new File(path).toPath());
            String s = new String(b, StandInServer.RAW);
            if (!s.startsWith(LOCKED)) return isJpeg(path) ? b : StandInServer.<byte[]>fail(0, StandInServer.E_PARAM, "not a picture: " + path);
            int nl = s.indexOf('\n');
            if (!s.substring(LOCKED.length(), nl).equals(StandInServer.md5(customPsw))) return StandInServer.fail(0, customPsw.isEmpty() ? 100003 : 100004, "picture locked");
            return Arrays.copyOfRange(b, nl + 1, b.length);
        } catch (Exception e) {
            return StandInServer.fail(0, StandInServer.E_PARAM, "cannot read " + path);
        }
    }

    /** What the player reports for a picture file: 0 plain, 100003 locked with a custom password, -1 unreadable. */
    public static int securityType(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandInServer.RAW).startsWith(LOCKED) ? 100003 : 0;
        } catch (Exception e) {
            StandInServer.fail(0, StandInServer.E_PARAM, "no file " + path);
            return -1;
        }
    }

    public static boolean copy(String from, String to) {
        try {
            return StandInCamera.write(to, Files.readAllBytes(new File(from).toPath()));
        } catch (Exception e) {
            return StandInServer.no(0, StandInServer.E_PARAM, "cannot read " + from);
        }
    }
}
