/*
 * Serializable holder for one version string, null until set; no parsing or comparison happens
 * here.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmAppVersion implements Serializable {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
