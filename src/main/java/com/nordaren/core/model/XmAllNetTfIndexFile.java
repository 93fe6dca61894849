/*
 * Holds what is known about one TF card index file: the user and device ids, an int day value, the
 * path of the index file, and its contents as a byte array and as a char array. The two array
 * forms are set on their own and nothing here keeps them in step. Each setter stores the array
 * reference as given, so later changes made by the caller show through the getters.
 */
package com.nordaren.core.model;

public class XmAllNetTfIndexFile {
    private int user_id;
    private int device_id;
    private int dayTime;
    private String fileIndexPath;
    private byte[] fileInfo;
    private char[] fileInfoChar;

    public int getDayTime() {
        return dayTime;
    }

    public void setDayTime(int dayTime) {
        this.dayTime = dayTime;
    }

    public int getDevice_id() {
        return device_id;
    }

    public void setDevice_id(int device_id) {
        this.device_id = device_id;
    }

    public String getFileIndexPath() {
        return fileIndexPath;
    }

    public void setFileIndexPath(String fileIndexPath) {
        this.fileIndexPath = fileIndexPath;
    }

    public byte[] getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(byte[] fileInfo) {
        this.fileInfo = fileInfo;
    }

    public char[] getFileInfoChar() {
        return fileInfoChar;
    }

    public void setFileInfoChar(char[] fileInfoChar) {
        this.fileInfoChar = fileInfoChar;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
