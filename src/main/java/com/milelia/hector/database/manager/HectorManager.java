package com.milelia.hector.database.manager;

import android.content.Context;

import com.milelia.hector.HectorApplication;
import com.milelia.hector.database.model.DaoSession;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.database.model.HectorDao;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Instant;

/**
 * Manager for Hector entity
 */
public class HectorManager {

    /**
     * Find Hector by id
     *
     * @param context The context
     * @param hectorId The hector id
     * @return The hector with given id or null if not found
     */
    public static Hector findById(Context context, long hectorId) {
        Hector hector = null;

        HectorDao hectorDao = getHectorDao(context);

        // Null comes back both when no row has this id and when the DAO is unavailable.
        if (hectorDao != null) {
            hector = hectorDao.load(hectorId);
        }

        return hector;
    }

    /**
     * Find hector by mac address
     *
     * @param context The context
     * @param macAddress The mac address
     * @return The hector with given mac address or null if not found
     */
    public static Hector findByMacAddress(Context context, String macAddress) {
        Hector result = null;

        HectorDao hectorDao = getHectorDao(context);

        if (hectorDao != null) {
            // unique() gives null when no row matches and throws when more than one row shares the
            // mac address.
            result = hectorDao.queryBuilder()
                    .where(HectorDao.Properties.Mac_address.eq(macAddress))
                    .unique();
        }

        return result;
    }

    /**
     * Load all hector list from database
     *
     * @param context The context
     * @return The list of all database hectors
     */
    public static List<Hector> loadAll(Context context) {
        List<Hector> hectorList = new ArrayList<>();

        HectorDao hectorDao = getHectorDao(context);

        if (hectorDao != null) {
            hectorList = hectorDao.loadAll();
        }

        return hectorList;
    }

    /**
     * Lists every hector whose id differs from the given one. The list is empty, not null, when
     * the DAO is unavailable.
     */
    public static List<Hector> loadAllExceptOne(Context context, long id) {
        List<Hector> hectorList = new ArrayList<>();

        HectorDao hectorDao = getHectorDao(context);

        if (hectorDao != null) {
            QueryBuilder<Hector> qb = hectorDao.queryBuilder();
            hectorList = qb
                    .where(HectorDao.Properties.Id.notEq(id))
                    .list();
        }

        return hectorList;
    }

    /**
     * Returns the hectors whose last sync is more than one whole hour ago, or falls in an earlier
     * hour than now. Example: synced 10:50, now 11:05 gives 0 elapsed hours, but the 11:00 hour
     * is after the 10:00 one, so it is included; so is 23:50 against 00:05 the next day.
     */
    public static List<Hector> checkHourListHector(Context context) {
        List<Hector> hectorList = HectorManager.loadAll(context);
        DateTime currentDateTime = new DateTime();
        List<Hector> filteredList = new ArrayList<>();
        // Both hours are read in the default time zone, so they compare on the same clock.
        DateTime currentHour = currentDateTime.hourOfDay().roundFloorCopy();

        for (Hector hector : hectorList) {
            Long lastHectorSync = hector.getLast_sync();
            // Joda reads a null last sync as the current time. Such a hector has 0 elapsed hours,
            // the same hour as now, and is not included.
            DateTime supportDate = new DateTime(lastHectorSync);
            DateTime hectorHour = supportDate.hourOfDay().roundFloorCopy();

            Instant lastSyncInstant = new Instant(lastHectorSync);
            Instant nowInstant = new Instant(millisNow());
            // hoursBetween counts whole hours only, truncating the rest. So "> 1" needs at least
            // two full hours: 1h59m counts as 1 and fails that test.
            Hours hours = Hours.hoursBetween(lastSyncInstant, nowInstant);

            //more than one hour has passed or the hour has advanced
            if (hours.getHours() > 1
                    || currentHour.isAfter(hectorHour)) {
                filteredList.add(hector);
            }
        }
        return filteredList;
    }

    /**
     * Insert new or replace existing hector
     *
     * @param context The context
     * @param hector The hector
     * @return The row id
     */
    public static long insertOrReplace(Context context, Hector hector) {
        // 0 is returned when the DAO is unavailable, and is not a real row id.
        long inserted = 0;

        HectorDao hectorDao = getHectorDao(context);

        if (hectorDao != null) {
            inserted = hectorDao.insertOrReplace(hector);
        }

        return inserted;
    }

    /**
     * Remove given hector from database
     *
     * @param context The context
     * @param hector The hector to remove.
     */
    public static void remove(Context context, Hector hector) {
        HectorDao hectorDao = getHectorDao(context);

        if (hectorDao != null) {
            hectorDao.delete(hector);
        }
    }


    /**
     * Remove all hectors
     *
     * @param context The context.
     */
    public static void removeAll(Context context){
        HectorDao hectorDao = getHectorDao(context);

        if (hectorDao != null) {
            hectorDao.deleteAll();
        }
    }

    /**
     * Get hector DAO instance. Be careful, this can return null :(
     *
     * @param context The context
     * @return The hector dao
     */
    private static HectorDao getHectorDao(Context context) {
        HectorDao hectorDao = null;

        // The cast assumes the application context is a HectorApplication. Any other application
        // class throws ClassCastException here.
        if ((context != null) && (context.getApplicationContext() != null)) {
            HectorApplication application = (HectorApplication) context.getApplicationContext();
            DaoSession daoSession = application.getDaoSession();

            if (daoSession != null) {
                hectorDao = daoSession.getHectorDao();
            }
        }

        return hectorDao;
    }

    private static long millisNow() {
        return DateTime.now().getMillis();
    }
}
