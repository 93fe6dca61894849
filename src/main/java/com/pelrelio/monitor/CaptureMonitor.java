/*
 * Keeps captured media grouped by day, in a map that the caller hands in and that is edited in
 * place. Two local broadcasts drive it. A new-capture action adds an item built from the file
 * path, and a delete action replaces or drops a day's list. After either broadcast, observers are
 * notified. removeCapture edits the same map directly and notifies observers itself.
 */
package com.pelrelio.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelrelio.model.MediaItem;
import com.pelrelio.myutil.BuildUtils;
import com.pelrelio.myutil.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CaptureMonitor extends MonitorBase {
    private CaptureReceiver receiver = new CaptureReceiver();
    private HashMap<String, ArrayList<MediaItem>> captureMap;
    private Context context;

    /**
     * The receivers are registered here, so the monitor listens from construction on.
     */
    public CaptureMonitor(HashMap<String, ArrayList<MediaItem>> list, Context context) {
        this.context = context.getApplicationContext();
        this.captureMap = list;
        registerReceivers();
    }

    private void registerReceivers() {
        if (this.context == null) {
            return;
        }
        registerLocalReceiver(new IntentFilter("com.pelrelio.new_capture"));
        registerLocalReceiver(new IntentFilter("delete_media"));
    }

    private void registerLocalReceiver(IntentFilter filter) {
        BuildUtils.registerLocalReceiver(this.context, this.receiver, filter);
    }

    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    /**
     * Returns null when the map is null or has no entry for that day.
     */
    public ArrayList<MediaItem> getCapturesByDay(String str) {
        ArrayList<MediaItem> arrayList;
        if (this.captureMap == null || (arrayList = this.captureMap.get(str)) == null) {
            return null;
        }
        return arrayList;
    }

    public HashMap<String, ArrayList<MediaItem>> getAllCaptures() {
        if (this.captureMap == null) {
            return null;
        }
        return this.captureMap;
    }

    /**
     * An empty list removes the day, so a day with no captures never stays as a key.
     */
    public void setDayCaptures(ArrayList<MediaItem> arrayList, String str) {
        if (arrayList.size() > 0) {
            this.captureMap.put(str, arrayList);
        } else {
            this.captureMap.remove(str);
        }
    }

    /**
     * Removes only the first item whose path equals str, then returns. Returning right after
     * setDayCaptures, which may remove the key, means the entry iterator is never advanced over a
     * changed map.
     */
    public void removeCapture(String str) {
        if (this.captureMap == null) {
            return;
        }
        Iterator<Map.Entry<String, ArrayList<MediaItem>>> it = this.captureMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<MediaItem>> next = it.next();
            for (int i = 0; i < next.getValue().size(); i++) {
                if (str.equals(next.getValue().get(i).getPath())) {
                    next.getValue().remove(i);
                    setDayCaptures(next.getValue(), next.getKey());
                    notifyChanged();
                    return;
                }
            }
        }
    }

    /**
     * Null or empty paths are ignored. The day key comes from the file's last-modified time
     * through TimeUtils.formatDate, and the item goes first in an existing day's list. Observers
     * are not notified here; the receiver does that after calling this.
     */
    public void addCapture(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        File file = new File(str);
        MediaItem mediaBrief = new MediaItem();
        mediaBrief.setPath(str);
        mediaBrief.setName(file.getName());
        mediaBrief.setTime(file.lastModified());
        mediaBrief.setDay(TimeUtils.formatDate(file.lastModified()));
        ArrayList<MediaItem> arrayList = this.captureMap.get(mediaBrief.getDay());
        if (arrayList == null) {
            arrayList = new ArrayList<>();
            arrayList.add(mediaBrief);
            this.captureMap.put(mediaBrief.getDay(), arrayList);
        } else {
            arrayList.add(0, mediaBrief);
        }
    }

    @Override
    void onDestroy() {
        if (!(this.context == null || this.receiver == null)) {
            this.context.unregisterReceiver(this.receiver);
        }
    }

    /**
     * notifyChanged runs after any received intent, whether or not its action matched.
     */
    private class CaptureReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pelrelio.new_capture")) {
                addCapture(intent.getStringExtra("camera_capture_path"));
            }
            if (intent.getAction().equals("delete_media")) {
                setDayCaptures((ArrayList) intent.getSerializableExtra("delete_media_array"), intent.getStringExtra("delete_media_day"));
            }
            notifyChanged();
        }
    }
}
