package com.milelia.hector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.calnolio.hectorlibrary.HectorService;
import com.milelia.hector.service.NewHectorService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Host stand-in, not app code: Robolectric runs this class in place of HectorApplication (it looks
 * for "Test" + the application's name in the same package). Android creates a bound service when
 * it is bound; Robolectric does not, so this does the host's part and hands Robolectric the
 * binders of the app's two services before the application binds them.
 */
public class TestHectorApplication extends HectorApplication {
    @Override
    public void onCreate() {
        ServiceController<HectorService> hectorService = bindAsAndroidWould(HectorService.class);
        ServiceController<NewHectorService> newHectorService = bindAsAndroidWould(NewHectorService.class);
        super.onCreate();
        // As on Android, the services are created after the application, HectorService first
        // since NewHectorService binds it in its own onCreate.
        hectorService.create();
        newHectorService.create();
    }

    private <T extends Service> ServiceController<T> bindAsAndroidWould(Class<T> serviceClass) {
        Intent intent = new Intent(this, serviceClass);
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(this, serviceClass), controller.get().onBind(intent));
        return controller;
    }
}
