package com.milelia.hector;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.milelia.hector.background.LifecycleHandler;
import com.milelia.hector.database.DatabaseUpgradeHelper;
import com.milelia.hector.database.model.DaoMaster;
import com.milelia.hector.database.model.DaoSession;
import com.milelia.hector.service.NewHectorService;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import org.greenrobot.greendao.database.Database;

public class HectorApplication extends Application {
    private static final String TAG = "HectorApplication";
    private static Context appContext;
    private DaoSession daoSession;
    private NewHectorService mService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been established, giving us the service object
            // we can use to interact with the service.  Because we have bound to a explicit service that we know
            // is running in our own process, we can cast its IBinder to a concrete class and directly access it.
            mService = ((NewHectorService.LocalBinder) service).getServerInstance();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is,
            // its process crashed. Because it is running in our same process, we should never see this happen.
            mService = null;
        }
    };

    public static Context getAppContext() {
        return HectorApplication.appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any other setup so that getAppContext returns this application from here on.
        // Before onCreate runs it returns null.
        HectorApplication.appContext = this;

        // Load database
        DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(this, "hector-db");
        // Opens or creates the "hector-db" database synchronously on the main thread during
        // startup.
        Database db = helper.getWritableDb();
        daoSession = new DaoMaster(db).newSession();

        // Register default lifecycle handler
        LifecycleHandler.init(this);

        // Set default font
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/AvenirLTStd-Light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Bind Hector service
        bindService(new Intent(this, NewHectorService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Get the Hector service object
     *
     * @return the Hector service object.
     */
    public NewHectorService getNewHectorService() {
        // Null until onServiceConnected runs, which happens asynchronously after bindService in
        // onCreate. It is null again after a disconnect, so callers must check.
        return mService;
    }

    /**
     * Get the database session for quick write and read operation
     *
     * @return the database session
     */
    public DaoSession getDaoSession() {
        // Only rebuilds the session if onCreate has not set it. The name must stay "hector-db" so
        // both paths open the same database file.
        if (daoSession == null) {
            DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(this, "hector-db");
            Database db = helper.getWritableDb();
            daoSession = new DaoMaster(db).newSession();
        }
        return daoSession;
    }
}
