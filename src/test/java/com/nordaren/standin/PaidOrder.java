package com.nordaren.standin;

/** Test code only: the account bought cloud storage for a stand-in camera; the stand-in server itself sells none. */
public final class PaidOrder {
    private PaidOrder() {
    }

    /** From start to end (seconds), keeping days of recordings. */
    public static void give(StandInCamera camera, long start, long end, int days) {
        synchronized (camera) {
            camera.order = new long[]{start, end, days};
        }
    }
}
