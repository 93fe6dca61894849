/*
 * Adds stop by play id, play-state queries and security listener registration to IXmPlayerCtrl.
 */
package com.nordaren.core.sysInterface;

public interface INordaRenCtrl extends IXmPlayerCtrl {
    boolean xmStop(int playId);

    boolean isPlaying();

    boolean isPlayProcessing();

    boolean xmAddSecurityListener(OnSecurityListener listener);

    boolean xmRemoveSecurityListener(OnSecurityListener listener);
}
