package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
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
        HelpHectorListActivity help = Robolectric.buildActivity(HelpHectorListActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Version 2.4.2", ((TextView) help.findViewById(R.id.versionTextviewHelpList)).getText().toString());

        help.findViewById(R.id.buttonContactHelp).performClick();
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@maker.example", mail.getData().getSchemeSpecificPart());
        assertEquals(help.getString(R.string.contact_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("2.4.2") && body.contains("API: " + Build.VERSION.SDK_INT)
                && body.contains(Build.MODEL) && body.contains(Build.MANUFACTURER));

        help.findViewById(R.id.buttonNoticeHelp).performClick();
        Intent notice = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, notice.getAction());
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://www.maker.example/manuals/user-manual.pdf", notice.getDataString());

        WebView web = help.findViewById(R.id.webviewHelp);
        help.findViewById(R.id.buttonSiteHelp).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://maker.example", shadowOf(web).getLastLoadedUrl());
    }
}
