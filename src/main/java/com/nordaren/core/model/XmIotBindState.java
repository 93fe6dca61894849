/*
 * Serializable holder of one integer bind state, with a plain getter and setter and no range
 * check.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmIotBindState implements Serializable {
    private int bindState;

    public int getBindState() {
        return bindState;
    }

    public void setBindState(int bindState) {
        this.bindState = bindState;
    }
}
