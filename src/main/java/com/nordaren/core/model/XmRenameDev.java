/*
 * Serializable pairing of a camera id with a new name string. The name is stored as given, with no
 * null or empty check.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmRenameDev implements Serializable {
    private int cameraId;
    private String newName;

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }
}
