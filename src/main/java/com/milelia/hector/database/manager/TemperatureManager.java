package com.milelia.hector.database.manager;

import android.content.Context;

import com.milelia.hector.HectorApplication;
import com.milelia.hector.database.model.DaoSession;
import com.milelia.hector.database.model.Temperature;
import com.milelia.hector.database.model.TemperatureDao;
import com.milelia.hector.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Manager for temperature requests
 */
public class TemperatureManager {

    /**
     * Find temperature by id
     *
     * @param context The context
     * @param temperatureId The temperature id
     * @return The temperature with given id or null if not found
     */
    public static Temperature findById(Context context, long temperatureId) {
        Temperature temperature = null;

        TemperatureDao temperatureDao = getTemperatureDao(context);

        if (temperatureDao != null) {
            temperature = temperatureDao.load(temperatureId);
        }

        return temperature;
    }

    /**
     * Load all temperature list from database
     *
     * @param context The context
     * @return The list of all database temperatures
     */
    public static List<Temperature> loadAll(Context context) {
        List<Temperature> temperatureList = new ArrayList<>();

        TemperatureDao temperatureDao = getTemperatureDao(context);

        if (temperatureDao != null) {
            temperatureList = temperatureDao.loadAll();
        }

        return temperatureList;
    }

    /**
     * Insert new or replace existing temperature
     *
     * @param context The context
     * @param temperature The temperature
     * @return The row id
     */
    public static long insertOrReplace(Context context, Temperature temperature) {
        // 0 is returned when the DAO is unavailable, and is not a real row id.
        long inserted = 0;

        TemperatureDao temperatureDao = getTemperatureDao(context);

        if (temperatureDao != null) {
            inserted = temperatureDao.insertOrReplace(temperature);
        }

        return inserted;
    }

    /**
     * Perform bulk operation
     *
     * @param list The temperature list
     */
    public static void insertOrReplaceInTx(Context context, List<Temperature> list) {
        TemperatureDao temperatureDao = getTemperatureDao(context);

        if (temperatureDao != null) {
            // The whole list is written in one transaction. Rows with an existing key are
            // replaced, not duplicated.
            temperatureDao.insertOrReplaceInTx(list);
        }
    }

    /**
     * Get last temperature for given hector
     *
     * @param context   The context
     * @param hectorId  The hector id
     * @return          The last temperature for given hector or null in case no temperature found
     */
    public static Double getLastTemp(Context context, long hectorId) {
        List<Temperature> temperatureList = getAllTemperaturesByHector(context, hectorId);
        Double result = null;

        if (temperatureList.size() > 0) {
            // With ascending timestamps the last element is the newest reading. Temperatures are
            // Double, unlike the Integer humidity and pressure values.
            result = ListUtil.getLast(temperatureList).getValue();
        }

        return result;
    }

    /**
     * Get first temperature for given hector
     *
     * @param context   The context
     * @param hectorId  The hector id
     * @return          The first temperature for given hector or null in case no temperature found
     */
    public static Double getFirstTemp(Context context, long hectorId) {
        List<Temperature> temperatureList = getAllTemperaturesByHector(context, hectorId);
        Double result = null;

        if (temperatureList.size() > 0) {
            // With ascending timestamps the first element is the oldest temperature reading.
            result = ListUtil.getFirst(temperatureList).getValue();
        }

        return result;
    }

    /**
     * Get all temperatures for given hector
     *
     * @param context The context
     * @param hectorId The hector id
     * @return The temperature list. Can return empty list
     */
    public static List<Temperature> getAllTemperaturesByHector(Context context, long hectorId) {
        // Stays an empty list, never null, when the DAO or query builder is unavailable, so
        // callers can rely on size().
        List<Temperature> temperatureList = new ArrayList<>();

        TemperatureDao temperatureDao = getTemperatureDao(context);

        if (temperatureDao != null) {
            QueryBuilder<Temperature> qb = temperatureDao.queryBuilder();
            // When the builder is null, the empty list above is returned instead of querying.
            if(qb != null) {
                qb.where(TemperatureDao.Properties.HectorId.eq(hectorId));//hector id
                qb.orderAsc(TemperatureDao.Properties.Timestamp);//order
                temperatureList = qb.list();
            }
        }

        return temperatureList;
    }

    /**
     * Get all temperatures for given hector from given date time
     *
     * @param context           The context
     * @param hectorId          The hector id
     * @param timeStampLong     The start date time
     * @return                  The temperature values list, from given date time
     */
    public static List<Temperature> getAllTemperaturesFromOneDate(Context context, long hectorId, Long timeStampLong) {
        List<Temperature> temperatureList = new ArrayList<>();
        TemperatureDao temperatureDao = getTemperatureDao(context);

        if (temperatureDao != null) {
            QueryBuilder<Temperature> qb = temperatureDao.queryBuilder();
            if(qb != null) {
                // Both conditions are combined with AND. ge is inclusive, so a reading stamped
                // exactly at timeStampLong is kept.
                qb.where(TemperatureDao.Properties.HectorId.eq(hectorId),
                        TemperatureDao.Properties.Timestamp.ge(timeStampLong));//hector id and start date
                qb.orderAsc(TemperatureDao.Properties.Timestamp);//order
                temperatureList = qb.list();
            }
        }
        return temperatureList;
    }

    /**
     * Remove given temperature from database
     *
     * @param context   The context
     * @param temperature   The temperature to remove.
     */
    public static void remove(Context context, Temperature temperature) {
        TemperatureDao temperatureDao = getTemperatureDao(context);
        // Silently does nothing when the DAO is unavailable.
        if (temperatureDao == null) return;
        temperatureDao.delete(temperature);
    }


    /**
     * Remove all values related to given hector_id
     *
     * @param context   The context
     * @param hectorId  The hector id
     */
    public static void removeByHectorId(Context context, long hectorId){
        TemperatureDao temperatureDao = getTemperatureDao(context);
        if (temperatureDao == null) return;

        QueryBuilder<Temperature> qb = temperatureDao.queryBuilder();
        qb.where(TemperatureDao.Properties.HectorId.eq(hectorId));

        // Loads the hector's rows first and then deletes them in one transaction. If none match,
        // nothing is deleted.
        List<Temperature> toRemove = qb.list();
        temperatureDao.deleteInTx(toRemove);
    }

    /**
     * Remove all temperatures
     *
     * @param context The context.
     */
    public static void removeAll(Context context){
        TemperatureDao temperatureDao = getTemperatureDao(context);

        if (temperatureDao != null) {
            // Clears temperature readings for every hector, not for a single one.
            temperatureDao.deleteAll();
        }
    }

    /**
     * Get temperature DAO instance. Be careful, this can return null :(
     *
     * @param context The context
     * @return The dao instance
     */
    private static TemperatureDao getTemperatureDao(Context context) {
        TemperatureDao temperatureDao = null;

        if ((context != null) && (context.getApplicationContext() != null)) {
            // The cast assumes the application context is a HectorApplication, or it throws
            // ClassCastException.
            HectorApplication application = (HectorApplication) context.getApplicationContext();
            DaoSession daoSession = application.getDaoSession();

            if (daoSession != null) {
                temperatureDao = daoSession.getTemperatureDao();
            }
        }
        return temperatureDao;
    }
}
