/*
 * Callbacks for loading a remote file list and for clicks and selection changes in it. The default
 * methods give the timeline's event names a fallback: each forwards to one of the six list
 * callbacks. An implementer that overrides only those six still receives timeline events, under
 * the mapped names.
 */
package com.pelrelio.activity.play;

import com.nordaren.core.model.XmRemoteFile;

import java.util.List;

public interface RemoteFileListener {

    //文件开始加载回调
    void onLoadStarted();

    //文件加载失败回调
    void onLoadFailed();

    //文件列表加载结束回调
    void onLoadFinished();

    //文件列表加载完成回调
    void onFileListLoaded(List<XmRemoteFile> remoteFiles);

    //文件列表中文件项被点击
    void onFileItemClicked(XmRemoteFile remoteFile, int positon);

    //文件列表中，文件被选中，被取消
    void onFileItemChanged(XmRemoteFile remoteFile, int currentSelectPosition);

    // The timeline (XmTimeLineFragment) calls these names.
    default void onSeekFile(XmRemoteFile remoteFile, int pos) { onFileItemClicked(remoteFile, pos); }

    default void onPlayFile(XmRemoteFile remoteFile, int pos) { onFileItemChanged(remoteFile, pos); }

    default void onPlayCloudFiles(List<XmRemoteFile> remoteFiles) { onFileListLoaded(remoteFiles); }

    default void onTimelineCtrlBegin() { onLoadFailed(); }

    default void onPausePlayback() { onLoadStarted(); }

    default void onRealPlay() { onLoadFinished(); }
}
