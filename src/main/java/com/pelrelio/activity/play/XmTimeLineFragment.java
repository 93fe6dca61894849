/*
 * Shows a camera's recordings on a scrollable timeline and turns timeline gestures into playback
 * requests for a RemoteFileListener. When the first draw finishes, it decides between cloud
 * storage and the device's TF card (checkShowCloudOrTf, checkRecordStorage) while holding
 * checkSemaphore, so searches wait until supportCloud and supportTf are settled. Cloud searches
 * fetch a credential, download one day's index file, parse it, cache the day in cloudSearchCache
 * and draw it. TF searches either ask the device for an index that arrives in packets through
 * netIndexListener or fetch a file list over the network. Every result is merged into segments,
 * which the play methods search, and searchHandler message 100 then autoplays at the timeline
 * centre; flags such as searchFlag, centerPending, firstLoad and needPlayBack steer which branch
 * each callback takes.
 */
package com.pelrelio.activity.play;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.PrivacyTextUtils;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.widget.HighLight.HighLight;
import com.pelrelio.widget.ImageButton.XmImageButton;
import com.pelrelio.widget.dialog.LoadingDialog;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAlarmFile;
import com.nordaren.core.model.XmAllNetTfIndexFile;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudFileInfo;
import com.nordaren.core.model.XmCloudInfo;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFileReadEvent;
import com.nordaren.core.model.XmNetTfIndexFileInfo;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmRemotePlayOver;
import com.nordaren.core.model.XmShmTime;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnCloudFileDownLoadListener;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.core.view.widget.timeline.DrawFinishListener;
import com.nordaren.core.view.widget.timeline.FirstRectListener;
import com.nordaren.core.view.widget.timeline.InitFinishListener;
import com.nordaren.core.view.widget.timeline.NoFileListener;
import com.nordaren.core.view.widget.timeline.NoSignZoneListener;
import com.nordaren.core.view.widget.timeline.PlaybackListener;
import com.nordaren.core.view.widget.timeline.RealTimeListener;
import com.nordaren.core.view.widget.timeline.ScrollEndListener;
import com.nordaren.core.view.widget.timeline.TimeRange;
import com.nordaren.core.view.widget.timeline.TimelineController;
import com.nordaren.core.view.widget.timeline.TimelineLifeListener;
import com.nordaren.utils.DisplayUtil;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.TimeFormatUtil;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.task.TaskExecutor;
import com.nordaren.utils.timer.RepeatTimer;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The fragment registers itself as the timeline's listener for no-sign zones, real time, playback
 * ranges, no-file points, control life and scroll end in onViewCreated. It also registers as the
 * file-read and cloud-download listener of filePlayCtrl, and for playback-complete events in
 * onCreate. Most of its work therefore starts from these callbacks, not from the fragment's own
 * lifecycle.
 */
public class XmTimeLineFragment extends BaseFragment implements XmSysEvent.PlaybackCompleteListener, OnCloudFileDownLoadListener, OnXmFileReadListener, TimelineLifeListener, NoFileListener, NoSignZoneListener, PlaybackListener, RealTimeListener, ScrollEndListener {
    /**
     * getRemoteFileList passes this local path to xmSearchRemoteIndexFile when the camera firmware
     * supports network TF index files.
     */
    public static final String FILE_INDEX_PATH = CloudPathUtil.getRootDir() + "/tfcard.index";
    /**
     * Holds the same string as FILE_INDEX_PATH.
     */
    public static final String SEARCH_INDEX_TYPE = FILE_INDEX_PATH;


    /*底部时间轴区域 start*/
    //时间轴控件
    @ViewInject(R.id.play_timeline)
    private TimelineController timeLineView;
    //左边时间按钮
    @ViewInject(R.id.left_btn)
    private ImageButton leftButton;
    //右边时间按钮
    @ViewInject(R.id.right_btn)
    private ImageButton rightButton;
    //时间按钮
    @ViewInject(R.id.tv_time)
    private TextView timeText;
    //定位按钮
    @ViewInject(R.id.ibtn_fixed_point)
    private XmImageButton fixedPointButton;
    /*底部时间轴区域 end*/

    private long currentTimeSec;
    //当前正在播放的文件
    private XmRemoteFile currentFile = null;
    /**
     * Wall-clock millis of the last timeline scroll caused by a file-read event; onFileReadEvent
     * scrolls at most once per 100 ms.
     */
    private long lastFileEventTime = 0L;
    /**
     * Set through setOnPlaybackListener. playRemoteFile and playTFFileAt check it for null before
     * use, and pausePlayback and onRealTimeEntered also skip it while needPlayBack is set.
     */
    private RemoteFileListener playbackListener;
    /**
     * The first time the timeline reports a drawn rect, the intent's file list is applied again
     * through addSearchedFileAndGotoIndex; this flag makes that happen once per fragment.
     */
    private boolean firstRectDrawn = true;
    //判断是否支持TF卡，返回true就是支持
    private boolean supportTf;
    /**
     * Read from the intent extra "CloudPlayBackActivity". parseCloudIndex posts message 101 while
     * it is true, and the handler clears it before playing, so at most one such positioned play
     * happens.
     */
    private boolean playCloudBackAtPosition = false;
    //云存储模式
    private int cloudStorageMode = -1;
    //是否支持云存储，返回true就是支持
    private boolean supportCloud;
    //云存储订单
    private XmCloudeOrderInfo cloudOrderInfo;
    private boolean hasPending = true;
    /**
     * Set by setCurCameraId and used for every device query; onDrawFinish skips the order and
     * storage checks while it is negative.
     */
    private int cameraId;
    /**
     * Used here for the remote index search, the network TF list and permission checks; the other
     * calls go through xmSystem.
     */
    private IXmSystem system = XmSystemImpl.getInstance();
    //用来捕获返回事件信号
    private BackKeyListener backKeyListener = new BackKeyListener();
    /**
     * Refreshed by checkShowCloudOrTf from the device monitor. If the monitor or the device item
     * is missing, the previous value, false at start, stays. beginSearch's TF branch leaves the
     * screen while it is false.
     */
    private boolean cameraOnline;
    /**
     * Set when back is pressed on the loading dialog and cleared each time startCloudFilePlay
     * begins a new cloud play.
     */
    private boolean downloadCancelled;
    /**
     * Obtained lazily in onViewCreated or startCloudFilePlay; onDestroy unregisters this
     * fragment's listeners from it.
     */
    private IXmFilePlayCtrl filePlayCtrl;
    /**
     * Id returned by playCloudFile; stopCloudPlayback and startCloudFilePlay pass it back to stop
     * the current cloud play.
     */
    private int cloudFilePlayId;
    /**
     * One entry per accepted recording file, appended by buildValidSegments on every search;
     * nothing in this class removes entries. findFileAt, findFileAfterTime and collectFilesFrom
     * read it, and all access locks on the list itself because search results can be merged from
     * worker callbacks.
     */
    private List<FileSegment> segments = new ArrayList<>();
    private TimeComparator timeComparator = new TimeComparator();
    /**
     * Created in onViewCreated; a chosen time is handed to seekToTime in seconds.
     */
    private TimeSelectPopup timeSelectPopup;
    /**
     * The first autoplay message after a cloud search only logs and clears this, so the very first
     * cloud search never starts playback by itself.
     */
    private boolean firstSearch = true;
    /**
     * A second handler bound to this fragment. searchHandler.removeCallbacksAndMessages(null) does
     * not touch its tasks, so it carries the UI updates and the retries that must survive that
     * clearing.
     */
    private Handler handler5 = new WeakHandler<>(this);
    /**
     * Message 100 autoplays at the timeline centre and message 101 plays a cloud time sent in
     * msg.obj. Delayed retries and searches are posted here too, so onCtrlBegin, onNoFile and
     * seekToTime cancel all of them at once by clearing this handler.
     */
    private Handler searchHandler = new WeakHandler<XmTimeLineFragment>(this) {

        @Override
        public void onMessage(XmTimeLineFragment fragment, Message msg) {
            // Senders remove any queued 100 before re-sending it, so several finishing searches
            // produce one autoplay, one second after the last of them.
            switch (msg.what) {
                case 100:
                    LogUtil.debug("AAAAAEEEEE", "===send Handler_on_search_time===");
                    String tip;
                    // On the first cloud pass nothing plays; later passes play only when live
                    // view, TF playback and cloud file playback are all idle, and otherwise just
                    // log why they skipped.
                    if (firstSearch && supportCloud) {
                        firstSearch = false;
                        tip = "Handler_on_search_time firstSearchCloud";
                    } else {
                        // The centre is read when the message is delivered, not when it was sent,
                        // so a scroll made during the one-second delay changes what is played.
                        Time centerTime = timeLineView.getCenterTime();
                        if (xmSystem.xmGetRealplayController().isPlaying()) {
                            tip = "Handler_on_search_time pelrelioSystem.xmGetRealplayController().isPlaying() ";
                        } else if (xmSystem.xmGetPlaybackController().isPlaying()) {
                            tip = "Handler_on_search_time pelrelioSystem.xmGetPlaybackController().isPlaying() ";
                        } else if (xmSystem.xmGetFilePlayController().isCloudFileplaying()) {
                            tip = "Handler_on_search_time pelrelioSystem.xmGetFilePlayController().isCloudFileplaying() ";
                        } else {
                            // Cloud plays the file at the centre together with all later segments;
                            // TF seeks inside the one file that covers the centre.
                            if (supportCloud) {
                                LogUtil.error("AAAAAEEEEE", "Handler_on_search_time isSupportCloud playCloudBackAtPositionTime" + " time:" + centerTime.toString());
                                playFileAt(centerTime);
                                return;
                            }
                            LogUtil.error("AAAAAEEEEE", "Handler_on_search_time isSupportTF playTFFileBackAtPositionTime" + " time:" + centerTime.toString());
                            // playTFFileAt finds the file from the centre time alone, so both
                            // range arguments are null here.
                            playTFFileAt(null, null, centerTime.toMillis(false));
                            return;
                        }
                    }
                    LogUtil.error("AAAAAEEEEE", tip);
                    break;
                case 101:
                    // Only acts while the flag is still set; clearing it first makes repeated 101
                    // messages play once.
                    if (playCloudBackAtPosition) {
                        playCloudBackAtPosition = false;
                        Time time = (Time) msg.obj;
                        playFileAt(time);
                    }
                    break;
            }
        }
    };

    /**
     * 定时任务，定时刷新数据
     */
    private RepeatTimer searchTimer = new RepeatTimer(false) {

        // setSearchPolling schedules this every 60000 ms. Each tick marks the coming search as a
        // refresh through searchFlag and scrolls the timeline forward by 60000 ms. Once the
        // fragment is detached the timer stops itself instead of touching the view.
        @Override
        public void onTimer() {
            Log.d("XmTimeLineFragment", "XmTimer doInTask:begin " + LogUtil.getCallerInfo());
            if (!detached) {
                // With this flag set, parseCloudIndex redraws today through replaceTimeRects, and
                // the TF callbacks clear it without scheduling an autoplay.
                searchFlag = true;
                timeLineView.scrollByTime(60000L);
            } else {
                stop();
            }
        }
    };
    /**
     * Set by getRemoteFileList from the timeline centre just before the device index request;
     * parseAllNetIndex builds the 00:00:00 to 23:59:59 bounds of this day when the index arrives,
     * so it must be set before the packets come in.
     */
    private Time selectedDay;
    /**
     * Counts credential failures; fetchCloudCredential retries twice, one second apart, and then
     * resets it.
     */
    private int credentialRetryCount;
    /**
     * Counts index download failures other than error 60001; downloadCloudFile retries twice and
     * then ends the search through onCloudIndexDone.
     */
    private int cloudDownRetryCount;
    private OnPtzGuardListener ptzGuardListener;

    /**
     * Millis from the intent extra "RemoteBeginTime"; when needPlayBack is set, searches scroll
     * here and start playback at this time.
     */
    private long playBackBeginTime;
    /**
     * Millis from "RemoteEndTime"; the TF search with needPlayBack covers 14,400,000 ms (4 h)
     * before the begin time and after this end time.
     */
    private long playBackEndTime;
    /**
     * Together with the "TimelineGuide" preference, keeps the timeline guide to one showing.
     */
    private boolean guideShown = false;
    private View rootView;
    /**
     * Single permit. checkShowCloudOrTf takes it and keeps it until the storage mode is known, and
     * every final branch of checkRecordStorage releases it. onEnterNoSignZone polls for it every
     * second, so no search starts while supportCloud and supportTf may still change.
     */
    Semaphore checkSemaphore = new Semaphore(1);
    /**
     * Shared by both failing requests in checkRecordStorage; it is compared through the retry
     * argument and reset when the mode is read or when the checks give up.
     */
    private int storageCheckRetry = 0;
    // true while the timeline is being dragged
    private boolean ctrlInProgress = false;
    private boolean searchPending = false;

