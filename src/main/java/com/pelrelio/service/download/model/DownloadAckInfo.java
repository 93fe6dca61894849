/*
 * Carries one download progress report, made of a url, a progress value and a title, across
 * processes as a Parcelable. The download service builds one for each progress update, and the
 * listener stub rebuilds it from an incoming parcel.
 */
package com.pelrelio.service.download.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;

import com.nordaren.utils.log.LogUtil;

public class DownloadAckInfo implements Parcelable {

    private int progress;
    private String url;
    private String title;

    public String getUrl() {
        return url;
    }

    public void setProgress(int pos) {
        progress = pos;
    }

    public void setUrl(String url) {
        this.url = url;
        LogUtil.error("ServiceDownload", "====setmUrl " + url +"  pid:"+ Process.myPid());
    }

    public DownloadAckInfo() {}

    public static Creator<DownloadAckInfo> CREATOR = new Creator<DownloadAckInfo>() {
        public DownloadAckInfo createFromParcel(Parcel source) {
            return new DownloadAckInfo(source);
        }

        public DownloadAckInfo[] newArray(int size) {
            return new DownloadAckInfo[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel writes them: url, progress, title. Changing the
     * order on only one side shifts every later field.
     */
    public DownloadAckInfo(Parcel in) {
        url = in.readString();
        progress = in.readInt();
        title = in.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(progress);
        dest.writeString(title);
    }
}
