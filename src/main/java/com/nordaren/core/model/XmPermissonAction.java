/*
 * Actions that a PermissionRequest names. PermissionRule singles out only some of them by name,
 * and the rest fall to its default branches.
 */
package com.nordaren.core.model;

public enum XmPermissonAction {
    Account_AddDev, Account_ModifyPsw, CloudFile_Buy, Device_setActions,
    Ctrl_360Union, Ctrl_DeleteDevice, Ctrl_Playback, Ctrl_Reboot, Ctrl_SearchRemoteFile, Ctrl_Share,
    Ctrl_SwitchStream, Ctrl_Talk, Ctrl_Upgrade, Ctrl_calibrate, Ctrl_ptzguard,
    Set_AlarmConfig, Set_Brightness, Set_Encryption, Set_LanguageType, Set_ModifyDeviceName,
    Set_TimezoneType, Set_VolumeSwitch, Set_VolumeValue
}
