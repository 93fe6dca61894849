/*
 * Sets or clears the security password and sets a camera's owner account.
 */
package com.nordaren.core.sysInterface;

public interface IXmSecurityPlayCtrl {
    boolean setSecurityPsw(String password);

    boolean setOwnerAccount(int cameraId, String ownerAccount);

    void clearSecurityPsw();
}
