package com.nordaren.core.sysInterface;

import android.content.Context;

/**
 * Search for cameras on the local network. Hits go to every added IXmOnLanSearchDevListener.
 */
public interface IXmExtraBinderManager {
    boolean xmBeginSearchDevInLan(Context context, OnXmSimpleListener listener);

    boolean xmEndSearchDev(OnXmSimpleListener listener);

    void xmAddLanSearchListener(IXmOnLanSearchDevListener listener);

    void xmRemoveLanSearchListener(IXmOnLanSearchDevListener listener);

    boolean xmIsLanSearching();
}
