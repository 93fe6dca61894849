/*
 * Enum of cache category names; ordinals follow declaration order, starting with ALL at 0.
 */
package com.nordaren.core.model;

public enum XmInfoCacheState {
    ALL, VolumSwitchs, VolumValues, ExtraSwitchs, LedBright, InstallState, WifiInfo, Language, Timezone,
    TfCardInfo, AlarmSwitch, MotionParam, Encryption, CloudOrder
}
