/*
 * Plain holder grouping a list of XmRemoteFile entries, a one-file flag, an index path, a camera
 * id and an XmCloudCredentialInfo, all unset until their setters run. It does not implement
 * Serializable, so Java serialization of an instance fails.
 */
package com.nordaren.core.model;

import java.util.List;

public class XmCloudFileInfo {
    private List<XmRemoteFile> xmRemoteFiles;
    private boolean justPlayOneFile;
    private String indexPath;
    private int cameraId;
    private XmCloudCredentialInfo mCredentialInfo;

    public List<XmRemoteFile> getXmRemoteFiles() {
        return xmRemoteFiles;
    }

    /**
     * Stores the caller's list itself, so later edits to that list show through getXmRemoteFiles.
     */
    public void setXmRemoteFiles(List<XmRemoteFile> xmRemoteFiles) {
        this.xmRemoteFiles = xmRemoteFiles;
    }

    public boolean isJustPlayOneFile() {
        return justPlayOneFile;
    }

    public void setJustPlayOneFile(boolean justPlayOneFile) {
        this.justPlayOneFile = justPlayOneFile;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public XmCloudCredentialInfo getmCredentialInfo() {
        return mCredentialInfo;
    }

    public void setmCredentialInfo(XmCloudCredentialInfo mCredentialInfo) {
        this.mCredentialInfo = mCredentialInfo;
    }
}
