package com.nordaren.core.play;

import java.util.HashMap;
import java.util.Map;

/**
 * Passwords entered by the user, kept in memory per camera so a new play session can apply them
 * again after the default one. Cleared on logout.
 */
public class CustomPswStore {
    private static final Map<Integer, String> customPsws = new HashMap<>();
    private static final Map<Integer, String> defaultPsws = new HashMap<>();

    public static synchronized void put(int cameraId, String psw) {
        customPsws.put(cameraId, psw);
    }

    public static void save(int cameraId, String psw) {
        put(cameraId, psw);
    }

    public static void setCustomPsw(int cameraId, String psw) {
        put(cameraId, psw);
    }

    public static synchronized String get(int cameraId) {
        return customPsws.get(cameraId);
    }

    public static String getCustomPsw(int cameraId) {
        return get(cameraId);
    }

    public static synchronized void setDefaultPsw(int cameraId, String psw) {
        defaultPsws.put(cameraId, psw);
    }

    public static synchronized void clear() {
        customPsws.clear();
        defaultPsws.clear();
    }
}
