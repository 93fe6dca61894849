/*
 * Builds the album list once the view exists. It gathers the files of the account's capture and
 * record directories and feeds them, oldest first, into a new CaptureMonitor, which groups them by
 * day. It then publishes that monitor under a shared key for the album screens. The list holds a
 * header item and a row item for each day, and reload rebuilds it from the monitor. The monitor
 * notifies this fragment as an Observer, and update posts the rebuild to the UI handler. A tap on
 * a row reads the day from the header just above it.
 */
package com.pelrelio.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.photo.V2PhotoActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.base.CommonConstants;
import com.pelrelio.model.MediaItem;
import com.pelrelio.monitor.CaptureMonitor;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.widget.adapter.MultiItem;
import com.nordaren.core.model.XmAccount;
import com.nordaren.utils.FileNameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Album tab: the account's captures and recordings by day, newest day first, each day a header
 * and one row (count, newest file). The days are kept in the capture monitor "TAG_Media_MONITOR"
 * that the album screens read; tapping a day opens V2PhotoActivity.
 */
public class V2PhotoFragment extends BaseFragment implements Observer, AdapterView.OnItemClickListener {
    /**
     * Flat list shared with the adapter: for each day a GroupItem and then a ListItem, so a
     * ListItem at position p always has its header at p - 1.
     */
    private List<MultiItem> items = new ArrayList<>();
    private PhotoListAdapter adapter;
    private CaptureMonitor monitor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_v2_list, container, false);
        ((TextView) view.findViewById(R.id.v2_tv_title)).setText(R.string.ablum);
        ListView listView = (ListView) view.findViewById(R.id.lv_tab_list);
        adapter = new PhotoListAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a current account there are no directories to read, so monitor stays null,
        // reload never runs and the list stays empty.
        XmAccount account = xmSystem.xmGetCurAccount();
        if (account == null) {
            return;
        }
        List<File> files = new ArrayList<>();
        for (String dir : new String[]{CloudPathUtil.getCaptureDir(account.getmUsername()),
                CloudPathUtil.getRecordDir(account.getmUsername())}) {
            // listFiles returns null when the directory is missing or cannot be read, so such a
            // directory adds nothing.
            File[] list = new File(dir).listFiles();
            if (list != null) {
                files.addAll(Arrays.asList(list));
            }
        }
        // Oldest first: addCapture puts each later file of a day in front.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Each view creation builds a new monitor from what is on disk, so the day groups always
        // reflect the files as they are now.
        monitor = new CaptureMonitor(new HashMap<String, ArrayList<MediaItem>>(), getActivity());
        for (File f : files) {
            // Subdirectories are skipped; only plain files become media.
            if (f.isFile()) {
                monitor.addCapture(f.getPath());
            }
        }
        MonitorManager.put("TAG_Media_MONITOR", monitor);
        // The observer is added after filling, so the adds above notify nothing here; reload below
        // draws the first list directly.
        monitor.addObserver(this);
        reload();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onViewCreated returns before creating the monitor when there is no account, hence the
        // null check.
        if (monitor != null) {
            monitor.deleteObserver(this);
        }
    }

    private void reload() {
        items.clear();
        // Days are ordered by descending key string, and each day yields a header followed by its
        // row.
        List<String> days = new ArrayList<>(monitor.getAllCaptures().keySet());
        Collections.sort(days, Collections.reverseOrder());
        for (String day : days) {
            ArrayList<MediaItem> media = monitor.getCapturesByDay(day);
            // Files were added oldest first and each later one goes in front, so index 0 is the
            // day's newest file; its time of day goes in the header, and its path and type go in
            // the row.
            String path = media.get(0).getPath();
            items.add(new GroupItem(day, TimeUtils.formatTimeOfDay(new File(path).lastModified())));
            items.add(new ListItem(media.size(), path, FileNameUtils.isFileType(path, CommonConstants.VIDEO_TYPE), false));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observable notifications can arrive on any thread, so the rebuild, which touches the
        // adapter, is posted to the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on a header do nothing.
        if (!(items.get(position) instanceof ListItem)) {
            return;
        }
        Intent intent = new Intent(getActivity(), V2PhotoActivity.class);
        // The item just before a row is always its day header.
        intent.putExtra("media_day", ((GroupItem) items.get(position - 1)).getTitle());
        startActivity(intent);
        activity.playEnterAnimation();
    }
}
