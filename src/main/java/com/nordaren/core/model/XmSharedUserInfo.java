/*
 * Serializable pairing of a user name with an integer user id. Both are plain fields, set and read
 * without validation.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmSharedUserInfo implements Serializable {
    private String username;
    private int userid;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }
}
