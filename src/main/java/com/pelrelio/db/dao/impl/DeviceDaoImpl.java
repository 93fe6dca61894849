/*
 * Data access for device rows, built on the ORMLite base DAO, with a listener fan-out. Every write
 * that changes at least one row goes through notifyChange, which calls each registered
 * OnDevDbChangeListener with the matching insert, update or delete callback. insertOrUpdate and
 * RemoveBykey first look up the row by user and camera id, then delegate to updateDevice, insert
 * or delete. Failures are printed and reported as 0, false or null, and are never thrown.
 */
package com.pelrelio.db.dao.impl;

import android.util.SparseArray;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.nordaren.utils.log.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class DeviceDaoImpl extends BaseDaoImpl<DbXmDevice, Integer> implements IDeviceDao {

    /**
     * Change codes passed to notifyChange to pick which listener callback runs.
     */
    private static final int InsertChange = 1;
    private static final int UpdateChange = 2;
    private static final int DeleteChange = 3;
    /**
     * Listeners are keyed by their hashCode, so registering two listeners with equal hash codes
     * keeps only the later one.
     */
    private SparseArray<OnDevDbChangeListener> mDevChangeLiss = new SparseArray<OnDevDbChangeListener>();

    public DeviceDaoImpl(ConnectionSource connectionSource, Class<DbXmDevice> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public DeviceDaoImpl(ConnectionSource connectionSource,
                         DatabaseTableConfig<DbXmDevice> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public DeviceDaoImpl(Class<DbXmDevice> dataClass) throws SQLException {
        super(dataClass);
    }


    /**
     * Deletes each device in turn and notifies only for rows actually removed. It returns true
     * whenever no exception occurs, even if nothing matched. An exception midway leaves the
     * earlier deletions in place and returns false.
     */
    @Override
    public boolean Remove(List<DbXmDevice> miLanDevList) {
        if (miLanDevList == null)
            return false;

        boolean iret = false;
        try {
            for (DbXmDevice miLanDev : miLanDevList) {
                int n = delete(miLanDev);
                if (n > 0) {
                    notifyChange(miLanDev, DeleteChange);
                }
            }
            iret = true;
        } catch (Exception e) {
            e.printStackTrace();
            iret = false;
        }
        return iret;
    }

    /**
     * Looks the row up first so that listeners receive the stored object, not just the keys. It
     * returns false when there is no match, when the delete removes nothing, or on an exception.
     */
    @Override
    public boolean RemoveBykey(int user_id, int camera_id) {
        boolean iret = false;
        try {
            DbXmDevice miLanDev = queryByKey(user_id, camera_id);
            if (miLanDev == null) {
                return false;
            }
            int n = delete(miLanDev);
            if (n > 0) {
                iret = true;
            }
            if (iret) {
                notifyChange(miLanDev, DeleteChange);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iret;
    }

    /**
     * Returns the row count from create, usually 1. Listeners are told only when that count is
     * non-zero. A SQLException yields 0.
     */
    @Override
    public int insert(DbXmDevice dev) {
        if (dev == null)
            return 0;
        int n = 0;
        try {
            n = create(dev);
            if (n != 0) {
                notifyChange(dev, InsertChange);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            n = 0;
        }
        return n;
    }

    /**
     * Counts the devices actually created. An SQLException stops the loop and returns the count so
     * far, so with 5 devices and a failure on the third, 2 is returned and 2 insert notifications
     * have fired.
     */
    @Override
    public int insert(List<DbXmDevice> dev_list) {
        if (dev_list == null)
            return 0;
        int n = 0;
        try {
            for (int i = 0; i < dev_list.size(); i++) {
                if (create(dev_list.get(i)) > 0) {
                    notifyChange(dev_list.get(i), InsertChange);
                    n++;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return n;
    }

    /**
     * An existing row for the same user and camera is updated; otherwise the device is inserted.
     * Listeners therefore get either an update or an insert callback. A failed lookup also returns
     * null, which takes the insert path.
     */
    @Override
    public int insertOrUpdate(DbXmDevice device) {
        int iret = 0;
        if (device == null)
            return iret;
        if (queryByKey(device.getUserId(), device.getCameraId()) != null) {
            iret = updateDevice(device);
        } else {
            iret = insert(device);
        }
        return iret;
    }

    /**
     * Dispatch is synchronous on the caller's thread, and listeners run in key order.
     */
    private void notifyChange(DbXmDevice device, int changeType) {

        for (int i = 0; i < mDevChangeLiss.size(); i++) {
            int key = mDevChangeLiss.keyAt(i);
            OnDevDbChangeListener lis = mDevChangeLiss.get(key);
            switch (changeType) {
                case InsertChange:
                    lis.onDbInsert(device);
                    break;
                case UpdateChange:
                    lis.onDbUpdate(device);
                    break;
                case DeleteChange:
                    lis.onDbDelete(device);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the first matching row, or null when there is none or the query fails. If several
     * rows share the pair, only one is returned.
     */
    @Override
    public DbXmDevice queryByKey(int user_id, int camera_id) {
        DbXmDevice dbdev = null;
        try {
            QueryBuilder<DbXmDevice, Integer> builder = queryBuilder();
            builder.where().eq("userId", user_id)
                    .and().eq("cameraId", camera_id);
            List<DbXmDevice> devList = builder.query();
            if (devList != null) {
                if (devList.size() >= 1) {
                    dbdev = devList.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dbdev;
    }

    /**
     * Returns null only on an exception; no match gives the list from the query.
     */
    @Override
    public List<DbXmDevice> queryByOwnerType(int ownerType) {
        List<DbXmDevice> list = null;
        try {
            QueryBuilder<DbXmDevice, Integer> builder = queryBuilder();
            builder.where().eq("ownerType", ownerType);
            list = builder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public DbXmDevice queryByOwnerTypeAndUuid(int ownerType, String uuid) {
        DbXmDevice miLanDev = null;
        try {
            QueryBuilder<DbXmDevice, Integer> builder = queryBuilder();
            builder.where().eq("ownerType", ownerType).and()
                    .eq("uuid", uuid);
            List<DbXmDevice> devList = builder.query();
            if (devList != null) {
                if (devList.size() >= 1) {
                    miLanDev = devList.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return miLanDev;
    }

    @Override
    public List<DbXmDevice> queryByUserId(int user_id) {
        List<DbXmDevice> list = null;
        try {
            QueryBuilder<DbXmDevice, Integer> builder = queryBuilder();
            builder.where().eq("userId", user_id);
            list = builder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * A listener must be non-null, because hashCode is called on it.
     */
    @Override
    public void registerOnDbChangeListener(
            OnDevDbChangeListener listener) {
        mDevChangeLiss.put(listener.hashCode(), listener);
    }

    @Override
    public void unregisterOnDbChangeListener(
            OnDevDbChangeListener listener) {
        // Removal is by hash code, so it drops whichever listener is stored under that hash.
        mDevChangeLiss.remove(listener.hashCode());
    }

    /**
     * ORMLite's update writes the row matching the object's id, so dev must carry a stored id.
     * Update listeners fire only when at least one row changed.
     */
    @Override
    public int updateDevice(DbXmDevice dev) {
        int iret = 0;
        try {

            LogUtil.error("LanMonitor", "=========updateDevice before" + LogUtil.getCallerInfo());
            iret = update(dev);
            if (iret > 0) {
                LogUtil.error("LanMonitor", "=========updateDevice " + dev.getCameraId() + " iret " + iret + " getId " + dev.getId() + dev.getTinyImgFilePath());
                notifyChange(dev, UpdateChange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            iret = 0;
        }
        return iret;
    }
}
