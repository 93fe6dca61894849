/*
 * A Serializable record for one device. It holds its id, uuid, name, password string, server code,
 * server address, ownership type, device type, IoT details and the camera's LAN settings. Int
 * constants give the codes used for ownership, device kind and IoT kind. deepClone produces an
 * independent copy by serializing the object to bytes and reading it back. Most state is private
 * behind getters and setters, but the four IPC network fields are also public.
 */
package com.nordaren.core.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class XmDevice implements Serializable {
    public static final int PW = -1;

     public static final int IOT_SMART_SOCKET = 1;
     public static final int IOT_SMART_SWITCH = 2;
     public static final int IOT_SMART_LAMP = 3;
    /**
     * 设备所有权类型 所有者
     */
    public static final int Owner = 0;
    /**
     * 设备所有权类型 分享
     */
    public static final int Share = 1;

    /**
     * 网络设备
     */
    public static final int Pelrelio = 0;
    /**
     * Card设备
     */
    public static final int Card = 1;
    /**
     * Demo
     */
    public static final int Demo = 2;
    /**
     * 局域网设备
     */
    public static final int LanDev = 3;
    /**
     * 抖动设备
     */
    public static final int Shake = 2;
    public static final int CardEx = 3;
    private boolean isIotDevice = false;
    private int mCameraId;        /**< 设备id*/
    private String mUuid;        /**< 设备uuid*/
    private String mName;        /**< 设备别名*/
    private String mDevPara;        /**< 设备密码*/
    private String mServerCode;        /**< 设备服务器代码*/
    private long mMgrIp;        /**< 设备服务器IP*/
    private int mOwnerType;
    private int mDevType;
    private int mIotType;
    private int mIotChannelCount;

    public String mIpcIp;                /**< 摄像头ip*/
    public String mIpcGateWay;                /**< 摄像头网关 */
    public String mIpcSubMask;                /**< 摄像头子网掩码 */
    public int mIpcTcpPort;                  /**< 摄像头tcp端口 */

    public XmDevice() {
    }

    /**
     * Stores only the id, uuid, name, password and server address. Ownership, device type and IoT
     * fields stay at their defaults.
     */
    public XmDevice(int cameraId, String uuid, String name, String password, long hostId, int type) {
        this.mCameraId = cameraId;
        this.mUuid = uuid;
        this.mName = name;
        this.mDevPara = password;
        this.mMgrIp = hostId;
    }

    /**
     * 深拷贝自己
     *
     * @return 返回拷贝后的实例
     */
    public XmDevice deepClone() {
        // Writes this object to an in-memory stream and reads it back, so the copy shares no
        // mutable state with the original. If anything fails, the stack trace is printed and null
        // is returned, so callers must handle a null result.
        XmDevice dev = null;
        try {
            // 将该对象序列化成流,因为写在流里的是对象的一个拷贝,而原对象仍然存在于JVM里面。所以利用这个特性可以实现对象的深拷贝
            // write the object to Stream;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            // read the object from Stream;
            dev = (XmDevice) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dev;
    }

    public int getmCameraId() {
        return mCameraId;
    }

    public void setmCameraId(int mCameraId) {
        this.mCameraId = mCameraId;
    }

    public String getmUuid() {
        return mUuid;
    }

    public void setmUuid(String mUuid) {
        this.mUuid = mUuid;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmDevPara() {
        return mDevPara;
    }

    public void setmDevPara(String mPassword) {
        this.mDevPara = mPassword;
    }

    public String getmServerCode() {
        return mServerCode;
    }

    public void setmServerCode(String mServerCode) {
        this.mServerCode = mServerCode;
    }

    public long getmMgrIp() {
        return mMgrIp;
    }

    public void setmMgrIp(long mMgrIp) {
        this.mMgrIp = mMgrIp;
    }

    public int getmOwnerType() {
        return mOwnerType;
    }

    public void setmOwnerType(int mOwnerType) {
        this.mOwnerType = mOwnerType;
    }

    public int getmDevType() {
        return mDevType;
    }

    public void setmDevType(int mDevType) {
        this.mDevType = mDevType;
    }

    public int getmIotType() {
        return mIotType;
    }

    public void setmIotType(int mIotType) {
        this.mIotType = mIotType;
    }

    public boolean isIotDevice() {
        return isIotDevice;
    }

    public void setIsIotDevice(boolean isIotDevice) {
        this.isIotDevice = isIotDevice;
    }

    public int getmIotChannelCount() {
        return mIotChannelCount;
    }

    public void setmIotChannelCount(int mIotChannelCount) {
        this.mIotChannelCount = mIotChannelCount;
    }

    public String getmIpcIp() {
        return mIpcIp;
    }

    public void setmIpcIp(String mIpcIp) {
        this.mIpcIp = mIpcIp;
    }

    public String getmIpcGateWay() {
        return mIpcGateWay;
    }

    public void setmIpcGateWay(String mIpcGateWay) {
        this.mIpcGateWay = mIpcGateWay;
    }

    public String getmIpcSubMask() {
        return mIpcSubMask;
    }

    public void setmIpcSubMask(String mIpcSubMask) {
        this.mIpcSubMask = mIpcSubMask;
    }

    public int getmIpcTcpPort() {
        return mIpcTcpPort;
    }

    public void setmIpcTcpPort(int mIpcTcpPort) {
        this.mIpcTcpPort = mIpcTcpPort;
    }

    /**
     * Covers the identity, server and type fields only; the IoT and IPC network fields are not
     * included.
     */
    @Override
    public String toString() {
        return "mCameraId:" + mCameraId + ",mUuid:" + mUuid + ",mName:" + mName + ",mDevPara:" + mDevPara + ",mServerCode:" + mServerCode + ",mMgrIp:" + mMgrIp + ",mOwnerType:" + mOwnerType + ",mDevType:" + mDevType;
    }

    /**
     * Returns true only when the owner type equals Share (1). Owner (0) and any other value give
     * false.
     */
    public boolean isShare() {
        return getmOwnerType() == Share ? true : false;
    }


}
