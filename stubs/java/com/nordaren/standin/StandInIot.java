// Stand-in for one IoT lamp or socket that the native SDK reaches through the IoT server: it
// keeps its on/off state, colours, timers and wake-up schedule, so a value set is read back.
package com.nordaren.standin;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmIotControlModel;
import com.nordaren.core.model.XmIotTimerSchedule;
import com.nordaren.core.model.XmIotTimerScheduleList;
import com.nordaren.core.model.XmIotWakeupSchedule;
import com.nordaren.core.model.xmDeviceSocketState;
import com.nordaren.core.model.xmIotTimeSchedule;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method locks the instance, and what a caller stores or reads back is copied
 * (StandInServer.copy, or clone for the HSV colour), so the caller's objects never alias the
 * device's state. setColor sets mode 2, 1 or 0 according to whether it gets multiple colours, one
 * HSV colour or neither. A lamp timer replaces the slot of its id and fails for ids outside 0-7. A
 * socket timer with id 0 takes the next number from scheduleIds.
 */
public class StandInIot {
    public final int id;
    public final String mac;
    public String name, devPara, version, ip;
    public boolean online = true, waiting;
    int owner, scheduleIds;
    String key;
    final XmIotControlModel state = new XmIotControlModel();
    final List<XmIotTimerSchedule> timers = new ArrayList<XmIotTimerSchedule>();
    final List<xmIotTimeSchedule> socketTimers = new ArrayList<xmIotTimeSchedule>();
    XmIotWakeupSchedule wakeup = new XmIotWakeupSchedule();

    StandInIot(int id, JSONObject o) {
        this.id = id;
        mac = o.optString("mac");
        name = o.optString("name", mac);
        devPara = o.optString("devPara");
        version = o.optString("version");
        ip = o.optString("ip");
        state.setDefault();
        wakeup.cameraId = id;
        wakeup.timeAction = -1;
        wakeup.wakeDuration = 300;
    }

    public synchronized XmDevice device() {
        XmDevice d = new XmDevice(id, mac, name, devPara, StandInServer.mgrIp, 0);
        d.setmOwnerType(XmDevice.Owner);
        d.setIsIotDevice(true);
        return d;
    }

    public synchronized XmIotControlModel state() {
        XmIotControlModel m = StandInServer.copy(state);
        m.setCameraId(id);
        m.mVersion = version;
        return m;
    }

    public synchronized boolean setOpen(int open) { state.setOpenState(open); return true; }

    /** Each colour call carries one kind of values, which also picks the lamp page; the lamp goes on. */
    public synchronized boolean setColor(XmIotControlModel m) {
        if (m.getMuiltColors() != null) {
            state.setMode(2);
            state.setMuiltColors(StandInServer.copy(m.getMuiltColors()));
        } else if (m.getSingleHsvColor() != null) {
            state.setMode(1);
            state.setSingleHsvColor(m.getSingleHsvColor().clone());
        } else {
            state.setMode(0);
            state.setColorTempKelvin(m.getColorTempKelvin());
            state.setTempBrightness(m.getTempBrightness());
        }
        state.setOpenState(1);
        return true;
    }

    public synchronized XmIotTimerScheduleList timers() {
        XmIotTimerScheduleList l = new XmIotTimerScheduleList();
        l.schedules = StandInServer.copy(timers.toArray(new XmIotTimerSchedule[0]));
        return l;
    }

    /** The device has 8 timer slots (ids 0-7); a schedule fills or replaces the slot of its id. */
    public synchronized boolean setTimer(XmIotTimerSchedule t) {
        if (t.scheduleId < 0 || t.scheduleId > 7) return StandInServer.no(0, StandInServer.E_PARAM, "bad schedule id");
        XmIotTimerSchedule c = StandInServer.copy(t);
        c.cameraId = id;
        deleteTimer(c.scheduleId);
        timers.add(c);
        return true;
    }

    public synchronized boolean deleteTimer(int scheduleId) {
        for (int i = 0; i < timers.size(); i++) if (timers.get(i).scheduleId == scheduleId) timers.remove(i--);
        return true;
    }

    public synchronized XmIotWakeupSchedule wakeup() { return StandInServer.copy(wakeup); }

    public synchronized boolean setWakeup(XmIotWakeupSchedule w) {
        wakeup = StandInServer.copy(w);
        wakeup.cameraId = id;
        return true;
    }

    public synchronized xmDeviceSocketState socket() { return new xmDeviceSocketState(devPara, version, state.getOpenState()); }

    public synchronized List<xmIotTimeSchedule> socketTimers() {
        List<xmIotTimeSchedule> l = new ArrayList<xmIotTimeSchedule>();
        for (xmIotTimeSchedule t : socketTimers) l.add(StandInServer.copy(t));
        return l;
    }

    public synchronized boolean setSocketTimer(xmIotTimeSchedule t) {
        xmIotTimeSchedule c = StandInServer.copy(t);
        if (c.getScheduleId() == 0) c.setScheduleId(++scheduleIds);
        deleteSocketTimer(c.getScheduleId());
        socketTimers.add(c);
        return true;
    }

    public synchronized boolean deleteSocketTimer(int scheduleId) {
        for (int i = 0; i < socketTimers.size(); i++) if (socketTimers.get(i).getScheduleId() == scheduleId) socketTimers.remove(i--);
        return true;
    }
}
