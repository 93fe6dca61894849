/*
 * Holds KeyListener, a nested interface that declares no methods.
 */
package com.nordaren.core.sys;

public class XmKeyNotifier {
    public interface KeyListener {
    }
}
