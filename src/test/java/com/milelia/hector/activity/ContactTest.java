package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;

import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void drawerContactMailsSupportWithVersionsModelAndMaker() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Hector hector = new Hector();
        hector.setName("Hector");
        hector.setMac_address("C0:FF:EE:00:00:01");
        hector.setState(false);
        hector.setAltitude(0);
        hector.setCelsiusMode(true);
        new PrefManager(app).setLastHectorSelected(HectorManager.insertOrReplace(app, hector));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        home.findViewById(R.id.menuIcon).performClick();
        ListView drawer = home.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@company.example", mail.getData().getSchemeSpecificPart());
        assertEquals(home.getString(R.string.contact_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("2.4.2") && body.contains("API: " + Build.VERSION.SDK_INT)
                && body.contains(Build.MODEL) && body.contains(Build.MANUFACTURER));
        controller.pause().stop().destroy();
    }
}
