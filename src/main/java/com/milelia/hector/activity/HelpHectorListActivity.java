/*
 * Help screen with three buttons: one writes a support email filled with device details, one opens
 * the user manual PDF through an online document viewer, and one shows the maker's website in the
 * embedded WebView. The manual is chosen by the device language, French or otherwise. Back first
 * hides the WebView before leaving the screen.
 */
package com.milelia.hector.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.milelia.hector.R;
import com.milelia.hector.util.IntentUtil;

import java.util.Locale;

public class HelpHectorListActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView webviewHelp;
    private boolean isFrench;
    private String urlPdf;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_hector_list);

        Button buttonContactHelp = findViewById(R.id.buttonContactHelp);
        Button buttonSiteHelp = findViewById(R.id.buttonSiteHelp);
        Button buttonNoticeHelp = findViewById(R.id.buttonNoticeHelp);
        webviewHelp = findViewById(R.id.webviewHelp);
        TextView versionTextView = findViewById(R.id.versionTextviewHelpList);

        WebSettings webSettings = webviewHelp.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webviewHelp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Returning false keeps every link tapped in the WebView inside it instead of handing it
        // to another app.
        webviewHelp.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });

        // The assignment inside the condition stores whether the default language is French before
        // choosing the manual URL.
        if (isFrench = Locale.FRENCH.toString()
                .equals(Locale.getDefault().getLanguage()))
            urlPdf = "https://www.maker.example/manuals/notice.pdf";
        else
            urlPdf = "https://www.maker.example/manuals/user-manual.pdf";

        // The version is inserted into the resource's format string for display.
        String versionString = String.format(getResources().getString(R.string.info_version),
                "2.4.2");
        versionTextView.setText(versionString);

        buttonContactHelp.setOnClickListener(this);
        buttonSiteHelp.setOnClickListener(this);
        buttonNoticeHelp.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        String body;

        switch (view.getId()) {
            case R.id.buttonContactHelp:
                // The arguments fill the format string in order: app version, SDK level, model,
                // manufacturer; the resource's placeholders must match this order and type.
                body = String.format(getResources().getString(R.string.contact_version_name_info),
                        "2.4.2", Build.VERSION.SDK_INT, Build.MODEL, Build.MANUFACTURER);

                // ACTION_SENDTO with a mailto URI limits the choice to mail apps, and the chooser
                // lets the user pick one.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@maker.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_mail_subject));
                intent.putExtra(Intent.EXTRA_TEXT, body);

                startActivity(Intent.createChooser(intent, getResources().getString(R.string.contact_support_mail)));
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                break;
            case R.id.buttonNoticeHelp:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(
                        "https://docs.google.com/gview?embedded=true&url=" + urlPdf), "text/html");
                // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the user
                // leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                break;
            case R.id.buttonSiteHelp:
                // The site loads only when the WebView is hidden, so tapping again while it is
                // visible keeps the current page.
                if (webviewHelp.getVisibility() == View.GONE)
                    webviewHelp.loadUrl("https://maker.example");
                webviewHelp.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back hides the WebView and loads a blank page, so the next site tap loads the site from
        // its start.
        if (webviewHelp.getVisibility() == View.VISIBLE) {
            webviewHelp.setVisibility(View.GONE);
            webviewHelp.loadUrl("about:blank");
        } else {
            super.onBackPressed();
            IntentUtil.backAnimation(this);
        }
    }
}
