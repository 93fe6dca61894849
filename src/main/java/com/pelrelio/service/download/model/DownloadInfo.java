/*
 * Carries a download request across binder as a Parcelable: writeToParcel writes id, url, title
 * and savePath in that order, and CREATOR rebuilds an instance through the private Parcel
 * constructor, the only way instances are created here.
 */
package com.pelrelio.service.download.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file to download: id, source url, notification title and the local path to save to.
 */
public class DownloadInfo implements Parcelable {
    private int id;
    private String url;
    private String title;
    private String savePath;

    /**
     * The read order must match writeToParcel exactly; reordering either side shifts every field
     * after the change.
     */
    private DownloadInfo(Parcel source) {
        id = source.readInt();
        url = source.readString();
        title = source.readString();
        savePath = source.readString();
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSavePath() {
        return savePath;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(savePath);
    }

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
