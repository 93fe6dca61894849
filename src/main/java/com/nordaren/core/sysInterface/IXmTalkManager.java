/*
 * Starts and ends talk with volume updates, and reports the current TalkState.
 */
package com.nordaren.core.sysInterface;

public interface IXmTalkManager {
    enum TalkState {
        NoOpen, Opening, Opened, Closing
    }

    TalkState getCurState();

    boolean xmBeginTalk(OnXmBeginTalkListener talkListener, OnXmTalkVolumListener volumListener);

    boolean xmEndTalk(OnXmEndTalkListener endListener);
}