    /**
     * Filled by fetchCloudCredential and read by downloadCloudFile, so a download must only follow
     * a successful credential request.
     */
    private XmCloudCredentialInfo credentialInfo;
    /**
     * Set in onCreate. The first busy error (500001) from the network TF list re-runs the same
     * search after 6000 ms and clears it; later busy errors store pendingStart and pendingEnd
     * instead, which the next successful result retries.
     */
    private boolean retryAfterBusy = false;

    /**
     * Must be called before the first timeline draw finishes, since onDrawFinish reads cameraId to
     * decide whether to run the storage checks.
     */
    public void setCurCameraId(int cameraId) {
        Log.d("XmTimeLineFragment", "setCurCameraId:begin " + LogUtil.getCallerInfo());

        this.cameraId = cameraId;
    }

    /**
     * Range from a busy TF search, retried one second after the next successful TF result or
     * device index parse and then cleared.
     */
    private Time pendingStart = null;
    private Time pendingEnd = null;
    /**
     * A cloud day requested while searchTask is still running; only the latest request is kept,
     * and the task re-submits it one second later through seekLater.
     */
    private Time pendingTime = null;

    /**
     * From the intent extra "NeedPlayBack". The first search path that finds results clears it,
     * then scrolls to playBackBeginTime and starts playback; while it is set, onRealTimeEntered
     * does not switch to live view and pausePlayback does nothing.
     */
    private boolean needPlayBack;

    /**
     * The device sends its TF index in packets; only when the current packet number equals the
     * total does this build an XmAllNetTfIndexFile from the packet's device, user and day fields
     * and pass it to parseAllNetIndex.
     */
    private XmSysEvent.NetTfIndexFileInfoListener netIndexListener = new XmSysEvent.NetTfIndexFileInfoListener() {
        @Override
        public void onNetTfIndexFileInfo(XmNetTfIndexFileInfo xmNetTfIndexFileInfo) {
            AppLog.log("TimeLineFragment onCallback");
            if (xmNetTfIndexFileInfo.getCurrentPacketNum() == xmNetTfIndexFileInfo.getTotalPacketNum()) {
                LogUtil.debug("AAAAAEEEEE", "===mNetTfIndexFileInfoListener=== is recieve all packet 9!");
                XmAllNetTfIndexFile xmAllNetTfIndexFile = new XmAllNetTfIndexFile();
                xmAllNetTfIndexFile.setDevice_id(xmNetTfIndexFileInfo.getDevice_id());
                xmAllNetTfIndexFile.setUser_id(xmNetTfIndexFileInfo.getUser_id());
                xmAllNetTfIndexFile.setDayTime(xmNetTfIndexFileInfo.getDayTime());

                Time t = new Time();
                t.set(xmNetTfIndexFileInfo.getDayTime() * 1000L);

                AppLog.log("TimeLineFragment onCallback1");
                parseAllNetIndex(xmAllNetTfIndexFile);
            }
        }
    };
    /**
     * Lets a failed index parse be retried once; a success or a second failure resets it.
     */
    private int indexErrCount = 0;
    /**
     * Seconds, because XmAlarmFile times are seconds (toRemoteFiles multiplies by 1000);
     * mergeAlarmFiles closes a merged run once it spans at least this long.
     */
    private int alarmMergeGap = 600;

    private long lastSearchTime = 0L;
    //按日期（年月日）记录已查询过的云存储文件
    private HashMap<String, List<XmRemoteFile>> cloudSearchCache = new HashMap<String, List<XmRemoteFile>>();
    /**
     * Keeps cloud day searches to one at a time; searchCloudDay parks later requests in
     * pendingTime while it runs.
     */
    private TaskExecutor.TaskFuture searchTask = null;
    /**
     * Set by seekToTime. While true, beginSearch keeps the requested begin time for cloud instead
     * of reading the timeline centre, and the network TF list covers the whole day of the start
     * time; the path that handles the day clears it and re-arms autoplay.
     */
    private boolean centerPending = false;
    /**
     * Marks the running search as a periodic refresh rather than a user request; volatile because
     * it is written from timer and callback code and read elsewhere.
     */
    private volatile boolean searchFlag = false;
    /**
     * searchRangeAsync refuses new lookups while this task is still running.
     */
    private TaskExecutor.TaskFuture rangeTask = null;
    /**
     * Set by seekToTime; the first successful TF result afterwards schedules autoplay and clears
     * it, so later refreshes do not start playback.
     */
    private boolean firstLoad = false;

