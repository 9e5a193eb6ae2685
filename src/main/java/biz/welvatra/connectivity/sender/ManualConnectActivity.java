package biz.welvatra.connectivity.sender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import biz.welvatra.connectivity.sender.dialog.NoticeDialogFragment;
import biz.welvatra.connectivity.sender.util.Log;
import biz.welvatra.connectivity.sender.util.NetworkUtils;
import biz.welvatra.connectivity.sender.util.SettingsUtil;
import biz.welvatra.connectivity.sender.util.ThemeUtils;

public class ManualConnectActivity extends AppCompatActivity {
    static final String TAG = "ManualConnectActivity";
    /**
     * Request code matched in onActivityResult to pick out the screen capture consent result.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    private EditText editText;
    private String mIpAddress;
    private String mReceiverName;
    private MediaProjectionManager mMediaProjectionManager;
    private int mResultCode;
    private Intent mResultData;
    private TextView textViewLargeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Selects dark or light theme
        int theme = ThemeUtils.getOverlayColor();
        // Applied before setContentView so the layout inflates with this theme.
        getTheme().applyStyle(theme, true);

        // Updates resources based on the selected language
        SettingsUtil.updateLanguageResources(this);

        // Language resources are updated first so the layout inflates with the chosen language's
        // strings.
        setContentView(R.layout.activity_manual_connect);

        // Gets the current theme color
        int themeColorID = ThemeUtils.getColorId();

        // Finds and sets the toolbar to the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(themeColorID);
        setSupportActionBar(toolbar);

        // Activates the Up button in the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        editText = findViewById(R.id.edit_text_input_ip);
        editText.requestFocus();

        // Restores previously entered IP address
        String lastUsedIp = SettingsUtil.getLastUsedManualIp(this);

        // A null or empty saved address leaves the field as the layout defines it.
        if (lastUsedIp != null && !lastUsedIp.isEmpty()) {
            editText.setText(lastUsedIp);
        }

        textViewLargeText = findViewById(R.id.text_view_large_text);

        // The soft keyboard is forced visible only if the field actually took focus.
        if (editText.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MediaProjectionManager exists only from API 21. Below that this field stays null,
            // and startScreenCapture dereferences it.
            mMediaProjectionManager = (MediaProjectionManager)
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manual_connect, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_manual_connect:
                startConnect();
                break;
            case android.R.id.home:
                // Closes this Activity
                finish();
        }

        // super is called for every item, including after finish() for Up.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts connecting when the "Enter" key on the keyboard is released.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                // Enter on the keyboard connects the same way as the toolbar action.
                startConnect();
                break;
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void startScreenCapture() {
        Intent intent = mMediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, REQUEST_MEDIA_PROJECTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // On cancel nothing is stored and no connection starts.
            if (resultCode != Activity.RESULT_OK) {
                Log.i(TAG, "User cancelled");
                return;
            }

            Log.i(TAG, "Starting screen capture");

            // setUpMediaProjection reads these two fields, so they must be set before it is
            // called.
            mResultCode = resultCode;
            mResultData = data;

            setUpMediaProjection();

            Intent connecting = new Intent(this, ConnectingActivity.class);
            connecting.putExtra("receiverAddress", mIpAddress);
            // The receiver port is fixed at 9500 for manual connections.
            connecting.putExtra("receiverPort", 9500);
            connecting.putExtra("receiverName", mReceiverName);
            connecting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(connecting);
        }
    }

    private void setUpMediaProjection() {
        // The projection is kept in a static field of MainActivity, so it outlives this activity.
        MainActivity.mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
    }

    /**
     * Validates the entered address, saves it and requests screen capture.
     */
    private void startConnect() {
        // Retrieves IP Address/fqdn
        mIpAddress = editText.getText().toString();

        // Checks if IP address is valid
        if (!NetworkUtils.validate(mIpAddress)) {
            Toast.makeText(ManualConnectActivity.this, getString(R.string.message_address_is_invalid),
                    Toast.LENGTH_SHORT).show();
            // Invalid input stops here and leaves the saved address unchanged.
            return;
        }

        // The address is used as the receiver name
        mReceiverName = mIpAddress;

        // Preserves IP address/fqdn the user inputs this time
        SettingsUtil.putLastUsedManualIp(this, mIpAddress);

        // The address was saved before the capture prompt, so it is restored next time even if the
        // user cancels.
        startScreenCapture();
    }

    @Override
    protected void onResume() {
        // When the language was changed, changes the display language.
        if (SettingsUtil.isNeedRefreshLanguage()) {
            String culture = SettingsUtil.getLanguage(this);
            // An empty saved language means following the system locale.
            SettingsUtil.updateLocaleResources(this, culture.isEmpty() ? SettingsUtil.getSystemLocaleLanguage() : culture);

            String lastUsedIp = SettingsUtil.getLastUsedManualIp(this);

            // Sets a hint of IP address/fqdn
            if (lastUsedIp != null && !lastUsedIp.isEmpty()) {
                editText.setText(lastUsedIp);
            } else {
                editText.setHint(R.string.message_hint_input_ip);
            }

            textViewLargeText.setText(R.string.large_text_manual_connect_body);

            // Rebuilds the menu so its titles use the new language.
            invalidateOptionsMenu();
        }

        // When the theme color was changed, changes the display theme.
        if (SettingsUtil.isNeedRefreshTheme()) {
            ThemeUtils.setStatusbarColorNormal(this);
            int themeColorID = ThemeUtils.getColorId();

            // Changes the title color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Activity.getDrawable(int) needs API 21, hence the version check.
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(getDrawable(themeColorID));
                }
            }
        }

        if (NetworkUtils.isUnexpectedDisconnect()) {
            // Shows a message that says an unexpected disconnection has occurred.
            NetworkUtils.setIsUnexpectedDisconnect(false);
            // The flag is cleared first so the dialog shows once per disconnect.
            showUnexpectedDisconnectNoticeDialog();
        }

        // super.onResume runs only after the language, theme and disconnect checks above.
        super.onResume();
        AppUtilities.activityResumed();

        AppUtilities.checkWifiOnOff(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtilities.activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Below Android N, finishes this Activity once connected to a receiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && NetworkUtils.isConnectedToReceiver()) {
            finish();
        }
    }

    /**
     * Shows a dialog that says an unexpected disconnection has occurred.
     */
    public void showUnexpectedDisconnectNoticeDialog() {
        // Creates an instance of NoticeDialogFragment.
        DialogFragment dialog = new NoticeDialogFragment();

        // Not cancelable, so Back and outside touches do not dismiss the notice.
        dialog.setCancelable(false);

        dialog.show(getSupportFragmentManager(), null);
    }
}
