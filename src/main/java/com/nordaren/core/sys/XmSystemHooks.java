package com.nordaren.core.sys;

/**
 * What XmSystemImpl offers the play layer besides IXmSystem.
 */
public interface XmSystemHooks extends PanoProvider {
}
