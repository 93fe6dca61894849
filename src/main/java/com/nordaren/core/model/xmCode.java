/*
 * Serializable holder of one code string, stored and returned without checks.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class xmCode implements Serializable {
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
