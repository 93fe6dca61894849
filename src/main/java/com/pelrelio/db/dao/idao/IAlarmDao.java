package com.pelrelio.db.dao.idao;

import com.pelrelio.db.model.DbXmAlarm;

import java.util.List;

/**
 * 报警功能dao接口
 *
 */
public interface IAlarmDao {
	
	int insert(DbXmAlarm alarm);
	
	/**
	 * nClientId is matched against the clientId column.
	 */
	List<DbXmAlarm> queryAllByUserId(int nClientId);
	
	List<DbXmAlarm> queryAllByUserIdAndCameraId(int nClientId, int deviceId);
	
	/**
	 * 时间降序
	 * @param nClientId
	 * @param cameraId
	 * @param timeStart
	 * @param timeEnd
	 * @return
	 */
	List<DbXmAlarm> queryByCameraIdAndTime(int nClientId, int cameraId, long timeStart, long timeEnd);
	
	DbXmAlarm queryByRecordId(int recordId);

	/**
	 * 时间降序
	 * @param nClientId
	 * @param timeStart
	 * @param timeEnd
	 * @return
	 */
	List<DbXmAlarm> queryByTime(int nClientId, long timeStart, long timeEnd);
	
	/**
	 * Uses the same window as queryByTime: beginTime >= beginTime and endTime <= endTime, both
	 * inclusive.
	 */
	int queryCountByCameraIdAndTime(int nClientId, int cameraId, long beginTime, long endTime);
	
	int queryCountByTime(int nClientId, long beginTime, long endTime);

	/**
	 * 查找最新n条数据
	 * @param clientId
	 * @param limit
	 * @return
	 */
	List<DbXmAlarm> queryLastestItems(int clientId, int limit);
	/**
	 * 查找最新n条数据
	 * @param clientId
	 * @param orginalLastBeginTime
	 * @param limit
	 * @return
	 */
	List<DbXmAlarm> queryLastestItems(int clientId, long orginalLastBeginTime, int limit);

	/**
	 * Latest beginTime in the window as an int, or -1 when nothing matches or on error.
	 */
	int queryLatestTime(int clientId, long startTime, long endTime);
	
	int queryLatestTimeByCameraId(int clientId, int cameraId, long startTime, long currentTime);
	
	List<DbXmAlarm> queryLimitByTime(int nClientId, long timeStart, long timeEnd, int maxItemCount);
	
	/**
	 * Returns the number of rows deleted.
	 */
	int remove(List<DbXmAlarm> items);
	
	int removeByDeviceId(int nClientId, int deviceId);
	
	int removeByRecordId(int recordId);

	int updateInfo(DbXmAlarm alarm);
}
