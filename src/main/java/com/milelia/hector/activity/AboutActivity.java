/*
 * Shows the app's about screen: a version label, a button that opens the user manual through a
 * view intent, a button that reveals an embedded web view on the product site, and a button that
 * opens a permissions explanation dialog. The web view also works as an overlay. The website
 * button makes it visible, and back first hides and blanks it before leaving the screen. Inflation
 * goes through the ViewPump wrapper set in attachBaseContext, so the app's default font applies
 * here.
 */
package com.milelia.hector.activity;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.milelia.hector.R;
import com.milelia.hector.util.IntentUtil;
import com.milelia.hector.util.Tools;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

/**
 * Information about the app
 */
public class AboutActivity extends AppCompatActivity {

    private Button buttonNotice, buttonWebSite,buttonPermissionAbout;
    private ImageView closeIVAbout;
    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        buttonNotice = findViewById(R.id.buttonNotice);
        buttonWebSite = findViewById(R.id.buttonWebSite);
        closeIVAbout = findViewById(R.id.closeIVAbout);
        webView = findViewById(R.id.webviewAbout);
        TextView dialogAboutVersionTXT = findViewById(R.id.versionTextviewAbout);
        buttonPermissionAbout = findViewById(R.id.buttonPermissionAbout);

        // DOM storage and JavaScript are enabled so the site can run its scripts. Pinch zoom
        // works, but the on-screen zoom buttons stay hidden.
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Returning false lets the web view load every link the user follows itself, instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });

        initClickListener();
        // info_version is a format pattern, and the fixed version text fills its placeholder.
        dialogAboutVersionTXT.setText(String.format(getResources().getString(R.string.info_version), "2.4.2"));
    }

    private void initClickListener() {
        closeIVAbout.setOnClickListener(v -> onBackPressed());

        buttonNotice.setOnClickListener(view -> {
            String url;
            // Compares the device language code with the French locale's string form. French picks
            // the notice; any other language gets the English manual.
            if (Locale.FRENCH.toString().equals(Locale.getDefault().getLanguage())) {
                url = "https://www.product.example/uploads/Notice.pdf";
            } else {
                url = "https://www.product.example/uploads/User-manual.pdf";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The PDF address is appended to an embedding viewer address and opened as text/html.
            // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the user leaves
            // it.
            intent.setDataAndType(Uri.parse("https://docs.google.com/gview?embedded=true&url=" + url), "text/html");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        });

        buttonWebSite.setOnClickListener(view -> {
            // The site loads only while the view is hidden. After back blanks it, the next tap
            // reloads the site, while a tap on an already visible view keeps the current page.
            if (webView.getVisibility() == View.GONE) {
                webView.loadUrl("https://product.example");
            }
            webView.setVisibility(View.VISIBLE);
        });

        buttonPermissionAbout.setOnClickListener(v -> {
            String bothPermission = this.getResources().getString(R.string.location_text_dialog)
                    + "\n\n"
                    + this.getResources().getString(R.string.stockage_text_dialog);
            String stockagePermission = this.getResources().getString(R.string.stockage_text_dialog);

            // On API 23 and later the dialog text covers location and storage joined by a blank
            // line; below that level it shows only the storage text.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Tools.dialogPermissions(this, bothPermission);
            } else {
                Tools.dialogPermissions(this, stockagePermission);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back works in two stages. An open web view is hidden and loaded with about:blank so the
        // page stops and the next website tap reloads it; otherwise the screen closes with the
        // back transition.
        if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
            webView.loadUrl("about:blank");
        } else {
            super.onBackPressed();
            IntentUtil.backAnimation(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy() so the WebView is torn down along with the
        // activity.
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
