/*
 * Serializable pairing of a user name with a code string. Both are plain fields stored as given,
 * without null checks.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class xmDeleteAccount implements Serializable {
    private String userName;
    private String code;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
