/*
 * Drives the About screen's buttons and checks the outcome of each. The notice button hands an
 * HTML document to an external viewer. The web site button loads the product site into an
 * in-screen WebView, and back hides that view without finishing the activity. The permissions
 * button shows a dialog that joins the location text and the storage text.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.milelia.hector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void versionNoticeWebSiteAndPermissions() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version label is built from the app's version, so this text must change whenever the
        // version changes.
        assertEquals("Version 2.4.2", ((TextView) about.findViewById(R.id.versionTextviewAbout)).getText().toString());

        about.findViewById(R.id.buttonNotice).performClick();
        Intent notice = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, notice.getAction());
        assertEquals("text/html", notice.getType());
        // Only the start of the viewer URL is checked, so the document's name after the site root
        // can vary.
        assertTrue(notice.getDataString().startsWith("https://docs.google.com/gview?embedded=true&url=https://www.product.example/"));

        WebView web = about.findViewById(R.id.webviewAbout);
        about.findViewById(R.id.buttonWebSite).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://product.example", shadowOf(web).getLastLoadedUrl());
        // With the WebView shown, back only hides the web view, which is why the activity is still
        // not finishing afterwards.
        about.onBackPressed();
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(about.isFinishing());

        about.findViewById(R.id.buttonPermissionAbout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions", shadowOf(dialog).getTitle());
        // The two permission texts are joined by a blank line, that is, two newlines.
        assertEquals(about.getString(R.string.location_text_dialog) + "\n\n" + about.getString(R.string.stockage_text_dialog),
                shadowOf(dialog).getMessage());
    }
}
