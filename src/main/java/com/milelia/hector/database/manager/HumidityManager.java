package com.milelia.hector.database.manager;

import android.content.Context;

import com.milelia.hector.HectorApplication;
import com.milelia.hector.database.model.DaoSession;
import com.milelia.hector.database.model.Humidity;
import com.milelia.hector.database.model.HumidityDao;
import com.milelia.hector.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Manager for humidity requests
 */
public class HumidityManager {

    /**
     * Find humidity by id
     *
     * @param context The context
     * @param humidityId The humidity id
     * @return The humidity with given id or null if not found
     */
    public static Humidity findById(Context context, long humidityId) {
        Humidity humidity = null;

        HumidityDao humidityDao = getHumidityDao(context);

        if (humidityDao != null) {
            humidity = humidityDao.load(humidityId);
        }

        return humidity;
    }

    /**
     * Load all humidity list from database
     *
     * @param context The context
     * @return The list of all database humidity values
     */
    public static List<Humidity> loadAll(Context context) {
        List<Humidity> humidityList = new ArrayList<>();

        HumidityDao humidityDao = getHumidityDao(context);

        if (humidityDao != null) {
            humidityList = humidityDao.loadAll();
        }

        return humidityList;
    }

    /**
     * Insert new or replace existing humidity
     *
     * @param context The context
     * @param humidity The humidity
     * @return The row id
     */
    public static long insertOrReplace(Context context, Humidity humidity) {
        // 0 is returned when the DAO is unavailable, and is not a real row id.
        long inserted = 0;

        HumidityDao humidityDao = getHumidityDao(context);

        if (humidityDao != null) {
            inserted = humidityDao.insertOrReplace(humidity);
        }

        return inserted;
    }

    /**
     * Perform bulk operation
     *
     * @param list The humidity list
     */
    public static void insertOrReplaceInTx(Context context, List<Humidity> list) {
        HumidityDao humidityDao = getHumidityDao(context);

        if (humidityDao != null) {
            // The whole list is written in one transaction. Rows whose key already exists are
            // replaced, not duplicated.
            humidityDao.insertOrReplaceInTx(list);
        }
    }

    /**
     * Get last humidity for given hector
     *
     * @param context   The context
     * @param hectorId  The hector id
     * @return          The last humidity for given hector or null in case no humidity found
     */
    public static Integer getLastHumidity(Context context, long hectorId) {
        // Reads every reading of the hector, oldest first, just to take one end of the list.
        List<Humidity> humidityList = getAllHumiditiesByHector(context, hectorId);
        Integer result = null;

        if (humidityList.size() > 0) {
            // With ascending timestamps the last element is the most recent reading. The value can
            // still be null if the stored value is null.
            result = ListUtil.getLast(humidityList).getValue();
        }

        return result;
    }

    /**
     * Get first humidity for given hector
     *
     * @param context   The context
     * @param hectorId  The hector id
     * @return          The first humidity for given hector or null in case no humidity found
     */
    public static Integer getFirstHumidity(Context context, long hectorId) {
        List<Humidity> humidityList = getAllHumiditiesByHector(context, hectorId);
        Integer result = null;

        if (humidityList.size() > 0) {
            // With ascending timestamps the first element is the oldest stored reading.
            result = ListUtil.getFirst(humidityList).getValue();
        }

        return result;
    }

    /**
     * Get all humidities by given hector
     *
     * @param context  The context
     * @param hectorId The hector id
     * @return The list of humidities for given hector. Can return empty list
     */
    public static List<Humidity> getAllHumiditiesByHector (Context context, long hectorId) {
        // Stays an empty list, never null, when the DAO is unavailable, so callers can rely on
        // size().
        List<Humidity> humidityList = new ArrayList<>();

        HumidityDao humidityDao = getHumidityDao(context);

        if (humidityDao != null) {
            QueryBuilder<Humidity> qb = humidityDao.queryBuilder();
            humidityList = qb
                    .where(HumidityDao.Properties.HectorId.eq(hectorId))
                    .orderAsc(HumidityDao.Properties.Timestamp)
                    .list();
        }

        return humidityList;
    }

    /**
     * Get humidities from one date by given hector
     *
     * @param context   The context
     * @param hectorId  The hector id
     * @param dateTime  The start date time
     * @return          The list of humidities from given date. Can be empty
     */
    public static List<Humidity> getHumiditiesByHectorWithOneDate (Context context, Long hectorId,
                                                                   Long dateTime) {
        List<Humidity> humidityList = new ArrayList<>();

        HumidityDao humidityDao = getHumidityDao(context);

        if (humidityDao != null) {
            QueryBuilder<Humidity> qb = humidityDao.queryBuilder();
            // Both conditions must hold. ge is inclusive, so a reading stamped exactly at dateTime
            // is returned.
            humidityList = qb
                    .where(
                            HumidityDao.Properties.HectorId.eq(hectorId),
                            HumidityDao.Properties.Timestamp.ge(dateTime)
                    )
                    .orderAsc(HumidityDao.Properties.Timestamp)
                    .list();
        }

        return humidityList;
    }

    /**
     * Remove given humidity from database
     *
     * @param context The context
     * @param humidity The humidity to remove.
     */
    public static void remove(Context context, Humidity humidity) {
        HumidityDao humidityDao = getHumidityDao(context);

        // Silently does nothing when the DAO is unavailable.
        if (humidityDao == null) return;

        humidityDao.delete(humidity);
    }


    /**
     * Remove all values related to given hector_id
     *
     * @param context   The context
     * @param hectorId  The hector id
     */
    public static void removeByHectorId(Context context, long hectorId){
        HumidityDao humidityDao = getHumidityDao(context);

        if (humidityDao == null) return;

        QueryBuilder<Humidity> qb = humidityDao.queryBuilder();
        qb.where(HumidityDao.Properties.HectorId.eq(hectorId));

        // Matching rows are loaded first and then deleted in one transaction. If none match,
        // nothing is deleted.
        List<Humidity> toRemove = qb.list();

        humidityDao.deleteInTx(toRemove);
    }

    /**
     * Remove all humidities
     *
     * @param context The context.
     */
    public static void removeAll(Context context) {
        HumidityDao humidityDao = getHumidityDao(context);

        if (humidityDao != null) {
            // Clears humidity readings for every hector, not for a single one.
            humidityDao.deleteAll();
        }
    }

    /**
     * Get humidity DAO instance. Be careful, this can return null :(
     *
     * @param context The context
     * @return The dao instance
     */
    private static HumidityDao getHumidityDao(Context context) {
        HumidityDao humidityDao = null;

        if ((context != null) && (context.getApplicationContext() != null)) {
            // The cast assumes the application context is a HectorApplication, or it throws
            // ClassCastException.
            HectorApplication application = (HectorApplication) context.getApplicationContext();
            DaoSession daoSession = application.getDaoSession();

            if (daoSession != null) {
                humidityDao = daoSession.getHumidityDao();
            }
        }

        return humidityDao;
    }
}
