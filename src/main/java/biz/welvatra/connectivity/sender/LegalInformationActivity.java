package biz.welvatra.connectivity.sender;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import biz.welvatra.connectivity.sender.util.SettingsUtil;
import biz.welvatra.connectivity.sender.util.ThemeUtils;

public class LegalInformationActivity extends AppCompatActivity {
    static final String TAG = "LegalInformationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Selects dark or light theme
        int theme = ThemeUtils.getOverlayColor();
        // Applied before setContentView so the inflated views take the chosen theme's attributes.
        getTheme().applyStyle(theme, true);

        setContentView(R.layout.activity_legal_information);

        // Gets the current theme color
        int themeColorID = ThemeUtils.getColorId();

        // Updates resources based on the selected language
        SettingsUtil.updateLanguageResources(this);

        // Sets the title on a toolbar
        setTitle(R.string.item_about_legal_information);

        // Finds and sets the toolbar to the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is tinted before it becomes the action bar. The title set above, after the
        // language update, appears on it.
        toolbar.setBackgroundResource(themeColorID);
        setSupportActionBar(toolbar);

        // Activates the Up button in the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Adds a listener for the button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up in the toolbar only closes this screen; no parent activity is started.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause.
        AppUtilities.activityResumed();

        AppUtilities.checkWifiOnOff(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtilities.activityPaused();
    }

    /**
     * Starts the License screen
     *
     * @param view view
     */
    public void onClickLicense(View view) {
        // Public with a single View parameter, the form that android:onClick in a layout calls.
        startActivity(new Intent(this, LicenseActivity.class));
    }

    /**
     * Starts the Privacy Policy screen
     *
     * @param view view
     */
    public void onClickPrivacyPolicy(View view) {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }
}
