/*
 * Storage contract for per-user camera rows. Rows are addressed by user id with camera id, or by
 * owner type with uuid, and can be inserted singly or as a list, updated, inserted-or-updated and
 * removed. Registered listeners hear about single-row inserts, updates and deletes.
 */
package com.pelrelio.db.dao.idao;

import com.pelrelio.db.model.DbXmDevice;

import java.util.List;

public interface IDeviceDao {
    boolean Remove(List<DbXmDevice> devices);

    boolean RemoveBykey(int userId, int cameraId);

    int insert(DbXmDevice dev);

    int insert(List<DbXmDevice> devList);

    int insertOrUpdate(DbXmDevice device);

    DbXmDevice queryByKey(int userId, int cameraId);

    List<DbXmDevice> queryByOwnerType(int ownerType);

    DbXmDevice queryByOwnerTypeAndUuid(int ownerType, String uuid);

    List<DbXmDevice> queryByUserId(int userId);

    void registerOnDbChangeListener(OnDevDbChangeListener listener);

    void unregisterOnDbChangeListener(OnDevDbChangeListener listener);

    int updateDevice(DbXmDevice dev);

    /**
     * Gets the affected row for each kind of change; add and remove it through
     * registerOnDbChangeListener and unregisterOnDbChangeListener.
     */
    interface OnDevDbChangeListener {
        void onDbInsert(DbXmDevice device);

        void onDbUpdate(DbXmDevice device);

        void onDbDelete(DbXmDevice device);
    }
}
