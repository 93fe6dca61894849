package com.nordaren.core.common;

import com.nordaren.core.netconfig.NetConfigManager;

/**
 * Which carrier network an address belongs to. The ISP test host resolves to the server IP of
 * the resolver's network, so the address is matched against the per-network server IPs.
 */
public class NetTypeDetector {
    private static final String[] NETS = {"net_world", "net_edu", "net_tel", "net_cnc", "net_cmc"};

    /**
     * @return the index in NETS of the network whose server IP equals ip; 0 (world) when none
     */
    public static int getNetType(String ip) {
        for (int i = 0; i < NETS.length; i++) {
            if (ip != null && ip.equals(NetConfigManager.getInstance().getNetType(NETS[i]))) {
                return i;
            }
        }
        return 0;
    }
}
