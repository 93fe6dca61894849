/*
 * Contract for a country-scoped network configuration source. init binds a context and a country,
 * and the getters then return stored domains, addresses, network types, camera types, model pairs
 * and lens entries.
 */
package com.nordaren.core.netconfig;

import android.content.Context;

import com.nordaren.core.log.Logger2;
import com.nordaren.core.model.XmPanoEx;
import com.nordaren.core.sys.StringIntPair;

public interface ConfigStore {
    String getIotServerIp(String str);

    String getNetType(String str);

    String getServerDomain();

    String getServerIp(String str);

    void init(Context context, String str);

    void setListener(Logger2 logger2);

    StringIntPair[] getCameraTypes();

    String[] getModelPairs();

    XmPanoEx[] getPanoExList();
}
