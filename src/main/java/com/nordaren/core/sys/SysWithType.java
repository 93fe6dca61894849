package com.nordaren.core.sys;

/**
 * Adds an integer type, set by subclasses through the protected constructor, to SysBase's shared
 * handles.
 */
public class SysWithType extends SysBase{
    protected int type;

    protected SysWithType(int type) {
        this.type = type;
    }
}
