/*
 * Serializable state of a storage card: a partition count, a status code, total space and
 * remaining space, all as ints. The two space fields share whatever unit the filler uses, and
 * nothing keeps remainSpace at or below totalSpace.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmTFCard implements Serializable {
    private int partNum;
    private int status;
    private int totalSpace;
    private int remainSpace;

    public int getPartNum() {
        return partNum;
    }

    public void setPartNum(int partNum) {
        this.partNum = partNum;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(int totalSpace) {
        this.totalSpace = totalSpace;
    }

    public int getRemainSpace() {
        return remainSpace;
    }

    public void setRemainSpace(int remainSpace) {
        this.remainSpace = remainSpace;
    }
}
