/*
 * On success gives two maps: an on/off switch for each tip-volume type and a level for each
 * volume-value type.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmVolume;

import java.util.HashMap;

public interface OnXmVolumeSwitchListener {
    void onSuc(HashMap<XmVolume.TipVolumeType, Boolean> volumeSwitches, HashMap<XmVolume.VolumeValueType, Integer> volumeValues);

    void onErr(XmErrInfo errInfo);
}
