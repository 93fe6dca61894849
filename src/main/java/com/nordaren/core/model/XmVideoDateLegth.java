/*
 * Serializable holder of one int with a plain getter and setter.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmVideoDateLegth implements Serializable {
    /**
     * Stays 0 until set.
     */
    private int dateLegth;

    public int getDateLegth() {
        return dateLegth;
    }

    public void setDateLegth(int dateLegth) {
        this.dateLegth = dateLegth;
    }
}
