/*
 * Builds one DAO per entity from the master's per-class configs and registers each one under its
 * entity class. The base session's generic insert, load and query calls then reach the right DAO.
 * The getters return these same instances for the whole life of the session. Because each config
 * is cloned, each session gets its own identity scope.
 */
package com.milelia.hector.database.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per entity, each with its own copy of the master's config and identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final HectorDao hectorDao;
    private final HumidityDao humidityDao;
    private final PressureDao pressureDao;
    private final TemperatureDao temperatureDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        hectorDao = new HectorDao(config(daoConfigMap, HectorDao.class, type), this);
        humidityDao = new HumidityDao(config(daoConfigMap, HumidityDao.class, type), this);
        pressureDao = new PressureDao(config(daoConfigMap, PressureDao.class, type), this);
        temperatureDao = new TemperatureDao(config(daoConfigMap, TemperatureDao.class, type), this);

        // These keys are entity classes, while the config map passed in is keyed by DAO class.
        registerDao(Hector.class, hectorDao);
        registerDao(Humidity.class, humidityDao);
        registerDao(Pressure.class, pressureDao);
        registerDao(Temperature.class, temperatureDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning leaves the master's map untouched, so this session's identity scope is its own.
        // If the DAO class was never registered with the master, get returns null and clone
        // throws.
        DaoConfig daoConfig = daoConfigMap.get(daoClass).clone();
        daoConfig.initIdentityScope(type);
        return daoConfig;
    }

    public HectorDao getHectorDao() {
        return hectorDao;
    }

    public HumidityDao getHumidityDao() {
        return humidityDao;
    }

    public PressureDao getPressureDao() {
        return pressureDao;
    }

    public TemperatureDao getTemperatureDao() {
        return temperatureDao;
    }
}
