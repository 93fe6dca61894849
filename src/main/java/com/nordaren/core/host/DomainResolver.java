/*
 * Turns a domain into an IoT server address through the shared config store. With no domain given,
 * the store is initialised for the country and its cached server domain is used instead. An empty
 * domain or a failure yields an empty string.
 */
package com.nordaren.core.host;

import android.content.Context;
import android.text.TextUtils;

import com.nordaren.core.netconfig.ConfigStore;
import com.nordaren.core.netconfig.NetConfigManager;

public class DomainResolver {
    public static final String resolveDomain(Context context, String googleDomain, String country) {
        ConfigStore cs = NetConfigManager.getInstance();
        String ret = TextUtils.isEmpty(googleDomain) ? "" : googleDomain;
        if (TextUtils.isEmpty(ret)) {
            try {
                cs.init(context, country);
                String ret2 = cs.getServerDomain();
                ret = ret2;
            } catch (Exception e) {
                e.printStackTrace();
                ret = "";
            }
        }
        if (!TextUtils.isEmpty(ret)) {
            return cs.getIotServerIp(ret);
        }
        return "";
    }
}