    /**
     * Takes the base name of a path, drops a five-character tail through FileNameUtils.trimTail,
     * parses the rest as a compact date-time in seconds and returns it as a Time. When parsing
     * fails it returns null, which onNoFile treats as having no next file.
     */
    private Time fileNameToTime(String name) {

        Log.d("XmTimeLineFragment", "getFileTime:begin " + LogUtil.getCallerInfo());

        File file = new File(name);
        Time fileTime = null;
        name = file.getName();

        name = FileNameUtils.trimTail(name, 5);
        long millis;
        try {
            millis = TimeUtils.parseCompactDateTime(name) * 1000L;
            fileTime = new Time();
            fileTime.set(millis);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return fileTime;

    }

    /**
     * Scans every segment for the earliest start strictly after a cutoff. For TF the cutoff is
     * 2000 ms before the given time, so a file starting up to two seconds before a finished file's
     * end still counts as next: with an end at 10:00:00, a file starting 09:59:59 qualifies. Cloud
     * uses the time itself. Returns null when nothing starts later.
     */
    private XmRemoteFile findFileAfterTime(long millis) {
        Time end = new Time();
        end.set(supportCloud ? millis : millis - 2000L);
        synchronized (segments) {
            int firstFit = -1;
            Time firstFitTime = null;
            for (int i = 0; i < segments.size(); i++) {
                Time current = segments.get(i).startTime;
                if (current.after(end)) {
                    if (firstFitTime == null || firstFitTime.after(current)) {
                        firstFitTime = current;
                        firstFit = i;
                    }
                }
            }
            if (firstFit != -1) {
                return segments.get(firstFit).remoteFile;
            }
        }
        return null;
    }

    /**
     * Next file after the given one, judged from its end time; used when playback completes or
     * resumes.
     */
    private XmRemoteFile findFileAfter(XmRemoteFile xmRemoteFile) {
        return findFileAfterTime(xmRemoteFile.getEndTime().toMillis(false));
    }

    /**
     * Builds merged display ranges from a search result, records each file in segments as a side
     * effect, and hands the ranges with the search bounds to removeTimeRects. With null info an
     * empty list goes to the view.
     */
    private List<TimeRange> addSearchRanges(Time begin, Time end, List<XmRemoteFile> info) {
        List<TimeRange> timeRanges = new ArrayList<TimeRange>();
        if (info != null) {
            List<FileSegment> validFiles = buildValidSegments(info);

            LogUtil.debug("AAAAAEEEEE", "info.size:" + info.size() + ", validFiles.size:" + validFiles.size());

            for (FileSegment seg : validFiles) {
                timeRanges.add(new TimeRange(seg.startTime, seg.endTime));
            }
        }
        timeLineView.removeTimeRects(timeRanges, begin, end);
        return timeRanges;
    }

    /**
     * Returns display segments in which consecutive touching or overlapping files are merged,
     * while segments receives one entry per accepted file. Only neighbours in input order are
     * compared, so the list should be sorted by start time. Each file is compared with the
     * previous accepted file, not with the merged run.
     */
    private List<FileSegment> buildValidSegments(List<XmRemoteFile> info) {
        synchronized (segments) {
            List<FileSegment> retval = new ArrayList<>();
            long mergeThreshold = 0L;
            if (cloudOrderInfo != null) {
                // 已购天数之前的文件不显示
                String oderStr = cloudOrderInfo.getConfig();
                // The order config is split on '|' and its second field is read as a number of
                // days; for example a value of 7 puts the threshold at now minus 604,800,000 ms.
                // Without an order the threshold stays 0 and no file is skipped.
                String[] orderSplit = oderStr.split("\\|");
                long result = Long.valueOf(orderSplit[1]);
                long timeTaoCan = System.currentTimeMillis() - 24L * result * 60L * 60L * 1000L;
                mergeThreshold = timeTaoCan;
                LogUtil.error("AAAAAEEEEE", "mCloudeOrderInfo.getConfig:" + cloudOrderInfo.getConfig() + ", days:" + result + ", timeTaoCan:" + timeTaoCan + ",getOrder_start_time:" + cloudOrderInfo.getOrder_start_time());
            } else {
                LogUtil.debug("AAAAAEEEEE", "mCloudeOrderInfo==null");
                AppLog.log("AAAAA  mCloudeOrderInfo==null");
            }

            XmRemoteFile lastItem = null;
            for (int i = 0; i < info.size(); i++) {
                // Cloud files that ended before the purchased window are dropped entirely, so they
                // are neither drawn nor playable.
                if (supportCloud && info.get(i).getEndTime().toMillis(false) < mergeThreshold) {
                    continue;
                }
                if (lastItem == null) {
                    FileSegment fileSegment = new FileSegment();
                    fileSegment.startTime = info.get(i).getStartTime();
                    fileSegment.endTime = info.get(i).getEndTime();
                    fileSegment.remoteFile = info.get(i);

                    retval.add(fileSegment);

                    segments.add(fileSegment);
                } else {
                    // Merges when the previous file ends inside the current one: A 10:00 to 10:05
                    // and B 10:05 to 10:10 become one range 10:00 to 10:10 whose remoteFile is B.
                    // A previous end after the current end, or before its start, opens a separate
                    // range.
                    if (lastItem.getEndTime().toMillis(false) >= info.get(i).getStartTime().toMillis(false) && lastItem.getEndTime().toMillis(false) <= info.get(i).getEndTime().toMillis(false)) {
                        // merge
                        FileSegment fileSegment = new FileSegment();
                        fileSegment.startTime = retval.get(retval.size() - 1).startTime;
                        retval.remove(retval.size() - 1);
                        fileSegment.endTime = info.get(i).getEndTime();
                        fileSegment.remoteFile = info.get(i);
                        retval.add(fileSegment);
                    } else {
                        // separate
                        FileSegment fileSegment = new FileSegment();
                        fileSegment.startTime = info.get(i).getStartTime();
                        fileSegment.endTime = info.get(i).getEndTime();
                        fileSegment.remoteFile = info.get(i);
                        retval.add(fileSegment);
                    }

                    // Unlike the display list, segments always gets the single file, so lookups in
                    // findFileAt return individual files.
                    segments.add(new FileSegment(info.get(i).getStartTime(), info.get(i).getEndTime(), info.get(i)));
                }
                lastItem = info.get(i);
            }
            return retval;
        }
    }

    /**
     * Parses the assembled TF index into alarm files. On success it hides loading, schedules
     * autoplay only for the first non-refresh load, draws the selected day and retries any
     * busy-postponed range. On failure the same index is parsed again once after one second.
     */
    private void parseAllNetIndex(final XmAllNetTfIndexFile xmAllNetTfIndexFile) {
        //收集报警文件完毕，解析
        xmSystem.xmParseAllNetTfIndexFile(xmAllNetTfIndexFile, new OnXmListener<List<XmAlarmFile>>() {
            @Override
            public void onSuc(List<XmAlarmFile> xmAlarmFiles) {
                indexErrCount = 0;
                LogUtil.debug("AAAAAEEEEE", "===xmParseAllNetTfIndexFile=== OnSuc");

                AppLog.log("TimeLineFragment onCallback3");
                activity.hideLoading();

                if (!searchFlag) {
                    AppLog.log("TimeLineFragment onCallback4");
                    if (firstLoad) {
                        AppLog.log("TimeLineFragment onCallback5");
                        firstLoad = false;
                        searchHandler.sendEmptyMessageDelayed(100, 1000L);
                    }

                } else {
                    AppLog.log("TimeLineFragment onCallback6");
                    LogUtil.debug("AAAAAEEEEE", "searchFlag = true");
                    searchFlag = false;
                }
                AppLog.log("TimeLineFragment onCallback7");

                Time startTime2 = new Time();
                Time endTime2 = new Time();
                // Time.set takes second, minute, hour, day, month and year in that order, so these
                // bounds cover 00:00:00 to 23:59:59 of selectedDay.
                startTime2.set(0, 0, 0, selectedDay.monthDay, selectedDay.month, selectedDay.year);
                endTime2.set(59, 59, 23, selectedDay.monthDay, selectedDay.month, selectedDay.year);

                if (xmAlarmFiles != null) {
                    AppLog.log("TimeLineFragment onCallback8");
                    List<XmRemoteFile> files = toRemoteFiles(xmAlarmFiles);
                    // addCloudRanges also handles needPlayBack: it scrolls and seeks when there
                    // are files and falls back to live view when the list is empty.
                    addCloudRanges(startTime2, endTime2, files);

                    if (needPlayBack) {
                        AppLog.log("TimeLineFragment onCallback8.1");
                        needPlayBack = false;
                        Time time = new Time();
                        time.set(playBackBeginTime);
                        timeLineView.scrollToTime(time);
                        seekWithinFiles(files, time);
                    }

                    if (pendingStart != null && pendingEnd != null) {
                        AppLog.log("TimeLineFragment onCallback8.2");
                        // retrySearch waits one second before searching, and the pending range is
                        // cleared right after it is queued, so it is tried only once.
                        retrySearch(pendingStart, pendingEnd);
                        pendingStart = null;
                        pendingEnd = null;
                    }
                } else {
                    AppLog.log("TimeLineFragment onCallback9");
                    addCloudRanges(startTime2, endTime2, null);
                }
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                AppLog.log("TimeLineFragment onCallback2");
                LogUtil.error("AAAAAEEEEE", "SSSSS xmParseAllNetTfIndexFile =err= :" + xmErrInfo.errId + "," + xmErrInfo.errCode + "," + xmErrInfo.discribe);

                // 只重试一次
                if (indexErrCount < 1) {
                    // Retries the same assembled index after one second through searchHandler, so
                    // clearing that handler also drops the retry; the else branch resets the
                    // counter so the next index again gets one retry.
                    indexErrCount++;
                    searchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            parseAllNetIndex(xmAllNetTfIndexFile);
                        }
                    }, 1000L);
                } else {
                    indexErrCount = 0;
                }
                activity.hideLoading();
            }
        });
    }

    private void playRemoteFile(final XmRemoteFile remoteFile, boolean isAfter) {
        LogUtil.debug("AAAAAEEEEE", "===2.2===");
        // A null file goes to live view unless a requested playback is still pending. TF scrolls
        // the timeline to the file's start on the handler. Continuing after a finished TF file
        // plays it from its start, while other TF cases seek to position 0; both record currentFile.
        // Cloud plays the file and every later segment, sorted by start time.
        if (remoteFile == null && !needPlayBack) {
            LogUtil.debug("AAAAAEEEEE", "===2.3===");
            onRealTimeEntered();
        } else if (remoteFile != null && playbackListener != null) {

            if (!supportCloud) {
                searchHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        timeLineView.scrollToTime(remoteFile.getStartTime());
                    }
                });
            }
            List<XmRemoteFile> files;
            if (isAfter) {
                if (supportCloud) {
                    files = collectFilesFrom(remoteFile);
                    if (timeComparator != null) {
                        Collections.sort(files, timeComparator);
                    } else {
                        return;
                    }
                } else {
                    LogUtil.debug("AAAAAEEEEE", "===2.4===");
                    currentFile = remoteFile;
                    playbackListener.onPlayFile(remoteFile, 0);
                    return;
                }
            } else {
                if (supportCloud) {
                    files = collectFilesFrom(remoteFile);
                    if (timeComparator != null) {
                        Collections.sort(files, timeComparator);
                    } else {
                        return;
                    }
                } else {
                    LogUtil.debug("AAAAAEEEEE", "===2.5===");
                    currentFile = remoteFile;
                    playbackListener.onSeekFile(remoteFile, 0);
                    return;
                }
            }
            playbackListener.onPlayCloudFiles(files);
        }
    }

    /**
     * Runs after the day index has been downloaded, or after error 60001. It parses whatever index
     * file exists locally, then replaces any queued autoplay with one a second later, so the newly
     * drawn ranges are already in segments when it fires.
     */
    private void onCloudSearchDone(String indexPath, String indexFolder, Time begin, Time end) {
        if (centerPending) {
            centerPending = false;
        }

        parseCloudIndex(indexPath, indexFolder, begin, end);

        searchHandler.removeMessages(100);
        searchHandler.sendEmptyMessageDelayed(100, 1000L);

        activity.hideLoading();
    }

    /**
     * Retries the download after one second with the credential already held, without asking for a
     * new one.
     */
    private void downloadCloudIndexAfter(final String indexName, final String indexPath, final String indexFolder, final Time begin, final Time end, final Time date) {

        Log.d("XmTimeLineFragment", "handleCloudDownAfter:begin " + LogUtil.getCallerInfo());
        searchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadCloudFile(indexName, indexPath, indexFolder, begin, end, date);
            }
        }, 1000L);

    }

    /**
     * Requests a credential for the searched day; renew is false on the first call and true on
     * retries. On success the credential is blanked when there is no usable order, then the
     * download starts. Failures are retried twice, one second apart, after which the search stops
     * with a log entry only.
     */
    private void fetchCloudCredential(final String indexName, final String indexPath, final String indexFolder, final Time begin, final Time end, final Time date, final boolean renew) {

        Log.d("XmTimeLineFragment", "getCloudCredentialInfoBeforeDown:begin " + LogUtil.getCallerInfo());

        LogUtil.debug("AAAAA", "=====getCloudCredentialInfoBeforeDown=====:" + date.toString() + ",int:" + (int) (date.toMillis(false) / 1000L));
        xmSystem.xmGetInfoManager(cameraId).xmGetCloudCredentialInfo(new OnXmListener<XmCloudCredentialInfo>() {

            @Override
            public void onSuc(XmCloudCredentialInfo c) {
                credentialRetryCount = 0;
                AppLog.logFormat("AAAAA GetCloudCredentialInfo onSuc{}", String.valueOf(c.getCloud_provider_id()));
                LogUtil.debug("AAAAAEEEEE", "GetCloudCredentialInfo: " + c.getCloud_provider_id());
                credentialInfo = c;
                // Order end times are compared in seconds, so the current time is converted from
                // millis before the check.
                int nowSec = (int) (System.currentTimeMillis() / 1000L);
                // 无有效订单时清空凭证
                if (cloudOrderInfo == null || cloudOrderInfo.getCloud_provider_id() == 0 || cloudOrderInfo.getOrder_end_time() < nowSec) {

                    credentialInfo.setCloud_provider_id(0);
                    credentialInfo.setEffective_video_start_time(0);
                    credentialInfo.setEffective_video_end_time(0);
                    credentialInfo.setSecret_access_key("");
                    credentialInfo.setAccess_key_id("");
                    credentialInfo.setAws_file_path("");
                }
                LogUtil.error("AAAAAEEEEEE", "credentialInfo:"
                        + credentialInfo.getCredential_lose_time() + ","
                        + credentialInfo.getEffective_video_start_time() + ","
                        + credentialInfo.getEffective_video_end_time()
                );
                downloadCloudFile(indexName, indexPath, indexFolder, begin, end, date);
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                if (credentialRetryCount < 2) {
                    credentialRetryCount++;
                    searchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchCloudCredential(indexName, indexPath, indexFolder, begin, end, date, true);
                        }
                    }, 1000L);
                } else {
                    credentialRetryCount = 0;
                    AppLog.logFormat("AAAAA GetCloudCredentialInfo Err{}", xmErrInfo.toString());
                }
            }
        }, date, renew);
    }

    /**
     * Same as addSearchRanges but hands the ranges to replaceTimeRects; parseCloudIndex uses it to
     * refresh today during polling.
     */
    private List<TimeRange> addCloudRangesToday(Time begin, Time end, List<XmRemoteFile> info) {
        LogUtil.error("AAAAAEEEEE", "performAddCloudSearchFilesToday");
        List<TimeRange> timeRanges = new ArrayList<>();
        if (info != null) {
            List<FileSegment> validFiles = buildValidSegments(info);
            LogUtil.debug("AAAAAEEEEE", "info.size:" + info.size() + ", validFiles.size:" + validFiles.size());
            for (FileSegment seg : validFiles) {
                timeRanges.add(new TimeRange(seg.startTime, seg.endTime));
            }
        }
        timeLineView.replaceTimeRects(timeRanges, begin, end);
        return timeRanges;
    }

    /**
     * Returns the given file first, followed by every segment starting at or after its end, in
     * segments order. For a file ending 10:10, segments starting 10:10 and 10:20 are added and one
     * starting 10:05 is not. Callers sort the result, and repeated searches can add the same file
     * more than once.
     */
    private List<XmRemoteFile> collectFilesFrom(XmRemoteFile file) {
        List<XmRemoteFile> files = new ArrayList<>();
        files.add(file);
        long start = file.getEndTime().toMillis(false);
        synchronized (segments) {
            for (int i = 0; i < segments.size(); i++) {
                if (segments.get(i).startTime.toMillis(false) >= start) {
                    files.add(segments.get(i).remoteFile);
                }
            }
        }
        return files;
    }

    /**
     * Merges adjacent alarm files first, then turns each merged run into an XmRemoteFile carrying
     * only start and end times, with seconds converted to millis; no name or path is set.
     */
    private List<XmRemoteFile> toRemoteFiles(List<XmAlarmFile> info) {
        List<XmAlarmFile> info2 = mergeAlarmFiles(info);
        List<XmRemoteFile> infoRemote = new ArrayList<XmRemoteFile>();
        for (int i = 0; i < info2.size(); i++) {
            XmRemoteFile xmRemoteFile = new XmRemoteFile();
            Time startTime = new Time();
            Time endTime = new Time();
            startTime.set(info2.get(i).getStartTime() * 1000L);
            endTime.set(info2.get(i).getEndTime() * 1000L);
            xmRemoteFile.setStartTime(startTime);
            xmRemoteFile.setEndTime(endTime);
            infoRemote.add(xmRemoteFile);
        }
        return infoRemote;
    }

    /**
     * time is in seconds, and the search covers one day from it (86,400,000 ms). Clearing
     * searchHandler first drops queued autoplay and retries from the previous day. Cloud searches
     * at once. TF waits 400 ms on handler5, whose tasks are not affected by that clearing, and then
     * (up to 4 s more) until the timeline's scroll has brought its centre to t: the search and
     * its autoplay read the centre.
     */
    private void seekToTime(long time) {

        activity.showLoading();
        searchHandler.removeCallbacksAndMessages(null);
        final Time t = new Time();
        t.set(time * 1000L);
        final Time end = new Time();
        end.set(time * 1000L + 86400000L);
        timeLineView.scrollToTime(t);
        // Makes beginSearch keep t as the cloud start instead of the centre that the scroll may
        // not have reached yet.
        centerPending = true;
        // Lets the first TF result after this jump schedule autoplay.
        firstLoad = true;
        pausePlayback();
        if (supportCloud) {
            beginSearch(t, end);
        } else {
            handler5.postDelayed(new Runnable() {
                private int waits = 40;

                @Override
                public void run() {
                    // The centre counts as arrived once it is within 60000 ms of t; after 40 more
                    // checks the search runs anyway.
                    if (Math.abs(timeLineView.getCenterTime().toMillis(false) - t.toMillis(false)) > 60000L && waits-- > 0) {
                        handler5.postDelayed(this, 100L);
                        return;
                    }
                    beginSearch(t, end);
                }
            }, 400L);
        }
    }

    /**
     * Runs beginSearch one second later on searchHandler, so a drag or a jump in the meantime
     * cancels it.
     */
    private void retrySearch(Time begin, Time end) {

        Log.d("XmTimeLineFragment", "handleSearchAfter(final Time begin,final Time end):begin " + LogUtil.getCallerInfo());

        searchAfterDelay(begin, end, 1000L);
    }

    /**
     * Ends a cloud search whose index download failed for good: nothing is parsed, a today refresh
     * flag is cleared so polling can continue, and autoplay is rescheduled against what segments
     * already holds.
     */
    private void onCloudIndexDone(String indexPath, String indexFolder, Time begin, Time end) {
        if (centerPending) {
            centerPending = false;
        }

        if (searchFlag && TimeUtils.formatDateCompact(begin.toMillis(false)).equals(TimeUtils.formatDateCompact(System.currentTimeMillis()))) {
            searchFlag = false;
        }

        searchHandler.removeMessages(100);
        searchHandler.sendEmptyMessageDelayed(100, 1000L);

        activity.hideLoading();
    }

    /**
     * Downloads the day index named "<indexName>/<day index file name>" to indexPath with the
     * stored credential. Error 60001 goes to onCloudSearchDone, whose parse records an empty day
     * if no local file exists. Other errors are retried twice, one second apart, then handed to
     * onCloudIndexDone.
     */
    private void downloadCloudFile(final String indexName, final String indexPath, final String indexFolder, final Time begin, final Time end, final Time date) {

        AppLog.log("XmTimeLineFragment==credentialInfo== lose_time:" + credentialInfo.getCredential_lose_time() + ",start_time:" + credentialInfo.getEffective_video_start_time() + ",end_time:" + credentialInfo.getEffective_video_end_time() + ",Device_id:" + credentialInfo.getDevice_id());
        LogUtil.debug("XmTimeLineFragment", "==credentialInfo== lose_time:" + credentialInfo.getCredential_lose_time() + ",start_time:" + credentialInfo.getEffective_video_start_time() + ",end_time:" + credentialInfo.getEffective_video_end_time() + ",Device_id:" + credentialInfo.getDevice_id());

        String cloudFileName = indexName + "/" + PrivacyTextUtils.getDayIndexFileName(indexName);

        LogUtil.debug("AAAAAEEEEE", "mCameraId:" + cameraId + ", credentialInfo:" + credentialInfo.getCloud_provider_id() + ", cloudFileName:" + cloudFileName + ", indexPath:" + indexPath);
        xmSystem.xmDowncloudFile(cameraId, credentialInfo, cloudFileName, indexPath, new OnXmSimpleListener() {

            @Override
            public void onErr(XmErrInfo arg0) {
                AppLog.log("AAAAA XmTimeLineFragment xmDowncloudIndex errCode:" + arg0.errCode);

                LogUtil.debug("AAAAAEEEEE", "xmDowncloudFile is onErr!===============================" + arg0.errCode);

                if (arg0.errCode == 60001L) {
                    onCloudSearchDone(indexPath, indexFolder, begin, end);
                } else if (cloudDownRetryCount < 2) {
                    cloudDownRetryCount++;
                    downloadCloudIndexAfter(indexName, indexPath, indexFolder, begin, end, date);
                } else {
                    cloudDownRetryCount = 0;
                    onCloudIndexDone(indexPath, indexFolder, begin, end);
                }
            }

            @Override
            public void onSuc() {
                AppLog.log("AAAAA XmTimeLineFragment xmDowncloudIndex onSuc ");
                LogUtil.debug("AAAAAEEEEE", "xmDowncloudIndex onSuc");
                cloudDownRetryCount = 0;
                onCloudSearchDone(indexPath, indexFolder, begin, end);
            }
        });
    }

    /**
     * Draws a search result through addTimeRects, widening the bounds to cover every merged range.
     * A range 23:50 to 00:10 of the next day moves the end to 00:10. It also handles a pending
     * needPlayBack: with no files it shows a toast, searches 43,200,000 ms (12 h) either side of
     * the centre and goes live; otherwise it scrolls and seeks.
     */
    private List<TimeRange> addCloudRanges(Time begin, Time end, List<XmRemoteFile> info) {
        List<TimeRange> timeRanges = new ArrayList<>();
        long start = begin.toMillis(false);
        long end2 = end.toMillis(false);
        if (info != null) {
            List<FileSegment> validFiles = buildValidSegments(info);
            if (needPlayBack) {
                needPlayBack = false;
                final Time time = new Time();
                time.set(playBackBeginTime);
                if (info.size() == 0) {
                    ToastUtil.showLong(getContext(), R.string.recoed_searching_result_none);
                    final Time begin1 = new Time();
                    final Time end1 = new Time();
                    long now = timeLineView.getCenterTime().toMillis(false);
                    begin1.set(now - 43200000L);
                    end1.set(now + 43200000L);
                    beginSearch(begin1, end1);
                    onRealTimeEntered();
                } else {
                    timeLineView.scrollToTime(time);
                    seekWithinFiles(info, time);
                }
            }
            for (FileSegment seg : validFiles) {
                timeRanges.add(new TimeRange(seg.startTime, seg.endTime));
                if (start > seg.startTime.toMillis(false)) {
                    start = seg.startTime.toMillis(false);
                }
                if (end2 < seg.endTime.toMillis(false)) {
                    end2 = seg.endTime.toMillis(false);
                }
            }
        }
        Time realStart = new Time();
        realStart.set(start);
        Time realEnd = new Time();
        realEnd.set(end2);
        timeLineView.addTimeRects(timeRanges, realStart, realEnd);
        return timeRanges;
    }

    /**
     * Joins runs of alarm files that follow each other exactly (end equal to next start) until a
     * run spans alarmMergeGap seconds. For 1000 to 1300, 1300 to 1600 and 1600 to 1700 the result
     * is 1000 to 1600 and 1600 to 1700, because the run reached 600 s. A start time of 0 marks the
     * run as still empty, and an empty input gives an empty list.
     */
    private List<XmAlarmFile> mergeAlarmFiles(List<XmAlarmFile> info) {

        List<XmAlarmFile> results = new ArrayList<>();
        XmAlarmFile seg = new XmAlarmFile();
        for (int i = 0; i < info.size(); i++) {

            if (seg.getStartTime() != 0) {
                // 已经包含了记录
                if ((seg.getEndTime() - seg.getStartTime()) >= alarmMergeGap) {
                    // 完成对seg的合并，开始对下一个seg收集
                    results.add(seg);
                    seg = new XmAlarmFile();
                    seg.setStartTime(info.get(i).getStartTime());
                } else if (seg.getEndTime() != info.get(i).getStartTime()) {
                    // 完成对seg的合并，开始对下一个seg收集
                    results.add(seg);
                    seg = new XmAlarmFile();
                    seg.setStartTime(info.get(i).getStartTime());
                }
                // 继续收集
            } else {
                seg.setStartTime(info.get(i).getStartTime());
            }
            seg.setEndTime(info.get(i).getEndTime());
        }
        // 最后一个
        if (!info.isEmpty()) {
            results.add(seg);
        }
        return results;
    }

    /**
     * Cloud: the begin time becomes the timeline centre unless centerPending, shared devices
     * (owner type 1) get an empty day without any search, and other devices go to seekWithDelay.
     * TF: an offline camera shows a toast and leaves the screen after 2000 ms, a shared device
     * gets an empty drawing, needPlayBack widens the range to the playback window plus 4 h each
     * side, and then the file list is requested.
     */
    private void beginSearch(Time b, Time e) {
        LogUtil.debug("AAAAAEEEEE", "===========beginSearchTask=============begin:" + b + ", end:" + e + "isSupportCloud:" + supportCloud + ":::" + LogUtil.getCallerInfo());
        if (supportCloud) {
            new Time();
            if (!centerPending) {
                b = timeLineView.getCenterTime();
            }
            if (xmSystem.xmFindDevice(cameraId).getmOwnerType() == 1) {
                LogUtil.debug("AAAAAEEEEE", "isSupportCloud and XmDevice.Share");

                Time time = timeLineView.getCenterTime();
                Time startTime = new Time();
                Time endTime = new Time();
                startTime.set(0, 0, 0, time.monthDay, time.month, time.year);
                endTime.set(59, 59, 23, time.monthDay, time.month, time.year);

                addSearchRanges(startTime, endTime, null);

                //关闭加载框
                activity.hideLoading();
                return;
            }

            seekWithDelay(b);
        } else {

            if (!cameraOnline) {
                activity.hideLoading();
                ToastUtil.showShort(getContext(), R.string.camera_is_not_online);
                //退出
                handler5.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().onBackPressed();
                    }
                }, 2000L);
                return;
            }

            if (xmSystem.xmFindDevice(cameraId).getmOwnerType() == 1) {
                LogUtil.debug("AAAAAEEEEE", "isSupportTF and XmDevice.Share");
                addCloudRanges(b, e, null);
                activity.hideLoading();
                return;
            }
            if (needPlayBack) {
                b = new Time();
                e = new Time();
                Time tr = new Time();
                b.set(playBackBeginTime - 14400000L);
                e.set(playBackEndTime + 14400000L);
                tr.set(playBackBeginTime);
            }

            searchRemoteFiles(b, e);
        }
    }

    /**
     * Delays a search on searchHandler, so anything that clears that handler cancels it.
     */
    private void searchAfterDelay(final Time begin, final Time end, long delay) {
        Log.d("XmTimeLineFragment", "handleSearchAfter(final Time begin,final Time end,long delay):begin " + LogUtil.getCallerInfo());
        searchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                beginSearch(begin, end);
            }
        }, delay);
    }

    /**
     * Parses the local day index within begin and end (in seconds) and caches the result under the
     * compact date of begin. A missing index, a null parse result and no usable files each cache
     * and draw an empty day, so searchCloudDay will not download that day again. After a new draw
     * it may post the positioned play (101) and handles a pending needPlayBack.
     */
    private void parseCloudIndex(String indexPath, String indexFolder, Time begin, Time end) {

        String tip;
        if (new File(indexPath).exists()) {
            long startTime = System.currentTimeMillis();
            List<XmCloudInfo> cloudInfos = xmSystem.parseCloudFileByIndex(indexFolder, begin.toMillis(false) / 1000L, end.toMillis(false) / 1000L);
            LogUtil.debug("AAAAAEEEEE", "parseCloudFileByIndex:" + (System.currentTimeMillis() - startTime));
            if (cloudInfos != null) {
                List<XmRemoteFile> yousuCommon = cloudInfoToRemoteFiles(cloudInfos);
                if (yousuCommon != null) {

                    // A day already in cloudSearchCache is not redrawn, except today during a
                    // poll. Only a pending center search is re-armed.
                    if (cloudSearchCache.containsKey(TimeUtils.formatDateCompact(begin.toMillis(false)))
                            && !(searchFlag && TimeUtils.formatDateCompact(begin.toMillis(false)).equals(TimeUtils.formatDateCompact(System.currentTimeMillis())))) {
                        searchFlag = false;
                        if (centerPending) {
                            centerPending = false;
                            searchHandler.removeMessages(100);
                            searchHandler.sendEmptyMessageDelayed(100, 1000L);
                        }
                        return;
                    }

                    cloudSearchCache.put(TimeUtils.formatDateCompact(begin.toMillis(false)), yousuCommon);
                    LogUtil.error("AAAAAEEEEE", "mCloudSearchedMap.put: key=" + TimeUtils.formatDateCompact(begin.toMillis(false)) + ", value.size=" + yousuCommon.size());

                    // A today refresh replaces the drawn ranges; any other day is drawn through
                    // addSearchRanges and may trigger the one-time positioned play.
                    if (searchFlag && TimeUtils.formatDateCompact(begin.toMillis(false)).equals(TimeUtils.formatDateCompact(System.currentTimeMillis()))) {
                        //如果是今天的话，更新数据之后继续轮询
                        searchFlag = false;
                        addCloudRangesToday(begin, end, yousuCommon);
                    } else {
                        long stime = System.currentTimeMillis();
                        addSearchRanges(begin, end, yousuCommon);

                        if (playCloudBackAtPosition && yousuCommon.size() > 0) {
                            Message msg = searchHandler.obtainMessage();
                            msg.what = 101;
                            //取最后一个文件的开始时间
                            msg.obj = yousuCommon.get(yousuCommon.size() - 1).getStartTime();

                            searchHandler.sendMessageDelayed(msg, 1000L);
                        }

                        LogUtil.debug("AAAAAEEEEE", "performAddCloudSearchFiles:" + (System.currentTimeMillis() - stime));
                    }

                    if (needPlayBack) {
                        needPlayBack = false;
                        Log.d("XmTimeLineFragment", "downIndexSuc:performAddCloudSearchFiles begin " + TimeFormatUtil.formatSeconds(begin.toMillis(false) / 1000L) + "end" + TimeFormatUtil.formatSeconds(end.toMillis(false) / 1000L));

                        // With no files, a needPlayBack request falls back to a ±12 h search
                        // around the centre and live view; otherwise it plays from
                        // playBackBeginTime with every later segment.
                        if (yousuCommon.size() == 0) {
                            ToastUtil.showLong(getContext(), R.string.recoed_searching_result_none);
                            final Time begin1 = new Time();
                            final Time end1 = new Time();
                            long now = timeLineView.getCenterTime().toMillis(false);
                            begin1.set(now - 43200000L);
                            end1.set(now + 43200000L);
                            beginSearch(begin1, end1);
                            onRealTimeEntered();
                        } else {
                            final Time time = new Time();
                            time.set(playBackBeginTime);
                            timeLineView.scrollToTime(time);
                            Log.d("XmTimeLineFragment", "downIndexSuc:playCloudBackAtPositionTime:time: " + playBackBeginTime);

                            playFileAt(time);
                        }
                    }
                } else {
                    LogUtil.debug("AAAAAEEEEE", "List<XmRemoteFile> info is null:" + TimeUtils.formatDateCompact(begin.toMillis(false)));

                    cloudSearchCache.put(TimeUtils.formatDateCompact(begin.toMillis(false)), new ArrayList<XmRemoteFile>());
                    addSearchRanges(begin, end, null);
                    LogUtil.error("AAAAAEEEEE", "mCloudSearchedMap.put: key=" + TimeUtils.formatDateCompact(begin.toMillis(false)) + ", value.size=0");

                    tip = "List<XmRemoteFile> info is null! ";
                    AppLog.log(tip);
                }
            } else {
                LogUtil.debug("AAAAAEEEEE", "cloudInfos is null:" + TimeUtils.formatDateCompact(begin.toMillis(false)));

                cloudSearchCache.put(TimeUtils.formatDateCompact(begin.toMillis(false)), new ArrayList<XmRemoteFile>());
                addSearchRanges(begin, end, null);
                LogUtil.error("AAAAAEEEEE", "mCloudSearchedMap.put: key=" + TimeUtils.formatDateCompact(begin.toMillis(false)) + ", value.size=0");

                tip = "pelrelioSystem.parseCloudFileByIndex is null! :" + indexFolder;
                AppLog.log(tip);
            }

        } else {
            LogUtil.debug("AAAAAEEEEE", "indexFile is not exists" + TimeUtils.formatDateCompact(begin.toMillis(false)));

            cloudSearchCache.put(TimeUtils.formatDateCompact(begin.toMillis(false)), new ArrayList<XmRemoteFile>());
            addSearchRanges(begin, end, null);
            LogUtil.error("AAAAAEEEEE", "mCloudSearchedMap.put: key=" + TimeUtils.formatDateCompact(begin.toMillis(false)) + ", value.size=0");

            tip = "@downIndexSucToDraw ------------->indexPath not exist!";
            AppLog.log(tip);
        }

        if ((cloudSearchCache.get(TimeUtils.formatDateCompact(begin.toMillis(false)))) == null) {

            cloudSearchCache.remove(TimeUtils.formatDateCompact(begin.toMillis(false)));
            LogUtil.debug("AAAAAEEEEE", "mCloudSearchedMap.remove::::" + TimeUtils.formatDateCompact(begin.toMillis(false)));
        }
    }

    /**
     * Returns the first entry in segments order whose start and end, both inclusive, contain the
     * time; a time exactly on a boundary between two files matches whichever was stored first.
     */
    private XmRemoteFile findFileAt(Time time) {
        synchronized (segments) {
            Iterator<FileSegment> iterator = segments.iterator();
            while (iterator.hasNext()) {
                FileSegment segment = iterator.next();
                long start = segment.startTime.toMillis(false);
                long end = segment.endTime.toMillis(false);
                long point = time.toMillis(false);
                if (start <= point && end >= point) {
                    return segment.remoteFile;
                }
            }
        }
        return null;
    }

    /**
     * Skips entries with an empty cloud path. Each kept entry gets second times converted to
     * millis, the path's base name as its file name, the full path, and a size of 0.
     */
    private List<XmRemoteFile> cloudInfoToRemoteFiles(List<XmCloudInfo> cloudInfos) {

        Log.d("XmTimeLineFragment", "parseCloudFileToRemoteFile:begin " + LogUtil.getCallerInfo());

        List<XmRemoteFile> yYCloudFiles = new ArrayList<>();
        if (cloudInfos != null) {
            for (int j = 0; j < cloudInfos.size(); j++) {

                if (!TextUtils.isEmpty(cloudInfos.get(j).getCloudFilePath())) {
                    Time start = new Time();
                    start.set(cloudInfos.get(j).getBegintime() * 1000L);
                    Time end = new Time();
                    end.set(cloudInfos.get(j).getEndtime() * 1000L);
                    XmRemoteFile yYCloudFile = new XmRemoteFile();
                    yYCloudFile.setStartTime(start);
                    yYCloudFile.setEndTime(end);
                    String fileName = new File(cloudInfos.get(j).getCloudFilePath()).getName();
                    yYCloudFile.setFileName(fileName);
                    yYCloudFile.setFilePath(cloudInfos.get(j).getCloudFilePath());
                    yYCloudFile.setFileSize(0);
                    yYCloudFiles.add(yYCloudFile);
                }
            }
        }
        return yYCloudFiles;
    }

    /**
     * With needPlayBack the timeline is first scrolled to playBackBeginTime and the request waits
     * one second, because getRemoteFileList reads the timeline centre to choose the day.
     */
    private void searchRemoteFiles(final Time startTime2, final Time endTime2) {

        if (needPlayBack) {
            Time newTime = new Time();
            newTime.set(playBackBeginTime);
            timeLineView.scrollToTime(newTime);
            searchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getRemoteFileList(startTime2, endTime2);

                }
            }, 1000L);
        } else {
            getRemoteFileList(startTime2, endTime2);
        }
    }

    /**
     * Re-runs a parked cloud day search one second later on searchHandler.
     */
    private void seekLater(final Time b) {
        searchHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                seekWithDelay(b);
            }
        }, 1000L);
    }

    //通过设备请求数据
    private void getRemoteFileList(final Time start1, final Time end1) {
        LogUtil.debug("AAAAAEEEEE", "SSSSS ===getRemoteDeviceFileList===");
        // The camera version decides between the two TF paths: with the network index feature, the
        // device writes an index whose packets reach netIndexListener; without it, the file list
        // for the range is fetched from the network and drawn here.
        xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener<String>() {

            @Override
            public void onSuc(String Version) {
                boolean result = xmSystem.xmGetInfoManager(cameraId).xmIsValidVersionFeature(XmVersionFeature.Version_NetTfIndexFile, Version);
                if (result) {
                    XmShmTime time = new XmShmTime();
                    //选中的日期
                    selectedDay = timeLineView.getCenterTime();
                    LogUtil.error("AAAAAEEEEE", "SSSSSTime:" + selectedDay.year + "," + (selectedDay.month + 1) + "," + selectedDay.monthDay + "," + selectedDay.hour + "," + selectedDay.minute + "," + selectedDay.second);
                    time.setnYear(selectedDay.year);
                    time.setnMonth(selectedDay.month + 1);
                    time.setnDay(selectedDay.monthDay);
                    time.setnHour(selectedDay.hour);
                    time.setnMinute(selectedDay.minute);
                    time.setnSecond(selectedDay.second);
                    system.xmSearchRemoteIndexFile(cameraId, time, FILE_INDEX_PATH, new OnXmSimpleListener() {

                        @Override
                        public void onSuc() {
                            AppLog.log("XmTimeLineFragment xmSearchRemoteIndexFile onSuc");
                            //关闭风火轮
                            activity.hideLoading();
                            LogUtil.debug("AAAAAEEEEE", "SSSSS xmSearchRemoteIndexFile onSuc");
                            searchHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                }
                            }, 5000L);
                        }

                        @Override
                        public void onErr(XmErrInfo arg0) {
                            LogUtil.debug("AAAAAEEEEE", "===xmSearchRemoteIndexFile=== Onerr:" + arg0.errCode);

                            AppLog.log("XmTimeLineFragment xmSearchRemoteIndexFile onErr" + arg0);

                            // 500001 and other errors only hide loading; 40002 draws an empty set
                            // of ranges ending now and scrolls back to the current time.
                            if (arg0.errCode == 500001L) {
                                activity.hideLoading();
                            } else if (arg0.errCode == 40002L) {
                                Time time = new Time();
                                time.setToNow();
                                timeLineView.addTimeRects(new ArrayList<TimeRange>(), null, time);
                                resetView();
                                activity.hideLoading();
                            } else {
                                activity.hideLoading();
                            }

                        }
                    });
                } else {
                    final Time start3 = new Time();
                    final Time end3 = new Time();
                    // After a jump, the whole day of the start time is requested from 00:00:00 to
                    // 23:59:59; otherwise the range is passed unchanged.
                    if (centerPending) {
                        centerPending = false;
                        start3.set(0, 0, 0, start1.monthDay, start1.month, start1.year);
                        end3.set(59, 59, 23, start1.monthDay, start1.month, start1.year);
                    } else {
                        start3.set(start1.toMillis(false));
                        end3.set(end1.toMillis(false));
                    }
                    LogUtil.debug("AAAAATF", "mStart:" + start3 + ",   mEnd:" + end3);
                    system.xmGetRemoteDeviceListFromNet(cameraId, start3, end3, new OnXmListener<List<XmRemoteFile>>() {

                        @Override
                        public void onSuc(List<XmRemoteFile> events) {
                            LogUtil.debug("AAAAATF", "xmGetRemoteDeviceListFromNet onSuc:" + events.size());
                            activity.hideLoading();
                            addCloudRanges(start3, end3, events);
                            if (!searchFlag) {
                                if (firstLoad) {
                                    firstLoad = false;
                                    searchHandler.removeMessages(100);
                                    searchHandler.sendEmptyMessageDelayed(100, 1000L);
                                }
                            } else {
                                LogUtil.debug("AAAAAEEEEE", "searchFlag = true");
                                searchFlag = false;
                            }
                            if (pendingStart != null && pendingEnd != null) {
                                retrySearch(pendingStart, pendingEnd);
                                pendingStart = null;
                                pendingEnd = null;
                            }
                        }

                        @Override
                        public void onErr(XmErrInfo reason) {
                            LogUtil.debug("AAAAATF", "xmGetRemoteDeviceListFromNet onErr:" + reason.errCode);
                            // Busy (500001) retries after 6000 ms once per fragment and afterwards
                            // waits for the next success; 40002 resets the timeline to now; any
                            // other error retries after one second.
                            if (reason.errCode == 500001L) {
                                activity.hideLoading();
                                if (retryAfterBusy) {
                                    retryAfterBusy = false;
                                    searchAfterDelay(start3, end3, 6000L);
                                } else {
                                    pendingStart = start3;
                                    pendingEnd = end3;
                                }
                            } else if (reason.errCode == 40002L) {
                                activity.hideLoading();
                                Time time = new Time();
                                time.setToNow();
                                timeLineView.addTimeRects(new ArrayList<TimeRange>(), null, time);
                                resetView();

                            } else {
                                activity.hideLoading();
                                retrySearch(start3, end3);
                            }
                        }
                    });
                }
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                // A failed version request hides loading and scrolls back to now on searchHandler.
                activity.hideLoading();
                searchHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetView();
                    }
                });

            }
        });
    }

    /**
     * Decides the storage mode. Firmware without the cloud feature means TF. Otherwise mode 0
     * means TF, 1 means cloud with a green sign colour, and any other value means TF; a cloud
     * order is then fetched, and a device owned with type 0 whose order start is -1 and provider 0
     * falls back to TF. Every final branch releases checkSemaphore; retry branches keep it held.
     */
    private void checkRecordStorage(final int retry) {

        Log.d("XmTimeLineFragment", "checRecordStorageLocation:begin ");

        xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener<String>() {

            @Override
            public void onSuc(String Version) {

                AppLog.log("AAAAA XmTimeLineFragment checRecordStorageLocation:xmGetCameraVersion:Version" + Version);

                // A version below Version_MinCloudIPCVersion6 is treated as TF only, and the
                // permit is released without asking for the storage mode.
                boolean result = xmSystem.xmGetInfoManager(cameraId).xmIsValidVersionFeature(XmVersionFeature.Version_MinCloudIPCVersion6, Version);
                if (!result) {
                    supportTf = true;
                    supportCloud = false;
                    checkSemaphore.release();
                    return;
                }

                xmSystem.xmGetInfoManager(cameraId).xmGetRecordStorageLocationMode(new OnXmListener<Integer>() {

                    @Override
                    public void onSuc(Integer integer) {

                        AppLog.log("AAAAA XmTimeLineFragment checRecordStorageLocation:xmGetRecordStorageLocationMode:onSuc:" + integer);
                        LogUtil.debug("AAAAAEEEEE", "XmRecordStorageLocation:" + integer);
                        storageCheckRetry = 0;
                        if (integer == 0) {
                            supportTf = true;
                            supportCloud = false;
                        } else if (integer == 1) {
                            // 设置云存储
                            supportTf = false;
                            supportCloud = true;
                            handler5.post(new Runnable() {

                                @Override
                                public void run() {
                                    timeLineView.setSignColor(getResources().getColor(R.color.color_green));
                                }
                            });

                        } else {
                            supportTf = true;
                            supportCloud = false;
                        }

                        xmSystem.xmGetInfoManager(cameraId).xmUpdateCloudInfoFromServer(new OnXmListener<XmCloudeOrderInfo>() {

                            @Override
                            public void onSuc(XmCloudeOrderInfo xmCloudeOrderInfo) {
                                AppLog.log("AAAAA XmTimeLineFragment -> xmUpdateCloudInfoFromServer2 onSuc:" + xmCloudeOrderInfo.getCloud_provider_id());

                                LogUtil.error("AAAAAEEEEEE", "XmCloudeOrderInfo:" + xmCloudeOrderInfo.getCloud_provider_id() + "," + xmCloudeOrderInfo.getOrder_start_time() + "," + xmCloudeOrderInfo.getOrder_end_time());

                                if (xmCloudeOrderInfo.getCloud_provider_id() != 0) {
                                    cloudOrderInfo = xmCloudeOrderInfo;
                                } else {
                                    int deviceOwnerType = xmSystem.xmFindDevice(cameraId).getmOwnerType();
                                    if (deviceOwnerType == 0 && xmCloudeOrderInfo.getOrder_start_time() == -1) {
                                        supportTf = true;
                                        supportCloud = false;
                                        handler5.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Sets the sign colour used for TF after the cloud
                                                // green was applied above.
                                                timeLineView.setSignColor(Color.argb(153, 99, 184, 255));
                                            }
                                        });
                                    }
                                }
                                checkSemaphore.release();
                            }

                            @Override
                            public void onErr(XmErrInfo xmErrInfo) {
                                AppLog.log("AAAAA XmTimeLineFragment -> xmUpdateCloudInfoFromServer2 onErr:" + xmErrInfo.errCode);
                                checkSemaphore.release();
                            }
                        });

                    }

                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {

                        // Starting from 0 the counter reaches 1 and 2 on two retries; the third
                        // failure takes the else branch, so there are three attempts in total
                        // before TF is assumed.
                        if (retry < 2) {
                            storageCheckRetry++;
                            searchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkRecordStorage(storageCheckRetry);
                                }
                            }, 1000L);

                        } else {
                            AppLog.log("AAAAA XmTimeLineFragment checRecordStorageLocation:xmGetRecordStorageLocationMode:onErr:" + xmErrInfo.errCode);
                            storageCheckRetry = 0;
                            supportTf = true;
                            supportCloud = false;
                            checkSemaphore.release();
                        }
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                LogUtil.error("AAAAAEEEEE", "xmGetCameraVersion: ERR" + xmErrInfo.errCode);
                if (retry < 2) {
                    storageCheckRetry++;
                    searchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkRecordStorage(storageCheckRetry);
                        }
                    }, 1000L);

                } else {
                    AppLog.log("AAAAA XmTimeLineFragment checRecordStorageLocation:xmGetCameraVersion:onerr ");
                    storageCheckRetry = 0;
                    supportTf = true;
                    supportCloud = false;
                    checkSemaphore.release();
                }

            }
        });
    }

    /**
     * With needPlayBack this changes the caller's Time to playBackBeginTime, scrolls there, and
     * waits 1600 ms before searching, so the timeline has settled on the requested day first.
     */
    private void seekWithDelay(final Time b) {

        if (needPlayBack) {
            activity.showLoading();
            b.set(playBackBeginTime);
            timeLineView.scrollToTime(b);
            searchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchCloudDay(b);
                }
            }, 1600L);
        } else {
            searchCloudDay(b);
        }
    }

    /**
     * Skips today while a refresh is running and skips any day already in cloudSearchCache,
     * re-arming autoplay if a jump is waiting. Otherwise it submits one background task that
     * builds the day bounds and index paths and starts the credential request. That request is
     * asynchronous, so the task ends long before the download, and it re-queues the latest parked
     * day.
     */
    private void searchCloudDay(final Time b) {
        if (TimeUtils.formatDateCompact(b.toMillis(false)).equals(TimeUtils.formatDateCompact(System.currentTimeMillis())) && searchFlag) {
            // 如果点击的是今天，在没回调时不给予处理
            LogUtil.debug("AAAAAEEEEE", "search today by 1 minute");
        } else if (cloudSearchCache.containsKey(TimeUtils.formatDateCompact(b.toMillis(false)))) {
            if (centerPending) {
                activity.hideLoading();
                centerPending = false;
                searchHandler.removeMessages(100);
                searchHandler.sendEmptyMessageDelayed(100, 1000L);
                return;
            }

            LogUtil.debug("AAAAAEEEEE", "mCloudSearchedMap.containsKey:::::" + TimeUtils.formatDateCompact(b.toMillis(false)));
            activity.hideLoading();
            return;
        }

        if (searchTask != null && !searchTask.isDone()) {
            pendingTime = b;
            return;
        }
        searchTask = TaskExecutor.submit(new Runnable() {

            @Override
            public void run() {
                Time startTime = new Time();
                Time endTime = new Time();
                String indexName = TimeUtils.formatDateCompact(b.toMillis(false));
                //00:00:00~23:59:59
                startTime.set(0, 0, 0, b.monthDay, b.month, b.year);
                endTime.set(59, 59, 23, b.monthDay, b.month, b.year);
                String fName = PrivacyTextUtils.getDayIndexFileName(indexName);

                // An empty index file name for the day means no download is started and loading is
                // not hidden by this path.
                if (!TextUtils.isEmpty(fName)) {
                    String indexFolder = CloudPathUtil.getCloudIndexDir(xmSystem.xmGetCurAccount().getmUsername(), cameraId, indexName) + File.separator;
                    String indexPath = indexFolder + fName;

                    fetchCloudCredential(indexName, indexPath, indexFolder, startTime, endTime, b, false);
                } else {
                    LogUtil.debug("AAAAAEEEEE", "indexname is null!===============================XXXXX");
                }

                if (pendingTime != null) {
                    seekLater(pendingTime);
                    pendingTime = null;
                }

                searchTask = null;
            }
        });
    }

    /**
     * Settles cloud or TF mode once the timeline has drawn. If another check holds the permit it
     * retries every second. Device owner type 3 is forced to TF, and a screen opened with
     * "NeedPlayCloud" (cloudStorageMode 1) is cloud without asking the camera. Every other case
     * goes to checkRecordStorage, which releases the permit later.
     */
    private void checkShowCloudOrTf() {
        Log.d("XmTimeLineFragment", "checkShowCloudOrTf:begin " + LogUtil.getCallerInfo());

        if (!checkSemaphore.tryAcquire()) {
            handler5.postDelayed(new Runnable() {

                @Override
                public void run() {
                    checkShowCloudOrTf();
                }
            }, 1000L);
            return;
        }

        // Online state comes from the device monitor's cached item; beginSearch uses it to stop TF
        // searches for an offline camera.
        DeviceMonitorListener deviceMonitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        if (deviceMonitor != null) {
            CameraItem deviceItem = deviceMonitor.getDeviceByCameraId(cameraId);
            if (deviceItem != null) {
                if (!deviceItem.isOnline()) {
                    cameraOnline = false;
                    AppLog.log("checkShowCloudOrTf Not Online!");
                } else {
                    cameraOnline = true;
                }
            }
        }

        if (xmSystem.xmFindDevice(cameraId).getmOwnerType() == 3) {
            supportTf = true;
            supportCloud = false;
            checkSemaphore.release();
            return;
        }

        if (cloudStorageMode == 1) {
            supportCloud = true;
            handler5.post(new Runnable() {

                @Override
                public void run() {
                    timeLineView.setSignColor(getResources().getColor(R.color.color_green));
                }
            });
            checkSemaphore.release();
        } else {
            checkRecordStorage(storageCheckRetry);
        }
    }

    /**
     * Runs next to checkShowCloudOrTf when the timeline first draws. It keeps the order when its
     * provider is non-zero, because buildValidSegments uses it to hide files older than the
     * purchased days and fetchCloudCredential uses it to decide whether the credential stays
     * usable.
     */
    private void updateCloudOrder() {
        xmSystem.xmGetInfoManager(cameraId).xmUpdateCloudInfoFromServer(new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(XmCloudeOrderInfo xmCloudeOrderInfo) {
                AppLog.log("AAAAA XmTimeLineFragment1 -> xmUpdateCloudInfoFromServer1 onSuc:" + xmCloudeOrderInfo.getCloud_provider_id());

                LogUtil.error("AAAAAEEEEEE", "XmCloudeOrderInfo:" + xmCloudeOrderInfo.getCloud_provider_id() + "," + xmCloudeOrderInfo.getOrder_start_time() + "," + xmCloudeOrderInfo.getOrder_end_time());

                if (xmCloudeOrderInfo.getCloud_provider_id() != 0) {
                    cloudOrderInfo = xmCloudeOrderInfo;
                } else {
                    int deviceOwnerType = xmSystem.xmFindDevice(cameraId).getmOwnerType();
                    // A screen launched for cloud playback (cloudStorageMode 1) stays in cloud mode.
                    if (deviceOwnerType == 0 && xmCloudeOrderInfo.getOrder_start_time() == -1 && cloudStorageMode != 1) {
                        supportTf = true;
                        supportCloud = false;
                    }
                }

            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                AppLog.log("AAAAA XmTimeLineFragment1 -> xmUpdateCloudInfoFromServer1 onErr:" + xmErrInfo.errCode);
            }
        });
    }

    /**
     * Called when the timeline finishes initialising its time: shows the date row, labels it from
     * the centre and stores the centre in seconds for the day buttons.
     */
    private void initTime() {
        Log.d("XmTimeLineFragment", "initTime:begin " + LogUtil.getCallerInfo());

        rootView.findViewById(R.id.rv_selectTime).setVisibility(View.VISIBLE);

        long cTime = timeLineView.getCenterTime().toMillis(false);
        timeText.setText(TimeUtils.formatDate(cTime));
        currentTimeSec = cTime / 1000L;
    }

    /**
     * Without playback permission it shows a toast for shared devices, clears all queued
     * searchHandler work, and one second later resets to now and goes live. With permission it
     * clears the queue and one second later plays the first file starting after the given time. A
     * null time or no later file leads to live view unless needPlayBack is set.
     */
    @Override
    public void onNoFile(Time time) {
        LogUtil.debug("AAAAAEEEEE", "=======================onNoFile========================time:" + time);

        if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
            if (xmSystem.xmFindDevice(cameraId).getmOwnerType() == 1) {
                ToastUtil.showShort(activity, R.string.you_do_not_have_this_permission);
            }
            LogUtil.debug("AAAAAEEEEE", "===you_do_not_have_this_permission===4");
            searchHandler.removeCallbacksAndMessages(null);
            searchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetView();
                    onRealTimeEntered();
                }
            }, 1000L);
            return;
        }
        XmRemoteFile target = time == null ? null : findFileAfterTime(time.toMillis(false));
        searchHandler.removeCallbacksAndMessages(null);
        final XmRemoteFile finalTarget = target;
        searchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playRemoteFile(finalTarget, false);
            }
        }, 1000L);
    }

    /**
     * Searches the range the user scrolled into once the storage mode is settled; holding the
     * permit during beginSearch keeps a concurrent storage check from changing the mode
     * mid-search.
     */
    @Override
    public void onEnterNoSignZone(final Time begin, final Time end) {
        AppLog.log("XmTimeLineFragment onEnterNoSignZone:  timeBegin:" + TimeFormatUtil.format(begin) + "timeEnd" + TimeFormatUtil.format(end) + "isSupportCloud" + supportCloud + "isSupportTf" + supportTf);
        Log.d("XmTimeLineFragment", "onEnterNoSignZone: begin" + LogUtil.getCallerInfo());
        Log.d("XmTimeLineFragment", "scrollchufa onEnterNoSignZone: timeBegin:" + TimeFormatUtil.format(begin) + "timeEnd" + TimeFormatUtil.format(end));

        if (!checkSemaphore.tryAcquire()) {
            Log.d("XmTimeLineFragment", "onEnterNoSignZone: mCheckSem.tryAcquire issurrportcloud" + supportCloud);
            handler5.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug("AAAAAEEEEE", "onEnterNoSignZone -> !mCheckSem.tryAcquire()");

                    onEnterNoSignZone(begin, end);
                }
            }, 1000L);
            return;

        }
        beginSearch(begin, end);
        checkSemaphore.release();
    }

    /**
     * Seeks within the TF file that covers centreTime, at a whole-percent position. For a file
     * 10:00:00 to 10:10:00 (600,000 ms) and centre 10:03:00, pos = 180,000 / 600,000 × 100 = 30.
     * The value is clamped to 0..100. With no covering file or no listener it falls through to
     * onNoFile at that time.
     */
    public void playTFFileAt(Time b, Time e, long centerTime) {
        LogUtil.debug("XmTimeLineFragmentTAG", "===playTFFileBackAtPositionTime===" + LogUtil.getCallerInfo() + ",mCenterTimeMs:" + centerTime);

        Time startTime = new Time();
        startTime.set(centerTime);
        XmRemoteFile remoteFile = findFileAt(startTime);
        if (remoteFile == null || playbackListener == null) {
            onNoFile(startTime);
            return;
        }
        long total = remoteFile.getEndTime().toMillis(false) - remoteFile.getStartTime().toMillis(false);
        int pos = (int) ((centerTime - remoteFile.getStartTime().toMillis(false)) * 1.0f / total * 100.0f);
        if (pos < 0) {
            pos = 0;
        }
        if (pos > 100) {
            pos = 100;
        }

        LogUtil.debug("XmTimeLineFragmentTAG", "===playTFFileBackAtPositionTime===,file:" + remoteFile.getStartTime() + "," + remoteFile.getEndTime() + ",," + ",pos:" + pos);

        playbackListener.onSeekFile(remoteFile, pos);
        currentFile = remoteFile;
    }

    /**
     * Draws a file list passed in from another screen and scrolls to a point inside one file. The
     * point is the chosen file's start plus track percent of its length, so track 50 in 10:00 to
     * 10:10 gives 10:05. The drawn bounds run from the earliest start to the latest end. An empty
     * or null list does nothing, and an index out of range draws without scrolling.
     */
    public void addSearchedFileAndGotoIndex(Time start, Time end, List<XmRemoteFile> info, int remotePlayFileIndex, int track) {

        Log.d("XmTimeLineFragment", "addSearchedFileAndGotoIndex:begin " + LogUtil.getCallerInfo());

        if (info == null || info.size() == 0) {
            return;
        }

        Time minTime = info.get(0).getStartTime();
        Time maxTime = info.get(0).getEndTime();
        for (int i = 1; i < info.size(); i++) {
            if (info.get(i).getStartTime().before(minTime)) {
                minTime = info.get(i).getStartTime();
            }
            if (info.get(i).getEndTime().after(maxTime)) {
                maxTime = info.get(i).getEndTime();
            }
        }
        Time centerTime = null;
        if (remotePlayFileIndex >= 0 && remotePlayFileIndex < info.size()) {
            XmRemoteFile remoteFile = info.get(remotePlayFileIndex);
            long centerTimeMs = (long) ((track / 100.0f) * (remoteFile.getEndTime().toMillis(false) - remoteFile.getStartTime().toMillis(false)));

            centerTime = new Time();
            centerTime.set(remoteFile.getStartTime().toMillis(false) + centerTimeMs);
        }

        addCloudRanges(minTime, maxTime, info);

        if (centerTime != null) {
            timeLineView.scrollToTime(centerTime);
        }
    }

    public void setOnPtzGuardListener(OnPtzGuardListener listener) {
        Log.d("XmTimeLineFragment", "setOnPtzGuardListener:begin " + LogUtil.getCallerInfo());

        this.ptzGuardListener = listener;
    }

    public void setOnPlaybackListener(RemoteFileListener listener) {
        Log.d("XmTimeLineFragment", "setOnPlaybackListener:begin " + LogUtil.getCallerInfo());

        this.playbackListener = listener;
    }

    /**
     * Reacts only to this camera's completion events and continues with the file after the current
     * one; if there is none, playRemoteFile switches to live view unless needPlayBack is set.
     */
    @Override
    public void onPlaybackComplete(XmRemotePlayOver r) {
        if (r.getmCameraId() == cameraId) {
            if (currentFile != null) {
                playRemoteFile(findFileAfter(currentFile), true);
            }
        }
    }

    /**
     * The timeline stopped inside a recorded range; the lookup runs on a background task and is
     * dropped if one is already running.
     */
    @Override
    public void onEnterPlayback(TimeRange timeRange, long time) {
        searchRangeAsync(timeRange.beginTime, timeRange.endTime, time);
    }

    /**
     * Chooses the last file in list order that contains the time and seeks to its percentage; if
     * none contains it, the first file is played from 0. In 10:00 to 10:10, a time of 10:02 gives
     * pos 20.
     */
    void seekWithinFiles(List<XmRemoteFile> files, Time time) {
        if (files.size() != 0) {
            int index = 0;
            int pos = 0;
            for (int i = 0; i < files.size(); i++) {
                long millis = time.toMillis(false);
                if (millis >= files.get(i).getStartTime().toMillis(false)
                        && millis <= files.get(i).getEndTime().toMillis(false)) {
                    pos = (int) ((millis - files.get(i).getStartTime().toMillis(false)) * 1.0f
                            / (files.get(i).getEndTime().toMillis(false) - files.get(i).getStartTime().toMillis(false))
                            * 100.0f);
                    index = i;
                }
            }
            currentFile = files.get(index);
            playbackListener.onSeekFile(files.get(index), pos);
        }
    }

    /**
     * 仅仅用于无限回看界面下载文件播放
     */
    public void startCloudFilePlay(final List<XmRemoteFile> files, final DecoderView decoderView, final int curCameraId, final OnXmSimpleListener listener) {

        // The credential is requested for the first file's start time. A running cloud play is
        // stopped first and the call fails if stopping fails. The index path is the first file's
        // path with its name removed, so "/idx/day/f1" gives "/idx/day/". onSuc is called only for
        // a positive play id; otherwise no callback runs.
        Log.d("XmTimeLineFragment", "startCloudFilePlay:begin " + LogUtil.getCallerInfo());

        if (files == null || files.size() <= 0) {
            listener.onErr(new XmErrInfo());
        } else {
            xmSystem.xmGetInfoManager(curCameraId).xmGetCloudCredentialInfo(new OnXmListener<XmCloudCredentialInfo>() {

                @Override
                public void onSuc(XmCloudCredentialInfo c) {

                    LogUtil.debug("AAAAAEEEEEE", "==credentialInfo== video_start_time:" + c.getEffective_video_start_time() + ",video_end_time:" + c.getEffective_video_end_time() + ",mFiles.get(0).getStartTime:" + files.get(0).getStartTime());

                    downloadCancelled = false;
                    if (filePlayCtrl == null) {
                        filePlayCtrl = xmSystem.xmGetFilePlayController();
                        filePlayCtrl.setCurCameraId(curCameraId);
                    }
                    if (filePlayCtrl.isCloudFileplaying()
                            && !filePlayCtrl.stopCloudFile(cloudFilePlayId)) {
                        listener.onErr(new XmErrInfo());
                        return;
                    }

                    XmCloudFileInfo xmCloudFileInfo = new XmCloudFileInfo();
                    xmCloudFileInfo.setXmRemoteFiles(files);
                    xmCloudFileInfo.setJustPlayOneFile(false);
                    XmRemoteFile firstFile = files.get(0);
                    File file = new File(firstFile.getFilePath());
                    xmCloudFileInfo.setIndexPath(firstFile.getFilePath().replaceAll(file.getName(), ""));
                    xmCloudFileInfo.setCameraId(curCameraId);
                    xmCloudFileInfo.setmCredentialInfo(c);
                    cloudFilePlayId = filePlayCtrl.playCloudFile(decoderView, xmCloudFileInfo);
                    if (cloudFilePlayId > 0) {

                        LogUtil.debug("AAAAASSSSS", "fileplayId:" + cloudFilePlayId + ",XmCloudFileInfo:" + c.getCloud_provider_id());

                        listener.onSuc();
                    }
                }

                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    listener.onErr(new XmErrInfo());
                }

            }, files.get(0).getStartTime());
        }
    }

    /**
     * Enabling schedules the refresh timer every 60000 ms; disabling stops it.
     */
    public void setSearchPolling(boolean en) {
        if (en) {
            searchTimer.scheduleRepeating(60000L, true);
        } else {
            searchTimer.stop();
        }
    }

    public void clearTip() {
        if (timeLineView != null) {
            timeLineView.setTipStr("");
        }
    }

    public void setFixedPointVisibility(int visibility) {

        if (fixedPointButton != null) {
            fixedPointButton.setVisibility(visibility);
        }
    }

    /**
     * Plays the cloud file covering the time together with every later segment, sorted by start;
     * with no covering file it behaves like a no-file point at that time.
     */
    public void playFileAt(Time b) {
        XmRemoteFile remoteFile = findFileAt(b);
        if (remoteFile != null) {
            List<XmRemoteFile> files = collectFilesFrom(remoteFile);

            if (timeComparator != null) {
                Collections.sort(files, timeComparator);
                playbackListener.onPlayCloudFiles(files);
            }
        } else {
            onNoFile(b);
        }
    }

    public void setTimelineTouchable(boolean touchable) {
        Log.d("XmTimeLineFragment", "setTimelineTouchable:begin " + LogUtil.getCallerInfo());

        if (timeLineView != null) {
            timeLineView.setTouchable(touchable);
        }
    }

    /**
     * Returns false without doing anything while a previous lookup is still running. The task
     * clears rangeTask when it finishes, which lets the next timeline event through.
     */
    public boolean searchRangeAsync(final Time begin, final Time end, final long time) {
        if (rangeTask != null && !rangeTask.isDone()) {
            return false;
        }
        rangeTask = TaskExecutor.submit(new Runnable() {

            @Override
            public void run() {
                //支持云存储时直接通过时间找文件
                if (supportCloud) {
                    Time tempTime = new Time();
                    tempTime.set(time);
                    playFileAt(tempTime);
                } else {
                    playTFFileAt(begin, end, time);
                }
                rangeTask = null;
            }
        });
        return true;
    }

    /**
     * 把时间轴时间点重置
     */
    public void resetView() {
        timeLineView.scrollToCurrentTime();
    }

    public void setTipText(int resourceId) {
        timeLineView.setTipStr(resourceId);
    }

    /**
     * Posts the label and currentTimeSec update to searchHandler, so the day buttons step from
     * where the scroll ended.
     */
    @Override
    public void onScrollToTimeEnd(final Time time) {
        ctrlInProgress = false;
        searchHandler.post(new Runnable() {
            @Override
            public void run() {
                long cTime = time.toMillis(false);
                timeText.setText(TimeUtils.formatDate(cTime));
                currentTimeSec = cTime / 1000L;
            }
        });
    }

    /**
     * Detaches the timeline callbacks that start searches or playback; the scroll-end listener
     * stays set.
     */
    public void unregisterTimeViewListener() {
        Log.d("XmTimeLineFragment", "unregisterTimeViewListener:begin " + LogUtil.getCallerInfo());
        if (timeLineView != null) {
            timeLineView.setOnEnterNosignZoneListener(null);
            timeLineView.setOnEnterRealTimeListener(null);
            timeLineView.setOnEnterPlaybackListener(null);
            timeLineView.setOnEnterNoFilePointListener(null);
            timeLineView.setOnCtrlLifeListener(null);
        }
    }

    /**
     * Cancels every queued autoplay, retry and delayed search on searchHandler so nothing starts
     * playing while the user drags.
     */
    @Override
    public void onCtrlBegin() {
        Log.d("XmTimeLineFragment", "onCtrlBegin:begin " + LogUtil.getCallerInfo());
        ctrlInProgress = true;
        if (playbackListener != null) {
            playbackListener.onTimelineCtrlBegin();
        }
        searchHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Pauses playback when the drag ends and refreshes the label and day position from the new
     * centre; the search or play for the new position comes from the timeline's range callbacks.
     */
    @Override
    public void onCtrlEnd() {
        Log.d("XmTimeLineFragment", "onCtrlEnd:begin " + LogUtil.getCallerInfo());

        ctrlInProgress = false;
        pausePlayback();
        searchHandler.post(new Runnable() {
            @Override
            public void run() {
                long cTime = timeLineView.getCenterTime().toMillis(false);
                timeText.setText(TimeUtils.formatDate(cTime));
                currentTimeSec = cTime / 1000L;
            }
        });
    }

    /**
     * 实时回调，恢复上次播放录像
     */
    public boolean resumeAfterDisconnect() {
        LogUtil.debug("AAAAAEEEEE", "=====onPlaybackDisconnect=====" + LogUtil.getCallerInfo());
        if (currentFile != null) {
            LogUtil.debug("AAAAAEEEEE", "===2.1===");
            playRemoteFile(findFileAfter(currentFile), false);
            return true;
        }
        return false;
    }

    /**
     * Unless needPlayBack is set, scrolls to now and asks for live view. For cloud it then starts
     * a refresh search for today with begin and end both set to now.
     */
    @Override
    public void onRealTimeEntered() {
        if (playbackListener != null && !needPlayBack) {
            timeLineView.scrollToCurrentTime();
            playbackListener.onRealPlay();
        }
        if (supportCloud) {
            searchFlag = true;
            Time startTime = new Time();
            startTime.set(System.currentTimeMillis());
            beginSearch(startTime, startTime);
        }
    }

    public void pausePlayback() {
        if (playbackListener != null && !needPlayBack) {
            playbackListener.onPausePlayback();
        }
    }

    /**
     * Returns true only when a cloud file was playing and stopping it with cloudFilePlayId
     * succeeded.
     */
    public boolean stopCloudPlayback() {

        Log.d("XmTimeLineFragment", "checkAndstopCloudFilePlay:begin " + LogUtil.getCallerInfo());
        if (filePlayCtrl == null) {
            return false;
        }
        if (filePlayCtrl.isCloudFileplaying()) {
            return filePlayCtrl.stopCloudFile(cloudFilePlayId);
        }
        return false;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d("XmTimeLineFragment", "onActivityCreated:begin " + LogUtil.getCallerInfo());

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d("XmTimeLineFragment", "onAttach:begin " + LogUtil.getCallerInfo());

        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ibtn_fixed_point:
                Log.e("XmTimeLineFragment", "onClick:ibtn_fixed_point  before permission");
                // Shared devices (owner type 1) and screens without a guard listener get a
                // permission toast instead of the fixed-point action.
                if (xmSystem.xmFindDevice(cameraId).getmOwnerType() == 1 || ptzGuardListener == null) {
                    ToastUtil.showLong(activity, R.string.you_do_not_have_this_permission);
                    break;
                }
                Log.e("XmTimeLineFragment", "onClick:ibtn_fixed_point  after permission");

                OnPtzGuardListener guardListener = ptzGuardListener;
                if (guardListener != null) {
                    guardListener.onFixedPointClick();
                }
                break;
            case R.id.tv_time:
                timeSelectPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.left_btn:
                if (xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
                    // Jumps one day back from the shown day, in seconds.
                    seekToTime(currentTimeSec - 86400L);
                } else {
                    ToastUtil.showShort(activity, R.string.you_do_not_have_this_permission);
                }
                break;
            case R.id.right_btn:
                if (xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
                    long nowSec = System.currentTimeMillis() / 1000L;

                    // Days are compared by integer division of epoch seconds by 86400. With now =
                    // 1,000,000 s and the shown time 950,000 s, the days are 11 and 10, and
                    // 950,000 + 86,400 reaches now, so the button goes live instead of seeking.
                    if ((currentTimeSec / 86400L) >= (nowSec / 86400L)) {
                        break;
                    } else if (currentTimeSec + 86400L >= nowSec) {
                        onRealTimeEntered();
                    } else {
                        seekToTime(currentTimeSec + 86400L);
                    }
                } else {
                    ToastUtil.showShort(activity, R.string.you_do_not_have_this_permission);
                }
                break;
        }
    }

    /**
     * Registers for playback completion and device index packets for the fragment's whole life;
     * onDestroy removes both. It also allows one delayed retry after a busy TF error.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("XmTimeLineFragment", "onCreate:begin " + LogUtil.getCallerInfo());

        super.onCreate(savedInstanceState);
        XmSystemImpl.getInstance().xmGetSysEventDistributor().registerOnPlaybackCompleteListener(this);
        XmSystemImpl.getInstance().xmGetSysEventDistributor().registerOnNetTfIndexFileInfoListener(netIndexListener);
        retryAfterBusy = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    public void onDestroy() {
        Log.d("XmTimeLineFragment", "onDestroy:begin " + LogUtil.getCallerInfo());

        super.onDestroy();
        XmSystemImpl.getInstance().xmGetSysEventDistributor().unregisterOnPlaybackCompleteListener(this);
        XmSystemImpl.getInstance().xmGetSysEventDistributor().unregisterOnNetTfIndexFileInfoListener(netIndexListener);
        if (filePlayCtrl != null) {
            filePlayCtrl.unregisterFileReadListener(this);
            filePlayCtrl.unregisterOnCloudFileDownListener();
        }
    }

    @Override
    public void onDetach() {
        Log.d("XmTimeLineFragment", "onDetach:begin " + LogUtil.getCallerInfo());

        super.onDetach();
    }

    /**
     * Event 10 stops the cloud play and continues from the time in the last file's name as a
     * no-file point. Event 13 moves the timeline to the time in the next file's name, at most once
     * per 100 ms and not while the user drags.
     */
    @Override
    public void onFileReadEvent(XmFileReadEvent arg0) {
        LogUtil.debug("XmTimeLineFragment", "onFileReadEvent" + arg0.getmEventType());
        switch (arg0.getmEventType()) {
            case 10:
                stopCloudPlayback();
                onNoFile(fileNameToTime(arg0.getmLastFileName()));
                break;
            case 13:
                if (ctrlInProgress) {
                    break;
                }
                final Time time = fileNameToTime(arg0.getmNextExitFileName());

                // 限制时间轴刷新频率
                if ((System.currentTimeMillis() - lastFileEventTime) >= 100L) {
                    lastFileEventTime = System.currentTimeMillis();
                    handler5.post(new Runnable() {
                        @Override
                        public void run() {
                            timeLineView.scrollToTime(time);
                        }
                    });
                }
                break;
        }
    }

    /**
     * When the next cloud file has downloaded, the timeline becomes touchable again and loading is
     * hidden.
     */
    @Override
    public void onNextFileDownLoadSuc() {
        Log.d("XmTimeLineFragment", "onNextFileDownLoadSuc:begin " + LogUtil.getCallerInfo());

        setTimelineTouchable(true);

        activity.hideLoading();
    }

    @Override
    public void onNextFileDownloading() {
        Log.d("XmTimeLineFragment", "onNextFileDownloading:begin " + LogUtil.getCallerInfo());

        if (downloadCancelled) {
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the ViewInject fields; every timeline and button call below needs them.
        ViewUtils.inject(this, view);
        rootView = view;

        timeLineView.setOnEnterNosignZoneListener(this);
        timeLineView.setOnEnterRealTimeListener(this);
        timeLineView.setOnEnterPlaybackListener(this);
        timeLineView.setOnEnterNoFilePointListener(this);
        timeLineView.setOnCtrlLifeListener(this);
        timeLineView.setOnScrollToTimeEndListener(this);
        // initTime runs only after the timeline has set its time, so the label and currentTimeSec
        // come from a valid centre.
        timeLineView.setOnInitTimeFinishListener(new InitFinishListener() {
            @Override
            public void onInitTimeFinish() {
                Log.d("XmTimeLineFragment", "onViewCreated OnInitTimeFinishListener onInitTimeFinish:begin " + LogUtil.getCallerInfo());
                initTime();
            }
        });
        timeLineView.setTipColor(activity.getResources().getColor(R.color.color_primary_translucent));
        timeLineView.setCannotGotoColor(activity.getResources().getColor(R.color.color_primary_translucent));
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        fixedPointButton.setOnClickListener(this);
        timeSelectPopup = new TimeSelectPopup((BaseActivity) getActivity());
        timeSelectPopup.setTimeSelectListener(new TimeSelectPopup.TimeSelectListener() {
            @Override
            public void onTimeSelected(long seconds) {
                seekToTime(seconds);
            }
        });
        timeText.setOnClickListener(this);
        // The listener removes itself first, so the order refresh and storage check run after the
        // first draw only; a negative cameraId skips them.
        timeLineView.setOnDrawFinishListener(new DrawFinishListener() {
            @Override
            public void onDrawFinish() {
                Log.d("XmTimeLineFragment", "onViewCreated OnTimeLineViewDrawFinishListener onDrawFinish:begin " + LogUtil.getCallerInfo());

                timeLineView.setOnDrawFinishListener(null);
                if (cameraId < 0) {
                    return;
                }
                updateCloudOrder();
                checkShowCloudOrTf();

                AppLog.logFormat("AAAAA", "XmTimeLineViewFragment -> isSupportCloud:" + supportCloud);

            }
        });

        // Runs whenever the timeline draws its first visible range. It needs playback permission,
        // re-applies the intent's file list on the first call, and shows the guide once when the
        // range lies fully inside the view and lasts at least 600,000 ms (10 min).
        timeLineView.setOnFirstTimeRectDrawedListener(new FirstRectListener() {

            @Override
            public boolean onFirstTimeRectDrawed(final RectF rectF, TimeRange timeRange) {
                Log.d("XmTimeLineFragment", "onViewCreated OnFirstTimeRectDrawedListener onFirstTimeRectDrawed:begin " + LogUtil.getCallerInfo());

                if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
                    return false;
                }
                if (firstRectDrawn) {
                    firstRectDrawn = false;
                    Intent intent = getActivity().getIntent();
                    List<XmRemoteFile> files = null;
                    int remotePlayFileIndex = -1;
                    long endMillis = 0L;
                    long beginMillis = 0L;
                    int track;
                    try {
                        files = intent.getParcelableArrayListExtra("ListRemoteFile");
                        remotePlayFileIndex = intent.getIntExtra("PlayRemoteFile", -1);
                        beginMillis = intent.getLongExtra("RemoteBeginTime", 0L);
                        endMillis = intent.getLongExtra("RemoteEndTime", 0L);
                        track = intent.getIntExtra("PlayRemotePos", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        track = 0;
                    }

                    if (files != null && remotePlayFileIndex >= 0 && remotePlayFileIndex < files.size()) {
                        Time startTime = new Time();
                        startTime.set(beginMillis);
                        Time endTime = new Time();
                        endTime.set(endMillis);
                        addSearchedFileAndGotoIndex(startTime, endTime, files, remotePlayFileIndex, track);
                    }
                }
                if (rectF.left > 0.0f && rectF.right <= ((View) timeLineView).getMeasuredWidth() && timeRange.endTime.toMillis(false) - timeRange.beginTime.toMillis(false) >= 600000L) {

                    searchHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final BaseActivity activity1 = (BaseActivity) getActivity();

                            if (!guideShown && !activity1.getBooleanPref("TimelineGuide", false)) {
                                activity1.putBooleanPref("TimelineGuide", true);
                                guideShown = true;

                                HighLight light = activity1.getHighLight();
                                final int screenWidth = DisplayUtil.getScreenSize(XmTimeLineFragment.this.activity).width;

                                // The guide layout is chosen by whether the range's centre lies in
                                // the left or right half of the screen.
                                if (rectF.left + rectF.width() / 2f <= screenWidth / 2) {
                                    light
                                            .anchor(activity1.findViewById(R.id.play_root_container))
                                            .addHighLight(R.id.play_timeline, rectF, R.layout.hight_timeline_guide_left, new HighLight.HighLightLayoutListener() {
                                                @Override
                                                public void getPos(float viewLeft, float viewTop, RectF rectLocation, HighLight.HighLightOptions options) {
                                                    options.leftMargin = screenWidth - viewLeft - rectLocation.width() / 2f;
                                                    options.topMargin = viewTop + rectLocation.height();
                                                }
                                            });
                                } else {
                                    light.anchor(activity1.findViewById(R.id.play_root_container))
                                            .addHighLight(R.id.play_timeline, rectF, R.layout.hight_timeline_guide_right, new HighLight.HighLightLayoutListener() {
                                                @Override
                                                public void getPos(float viewLeft, float viewTop, RectF rectLocation, HighLight.HighLightOptions options) {
                                                    options.rightMargin = viewLeft + rectLocation.width() / 2f;
                                                    options.topMargin = viewTop + rectLocation.height();
                                                }
                                            });
                                }

                                light.show();

                            }
                        }
                    });
                    return true;
                }
                return false;
            }
        });
        Intent intent = getActivity().getIntent();
        int remotePlayFileIndex = -1;
        long endTime = 0L;
        List<XmRemoteFile> files = null;
        long startTime = 0L;
        int track = 0;
        boolean playInsteal = false;
        try {
            files = intent.getParcelableArrayListExtra("ListRemoteFile");
            remotePlayFileIndex = intent.getIntExtra("PlayRemoteFile", -1);

            playBackBeginTime = intent.getLongExtra("RemoteBeginTime", 0L);
            playBackEndTime = intent.getLongExtra("RemoteEndTime", 0L);
            startTime = intent.getLongExtra("RemoteBeginTime", 0L);
            endTime = intent.getLongExtra("RemoteEndTime", 0L);
            track = intent.getIntExtra("PlayRemotePos", 0);
            // "NeedPlayCloud" forces cloud mode and keeps the passed file list from being drawn
            // here; the list is then left to the cloud search.
            playInsteal = intent.getBooleanExtra("NeedPlayCloud", false);
            if (playInsteal) {
                cloudStorageMode = 1;
            }

            playCloudBackAtPosition = intent.getBooleanExtra("CloudPlayBackActivity", false);
            needPlayBack = intent.getBooleanExtra("NeedPlayBack", false);
            XmRemoteFile cloudPostFile = intent.getParcelableExtra("CloudPosFile");

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (files != null && remotePlayFileIndex >= 0 && remotePlayFileIndex < files.size() && !playInsteal) {
            Time startTime2 = new Time();
            startTime2.set(startTime);
            Time endTime2 = new Time();
            endTime2.set(endTime);
            addSearchedFileAndGotoIndex(startTime2, endTime2, files, remotePlayFileIndex, track);
        }
        // The file-play controller may already exist from startCloudFilePlay; this fragment
        // registers for its file-read and download callbacks, which onDestroy removes.
        if (filePlayCtrl == null) {
            filePlayCtrl = xmSystem.xmGetFilePlayController();
            filePlayCtrl.setCurCameraId(cameraId);
        }
        filePlayCtrl.registerFileReadListener(this);
        filePlayCtrl.registerOnCloudFileDownListener(this);
        startDefaultWorker();

    }

    /**
     * Compares two XmRemoteFile objects by subtracting their start millis after casting each to
     * int; playRemoteFile and playFileAt sort cloud lists with it.
     */
    private class TimeComparator implements Comparator {

        @Override
        public int compare(Object f1, Object f2) {
            XmRemoteFile f3 = ((XmRemoteFile) f1);
            XmRemoteFile f4 = ((XmRemoteFile) f2);
            return (int) f3.getStartTime().toMillis(false) - (int) f4.getStartTime().toMillis(false);
        }
    }

    /**
     * In segments one instance holds a single file and its times. In the lists returned by
     * buildValidSegments it may span several merged files, with remoteFile holding the last of
     * them.
     */
    private class FileSegment {
        public Time startTime;
        public Time endTime;
        public XmRemoteFile remoteFile;

        FileSegment() {
        }

        FileSegment(Time s, Time e, XmRemoteFile r) {
            startTime = s;
            endTime = e;
            remoteFile = r;
        }
    }

    /**
     * Back on the loading dialog marks the download as cancelled, stops any cloud play, switches
     * to live view, and then scrolls the timeline to now through handler5.
     */
    private class BackKeyListener implements LoadingDialog.OnBackKeypressListener {
        @Override
        public void onBackKeyPress(LoadingDialog dialog) {
            Log.d("XmTimeLineFragment", "LoadingDialog.OnBackKeypressListener onBackKeyPress " + LogUtil.getCallerInfo());

            AppLog.log("====stop filecloud downloading==");
            downloadCancelled = true;
            stopCloudPlayback();
            onRealTimeEntered();

            handler5.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("XmTimeLineFragment", "LoadingDialog.OnBackKeypressListener onBackKeyPress post run CenterScrollToCurTime:" + LogUtil.getCallerInfo());

                    timeLineView.scrollToCurrentTime();
                }
            });

        }
    }
}
