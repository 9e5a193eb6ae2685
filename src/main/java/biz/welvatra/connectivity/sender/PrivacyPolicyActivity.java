/*
 * Shows the privacy policy as a bundled HTML page inside a WebView, styled with the app's theme
 * overlay and toolbar colour. onCreate applies the overlay before inflating the layout, makes the
 * toolbar's up arrow close the screen, and picks the page by the current language code. onResume
 * and onPause report visibility to AppUtilities, and every resume also re-checks Wi-Fi.
 */
package biz.welvatra.connectivity.sender;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import biz.welvatra.connectivity.sender.util.SettingsUtil;
import biz.welvatra.connectivity.sender.util.ThemeUtils;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int theme = ThemeUtils.getOverlayColor();
        // The overlay has to be applied before setContentView, because views read theme attributes
        // only when they are inflated.
        getTheme().applyStyle(theme, true);
        setContentView(R.layout.activity_privacy_policy);
        int colorid = ThemeUtils.getColorId();
        setTitle(this.getString(R.string.label_privacy_policy));
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(colorid);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String languageCode = SettingsUtil.getCurrentLanguage(this);
        WebView web_view_privacy_policy = findViewById(R.id.web_view_privacy_policy);
        // Only the exact code "ko" selects the Korean page; every other code, such as "en" or
        // "ja", loads the English one.
        String file_name = languageCode.equals("ko") ?
                "file:///android_asset/terms/privacy_policy_ko.htm" :
                "file:///android_asset/terms/privacy_policy_en.htm";
        web_view_privacy_policy.loadUrl(file_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so AppUtilities is told each time this screen
        // enters and leaves the foreground.
        AppUtilities.activityResumed();
        AppUtilities.checkWifiOnOff(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtilities.activityPaused();
    }
}
