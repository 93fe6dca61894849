/*
 * Adds a settable server address, empty by default, to the PlayStats data.
 */
package com.xm.logger_lib.playlog;

public class ServerAction extends PlayStats {

    protected String address = "";

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return this.address;
    }
}
