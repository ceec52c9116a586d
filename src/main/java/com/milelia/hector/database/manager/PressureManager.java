package com.milelia.hector.database.manager;

import android.content.Context;

import com.milelia.hector.HectorApplication;
import com.milelia.hector.database.model.DaoSession;
import com.milelia.hector.database.model.Pressure;
import com.milelia.hector.database.model.PressureDao;
import com.milelia.hector.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Manager for pressure requests
 */
public class PressureManager {

    /**
     * Find pressure by id
     *
     * @param context The context
     * @param pressureId The pressure id
     * @return The pressure with given id or null if not found
     */
    public static Pressure findById(Context context, long pressureId) {
        Pressure pressure = null;

        PressureDao pressureDao = getPressureDao(context);

        if (pressureDao != null) {
            pressure = pressureDao.load(pressureId);
        }

        return pressure;
    }

    /**
     * Load all pressure list from database
     *
     * @param context The context
     * @return The list of all database pressure values
     */
    public static List<Pressure> loadAll(Context context) {
        List<Pressure> pressureList = new ArrayList<>();

        PressureDao pressureDao = getPressureDao(context);

        if (pressureDao != null) {
            pressureList = pressureDao.loadAll();
        }

        return pressureList;
    }

    /**
     * Insert new or replace existing pressure
     *
     * @param context The context
     * @param pressure The pressure
     * @return The row id
     */
    public static long insertOrReplace(Context context, Pressure pressure) {
        // 0 is returned when the DAO is unavailable, and is not a real row id.
        long inserted = 0;

        PressureDao pressureDao = getPressureDao(context);

        if (pressureDao != null) {
            inserted = pressureDao.insertOrReplace(pressure);
        }

        return inserted;
    }

    /**
     * Perform bulk operation
     *
     * @param list The pressure list
     */
    public static void insertOrReplaceInTx(Context context, List<Pressure> list) {
        PressureDao pressureDao = getPressureDao(context);

        if (pressureDao != null) {
            // The whole list is written in one transaction. Rows with an existing key are
            // replaced.
            pressureDao.insertOrReplaceInTx(list);
        }
    }

    /**
     * Get last pressure value for given hector
     *
     * @param context   The context
     * @param hectorId  The hector id
     * @return          The last pressure for given hector or null in case no pressure found
     */
    public static Integer getLastPressureValue(Context context, long hectorId) {
        List<Pressure> pressureList = getAllPressuresByHector(context, hectorId);
        Integer result = null;

        if (pressureList.size() > 0) {
            // With ascending timestamps the last element is the newest pressure reading.
            result = ListUtil.getLast(pressureList).getValue();
        }

        return result;
    }

    /**
     * Get first pressure value for given hector
     *
     * @param context   The context
     * @param hectorId  The hector id
     * @return          The first pressure for given hector or null in case no pressure found
     */
    public static Integer getFirstPressureValue(Context context, long hectorId) {
        List<Pressure> pressureList = getAllPressuresByHector(context, hectorId);
        Integer result = null;

        if (pressureList.size() > 0) {
            // With ascending timestamps the first element is the oldest pressure reading.
            result = ListUtil.getFirst(pressureList).getValue();
        }

        return result;
    }


    /**
     * Returns the newest pressure entity rather than its value. Unlike getLastPressureValue, this
     * does not check the size first; the list, possibly empty, goes straight to ListUtil.getLast.
     */
    public static Pressure getLastPressure(Context context, long hectorId) {
        List<Pressure> pressureList = getAllPressuresByHector(context, hectorId);

        return ListUtil.getLast(pressureList);
    }

    /**
     * All pressures of the hector, oldest first. The list is empty, not null, when the DAO is
     * unavailable.
     */
    public static List<Pressure> getAllPressuresByHector (Context context, long hectorId) {
        List<Pressure> pressureList = new ArrayList<>();

        PressureDao pressureDao = getPressureDao(context);

        if (pressureDao != null) {
            QueryBuilder<Pressure> qb = pressureDao.queryBuilder();
            pressureList = qb
                    .where(PressureDao.Properties.HectorId.eq(hectorId))
                    .orderAsc(PressureDao.Properties.Timestamp)
                    .list();
        }

        return pressureList;
    }

    /**
     * Pressures of the hector stamped at or after dateTime, oldest first. The bound is inclusive.
     */
    public static List<Pressure> getPressuresByHectorWithOneDate(Context context, long hectorId, Long dateTime) {
        List<Pressure> pressureList = new ArrayList<>();
        PressureDao pressureDao = getPressureDao(context);

        if (pressureDao != null) {
            QueryBuilder<Pressure> qb = pressureDao.queryBuilder();
            pressureList = qb
                    .where(
                            PressureDao.Properties.HectorId.eq(hectorId),
                            PressureDao.Properties.Timestamp.ge(dateTime)
                    )
                    .orderAsc(PressureDao.Properties.Timestamp)
                    .list();
        }

        return pressureList;
    }

    /**
     * Remove given pressure from database
     *
     * @param context The context
     * @param pressure The pressure to remove.
     */
    public static void remove(Context context, Pressure pressure) {
        PressureDao pressureDao = getPressureDao(context);

        // Silently does nothing when the DAO is unavailable.
        if (pressureDao == null) return;

        pressureDao.delete(pressure);
    }


    /**
     * Remove all values related to given hector_id
     *
     * @param context   The context
     * @param hectorId  The hector id
     */
    public static void removeByHectorId(Context context, long hectorId){
        PressureDao pressureDao = getPressureDao(context);

        if (pressureDao == null) return;

        QueryBuilder<Pressure> qb = pressureDao.queryBuilder();
        qb.where(PressureDao.Properties.HectorId.eq(hectorId));

        // Deletes in one transaction only the rows loaded by the query above. An empty list
        // deletes nothing.
        List<Pressure> toRemove = qb.list();
        pressureDao.deleteInTx(toRemove);
    }

    /**
     * Remove all pressures
     *
     * @param context The context.
     */
    public static void removeAll(Context context) {
        // Clears pressure readings for every hector. The DAO is resolved once for the check and
        // again for the delete.
        if (getPressureDao(context) != null) {
            getPressureDao(context).deleteAll();
        }
    }

    /**
     * Get pressure DAO instance. Be careful, this can return null :(
     *
     * @param context The context
     * @return The dao instance
     */
    private static PressureDao getPressureDao(Context context) {
        PressureDao pressureDao = null;

        if ((context != null) && (context.getApplicationContext() != null)) {
            // The cast assumes the application context is a HectorApplication, or it throws
            // ClassCastException.
            HectorApplication application = (HectorApplication) context.getApplicationContext();
            DaoSession daoSession = application.getDaoSession();

            if (daoSession != null) {
                pressureDao = daoSession.getPressureDao();
            }
        }

        return pressureDao;
    }
}
