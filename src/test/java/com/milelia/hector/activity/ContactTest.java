/*
 * Checks that the home drawer's contact entry starts a chooser around a mailto SENDTO intent with
 * the support subject and a body of device details. assertSupportMail has package access, so the
 * other tests in this package can check any activity's mail the same way.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.ListView;

import com.milelia.hector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void drawerContactMailsSupportWithVersionsModelAndMaker() {
        ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        ActivityController<HomeActivity> controller = ConnectedCube.open(null).home;
        HomeActivity home = controller.get();

        // Opens the drawer the way a user does before its item is tapped.
        home.findViewById(R.id.menuIcon).performClick();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Item 4 is the contact entry; its view, position and id are passed as a real tap would
        // pass them.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        assertSupportMail(home, "support@company.example");
        controller.pause().stop().destroy();
    }

    /**
     * The chooser the activity started last offers a mail to the address with the app's version
     * and the phone's API level, model and maker.
     */
    static void assertSupportMail(Activity activity, String address) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        // The scheme-specific part of a mailto URI is the address itself.
        assertEquals(address, mail.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.contact_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body goes in as the failure message, so a failing run shows what the mail said.
        assertTrue(body, body.contains("2.4.2") && body.contains("API: " + Build.VERSION.SDK_INT)
                && body.contains(Build.MODEL) && body.contains(Build.MANUFACTURER));
    }
}
