/*
 * Opens the list screen, follows its help icon to the help screen, then checks the version label
 * and the three buttons: contact (checked by ContactTest.assertSupportMail), notice (an
 * ACTION_VIEW of a document-viewer link to the user manual), and site (shown in the screen's own
 * WebView). The help activity is built from the intent the list started, so it gets whatever
 * extras the list put in.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.milelia.hector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void fromTheListHelpIconVersionContactNoticeAndSite() {
        HectorListActivity list = Robolectric.buildActivity(HectorListActivity.class).setup().get();
        list.findViewById(R.id.ivHelpHectorList).performClick();
        // Built from the list's started intent instead of a bare one, so the screen opens as it
        // would from the icon.
        HelpHectorListActivity help = Robolectric.buildActivity(HelpHectorListActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The expected version is fixed text and must be updated with each release.
        assertEquals("Version 2.4.2", ((TextView) help.findViewById(R.id.versionTextviewHelpList)).getText().toString());

        help.findViewById(R.id.buttonContactHelp).performClick();
        ContactTest.assertSupportMail(help, "support@maker.example");

        help.findViewById(R.id.buttonNoticeHelp).performClick();
        Intent notice = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, notice.getAction());
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://www.maker.example/manuals/user-manual.pdf", notice.getDataString());

        WebView web = help.findViewById(R.id.webviewHelp);
        help.findViewById(R.id.buttonSiteHelp).performClick();
        // The site is checked inside the screen's WebView: the view becomes visible and its last
        // loaded URL is the site.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://maker.example", shadowOf(web).getLastLoadedUrl());
    }
}
