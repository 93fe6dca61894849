/*
 * Serializable wrapper of one net_type code. The no-argument constructor leaves it 0, and the
 * other constructor sets it directly.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmNetTypeInfo implements Serializable {
    private int net_type;

    public XmNetTypeInfo() {
    }

    public XmNetTypeInfo(int netType) {
        this.net_type = netType;
    }

    public int getNet_type() {
        return net_type;
    }

    public void setNet_type(int net_type) {
        this.net_type = net_type;
    }
}
