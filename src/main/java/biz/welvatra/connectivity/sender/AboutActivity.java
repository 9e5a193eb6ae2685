/*
 * Shows the app's about screen. It applies the theme overlay before inflating the layout, colours
 * the toolbar, and fills the version text from the installed package info. Resume and pause update
 * the shared visibility flag in AppUtilities, and resume also runs the Wi-Fi check, which shows
 * dialogs only while that flag is set. Two click handlers, bound by name from the layout, open the
 * help and legal screens.
 */
package biz.welvatra.connectivity.sender;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import biz.welvatra.connectivity.sender.util.Log;
import biz.welvatra.connectivity.sender.util.SettingsUtil;
import biz.welvatra.connectivity.sender.util.ThemeUtils;

public class AboutActivity extends AppCompatActivity {
    final static String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be applied before setContentView so that the inflated views pick it up.
        int theme = ThemeUtils.getOverlayColor();
        getTheme().applyStyle(theme, true);
        setContentView(R.layout.activity_about);

        int colorId = ThemeUtils.getColorId();

        SettingsUtil.updateLanguageResources(this);

        setTitle(R.string.label_settings_about_this_app);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(colorId);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        // The navigation icon finishes this activity rather than navigating to a parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView textViewVersion = findViewById(R.id.text_view_about_version);
        // If the package lookup fails, the version text keeps its value from the layout.
        if (pInfo != null) {
            textViewVersion.setText(pInfo.versionName);
            Log.d(TAG, "pinfoCode" + pInfo.versionCode);
            Log.d(TAG, "pinfoName" + pInfo.versionName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activityResumed must come before checkWifiOnOff, which returns early while the flag is
        // false.
        AppUtilities.activityResumed();
        AppUtilities.checkWifiOnOff(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtilities.activityPaused();
    }

    public void onClickGettingStarted(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    public void onClickLegalInfo(View view) {
        Intent intent = new Intent(this, LegalInformationActivity.class);
        startActivity(intent);
    }
}
