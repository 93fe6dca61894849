/*
 * Describes one remote file by start and end time, name, path and size, and passes it between
 * Android components as a Parcelable. A Parcel is read by position, so writeToParcel and the
 * Parcel constructor must handle the fields in the same order: start, end, name, path, size.
 * readTime undoes the millisecond encoding that writeToParcel uses for the two times.
 */
package com.nordaren.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

public class XmRemoteFile implements Parcelable {
    private Time startTime;
    private Time endTime;
    private String fileName;
    private String filePath;
    private int fileSize;

    public XmRemoteFile() {
    }

    protected XmRemoteFile(Parcel in) {
        startTime = readTime(in);
        endTime = readTime(in);
        fileName = in.readString();
        filePath = in.readString();
        fileSize = in.readInt();
    }

    public static final Creator<XmRemoteFile> CREATOR = new Creator<XmRemoteFile>() {
        @Override
        public XmRemoteFile createFromParcel(Parcel in) {
            return new XmRemoteFile(in);
        }

        @Override
        public XmRemoteFile[] newArray(int size) {
            return new XmRemoteFile[size];
        }
    };

    /**
     * Times travel as UTC milliseconds; Long.MIN_VALUE stands for a null time.
     */
    private static Time readTime(Parcel in) {
        long ms = in.readLong();
        // This sentinel check is what turns a time written as null back into null instead of a
        // Time.
        if (ms == Long.MIN_VALUE) {
            return null;
        }
        // Time.set(long) takes UTC milliseconds, so the rebuilt Time uses the default time zone,
        // not whatever zone the sender's Time had.
        Time t = new Time();
        t.set(ms);
        return t;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // toMillis(false) lets Time apply its isDst field during conversion. A null time is
        // written as the Long.MIN_VALUE sentinel that readTime checks for.
        dest.writeLong(startTime == null ? Long.MIN_VALUE : startTime.toMillis(false));
        dest.writeLong(endTime == null ? Long.MIN_VALUE : endTime.toMillis(false));
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeInt(fileSize);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public Time getStartTime() {
        return startTime;
    }

    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public Time getEndTime() {
        return endTime;
    }

    public void setEndTime(Time endTime) {
        this.endTime = endTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
