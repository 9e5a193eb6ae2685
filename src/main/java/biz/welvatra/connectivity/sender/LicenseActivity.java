/*
 * Shows license texts in three LicenseWebView panes, loaded from HTML files in the app's assets.
 * onCreate applies the selected theme overlay, sets up a themed toolbar whose navigation button
 * finishes the activity, then points each pane at its file and turns on wide viewport. onResume
 * and onPause report to AppUtilities.
 */
package biz.welvatra.connectivity.sender;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import biz.welvatra.connectivity.sender.util.ThemeUtils;

public class LicenseActivity extends AppCompatActivity {

    LicenseWebView mWebView1st;
    LicenseWebView mWebView2nd;
    LicenseWebView mWebView3rd;

    private static final String LICENSE_PATH = "file:///android_asset/license/";

    /**
     * The scheme prefix that WebView resolves to the APK's assets folder; each path below is
     * relative to it.
     */
    private static final String ANDROID_ASSETS_FILE_PATH = "file:///android_asset/";
    private static final String ANDROID_OPEN_SOURCE_PROJECT_LICENSE = ANDROID_ASSETS_FILE_PATH + "license/ANDROID-OPEN-SOURCE-PROJECT-LICENSE.txt";
    private static final String ANDROID_OPEN_SOURCE_PROJECT_LICENSE_HTML = ANDROID_ASSETS_FILE_PATH + "license/ANDROID-OPEN-SOURCE-PROJECT-LICENSE.html";
    private static final String APACHE_LICENSE = ANDROID_ASSETS_FILE_PATH + "license/APACHE-LICENSE-2.0.txt";
    private static final String APACHE_LICENSE_HTML = ANDROID_ASSETS_FILE_PATH + "license/APACHE-LICENSE-2.0.html";
    private static final String ANDROID_DISCOVERY_LICENSE = ANDROID_ASSETS_FILE_PATH + "license/Android-uPnP-Discovery-MIT-LICENSE.txt";
    private static final String ANDROID_DISCOVERY_LICENSE_HTML = ANDROID_ASSETS_FILE_PATH + "license/Android-uPnP-Discovery-MIT-LICENSE.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Selects dark or light theme
        int theme = ThemeUtils.getOverlayColor();
        // Applied before setContentView so the inflated views pick up the overlay's style
        // attributes.
        getTheme().applyStyle(theme, true);

        setContentView(R.layout.activity_license);

        // Gets the current theme color
        int themeColorID = ThemeUtils.getColorId();

        // Sets the title on a toolbar
        setTitle(getString(R.string.label_license));

        // Finds and sets the toolbar to the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The background comes from the theme color id, so the toolbar matches the chosen color.
        toolbar.setBackgroundResource(themeColorID);
        setSupportActionBar(toolbar);

        // Activates the Up button in the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enabling Up shows the toolbar's navigation icon, whose clicks go to the listener set
            // below.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Adds a listener for the button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen, returning to whichever activity started it.
                finish();
            }
        });

        // Each id must name a LicenseWebView in activity_license, otherwise the inferred cast
        // throws a ClassCastException.
        mWebView1st = findViewById(R.id.web_view_1st);
        mWebView2nd = findViewById(R.id.web_view_2nd);
        mWebView3rd = findViewById(R.id.web_view_3rd);

        // Loads the HTML variants; the pairing of pane to file sets the display order, first to
        // third.
        mWebView1st.loadUrl(ANDROID_OPEN_SOURCE_PROJECT_LICENSE_HTML);
        mWebView2nd.loadUrl(APACHE_LICENSE_HTML);
        mWebView3rd.loadUrl(ANDROID_DISCOVERY_LICENSE_HTML);

        // WebViewの設定
        mWebView1st.getSettings().setUseWideViewPort(true);
        // Lets each pane honor a viewport width declared in its HTML; it is set on all three panes
        // so they render alike.
        mWebView2nd.getSettings().setUseWideViewPort(true);
        mWebView3rd.getSettings().setUseWideViewPort(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtilities.activityResumed();

        AppUtilities.checkWifiOnOff(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtilities.activityPaused();
    }
}
