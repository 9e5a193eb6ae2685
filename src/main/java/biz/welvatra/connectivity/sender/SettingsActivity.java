/*
 * Settings screen where the user edits the sender name, streaming quality, audio output, sleep
 * mode and language. Each row's click handler opens a dialog, stores the choice through
 * SettingsUtil, refreshes that row's text and, for settings the receiver side uses, sends a
 * command to SenderService. Any audio output other than disabled needs RECORD_AUDIO. That choice
 * goes through maybeRequestPermissions, and when the system dialog is shown,
 * onRequestPermissionsResult finishes the save, falling back to disabled if permission is denied.
 * Name and language changes recreate the activity so the theme and resources are loaded again.
 */
package biz.welvatra.connectivity.sender;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import biz.welvatra.connectivity.sender.dialog.ChangeNameDialog;
import biz.welvatra.connectivity.sender.dialog.ChangeNameDialogListener;
import biz.welvatra.connectivity.sender.dialog.CustomChoiceDialog;
import biz.welvatra.connectivity.sender.dialog.CustomChoiceDialogListener;
import biz.welvatra.connectivity.sender.util.Log;
import biz.welvatra.connectivity.sender.util.NetworkUtils;
import biz.welvatra.connectivity.sender.util.SettingsUtil;
import biz.welvatra.connectivity.sender.util.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    /**
     * The activity itself, kept in a field so anonymous listeners can reach it where "this" would
     * mean the listener.
     */
    final Context context = this;
    static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * the reply.
     */
    public static final int AUDIO_RECORD_PERMISSION_REQUEST_CODE = 1013;
    private static final String[] PERMISSIONS = { Manifest.permission.RECORD_AUDIO    };
    private TextView textViewPhoneName;
    private TextView textViewQuality;
    /**
     * Highest valid index of the four-entry quality list, whose indices run from 0 to 3.
     */
    private final int MAX_QUALITY_INDEX = 3;
    private TextView textViewAudioOutput;
    /**
     * Audio entry picked in the dialog but not yet saved. It is kept as a field rather than a
     * local because the permission callback, which runs later, must still read it.
     */
    private int mCurrentChoiceAudioOutput;
    private TextView textViewSleepMode;
    private TextView textViewLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int theme = ThemeUtils.getOverlayColor();
        getTheme().applyStyle(theme, true);
        // Runs before the title and layout are set, since both load string resources.
        SettingsUtil.updateLanguageResources(context);
        setTitle(R.string.menu_settings);
        setContentView(R.layout.activity_settings);
        int colorid = ThemeUtils.getColorId();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(colorid);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        textViewPhoneName = findViewById(R.id.text_view_phone_name);
        String strName = SettingsUtil.getSenderName(this);
        textViewPhoneName.setText(strName);

        textViewQuality = findViewById(R.id.text_view_quality);
        int nQuality = SettingsUtil.getQuality(this);
        String strQuality = SettingsUtil.getQualityString(this, nQuality);
        textViewQuality.setText(strQuality);

        // Without RECORD_AUDIO, for example after it was revoked in system settings, the stored
        // output is overwritten with disabled so the saved value matches what is shown. Otherwise
        // the stored value is shown as is.
        int nAudio = SettingsUtil.AUDIO_OUTPUT_DISABLE;
        if (arePermissionGranted(PERMISSIONS)) {
            nAudio = SettingsUtil.getAudioOutput(this);
        }
        else {
            SettingsUtil.putAudioOutput(this, nAudio);
        }
        textViewAudioOutput = findViewById(R.id.text_view_audio_output);
        String strAudio = SettingsUtil.getAudioOutputString(this, nAudio);
        textViewAudioOutput.setText(strAudio);

        textViewSleepMode = findViewById(R.id.text_view_sleep_mode);
        int nSleep = SettingsUtil.getSleepMode(this);
        String strSleepMode = SettingsUtil.getSleepModeString(this, nSleep);
        textViewSleepMode.setText(strSleepMode);

        textViewLanguage = findViewById(R.id.text_view_language);
        String strCurrentLanguage = SettingsUtil.getLanguage(context);
        // The stored value is a language code; getChoiceText turns it into the label shown in the
        // row.
        strCurrentLanguage = SettingsUtil.getChoiceText(this, strCurrentLanguage);
        textViewLanguage.setText(strCurrentLanguage);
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

    /**
     * On confirm, the new name is stored and the theme refresh flag is set. The name is sent to
     * the service before refreshSelfTheme recreates the activity, so the service is told while
     * this instance is still running.
     */
    public void onClickChangeName(View v) {

        String strName = SettingsUtil.getSenderName(this);
        ChangeNameDialog changeNameDlg = new ChangeNameDialog(this, strName);
        changeNameDlg.setDialogListener(new ChangeNameDialogListener() {
            @Override
            public void onPositiveClicked(String strName) {
                SettingsUtil.putSenderName(context, strName);
                SettingsUtil.setNeedRefreshTheme(true);
                sendMachineNameAction();
                refreshSelfTheme();
            }

            @Override
            public void onNegativeClicked() {
                Toast.makeText(SettingsActivity.this
                        , "Cancel selected!!", Toast.LENGTH_SHORT).show();
            }
        });
        Window window = changeNameDlg.getWindow();
        if (window != null) {
            // Opens the soft keyboard together with the dialog so the name can be typed at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        changeNameDlg.show();

    }

    /**
     * Builds a four-row single-choice list from the quality labels. selected_position is a
     * one-element array because anonymous listeners can only capture effectively final locals, yet
     * they must update the choice. Nothing is stored until OK is pressed.
     */
    public void onClickChangeQuality(View v) {
        final ArrayList<HashMap<String, Object>> m_data = new ArrayList<>();
        final int[] selected_position = new int[1];

        HashMap<String, Object> item = new HashMap<>();
        item.put("maintext", getResources().getString(R.string.label_quality_fhd_high));
        m_data.add(item);

        item = new HashMap<>();
        item.put("maintext", getResources().getString(R.string.label_quality_fhd_low));
        m_data.add(item);

        item = new HashMap<>();
        item.put("maintext", getResources().getString(R.string.label_quality_hd_high));
        m_data.add(item);

        item = new HashMap<>();
        item.put("maintext", getResources().getString(R.string.label_quality_hd_low));
        m_data.add(item);

        // Every row starts unchecked, and then only the stored quality's row is checked.
        for (HashMap<String, Object> item2 : m_data) {
            item2.put("checked", false);
        }

        int nQuality = SettingsUtil.getQuality(this);
        // A stored value above 3 falls back to the first entry. For example, a stored 5 checks and
        // selects index 0.
        nQuality = nQuality > MAX_QUALITY_INDEX ? 0 : nQuality;
        m_data.get(nQuality).put("checked", true);
        selected_position[0] = nQuality;

        // SimpleAdapter puts "maintext" into the text view and binds the Boolean "checked" to the
        // radio button, because the radio button is Checkable.
        final SimpleAdapter adapter = new SimpleAdapter(this, m_data,
                R.layout.dialog_custom_list_item,
                new String[] {"maintext", "checked"},
                new int[] {R.id.text_view_quality_name, R.id.radio_button_quality_choice});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (data == null) {
                    view.setVisibility(View.GONE);
                    return true;
                }
                view.setVisibility(View.VISIBLE);
                return false;
            }
        });

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_settings_quality, null);
        alertDialog.setView(dialogView);
        final ListView listView = dialogView.findViewById(R.id.list_view_quality);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                RadioButton quality_radio_button = v.findViewById(R.id.radio_button_quality_choice);
                boolean checked = quality_radio_button.isChecked();
                if (checked == false) {
                    for (HashMap<String, Object> item2 : m_data) {
                        item2.put("checked", false);
                    }
                    m_data.get(pos).put("checked", true);
                    adapter.notifyDataSetChanged();
                    selected_position[0] = pos;
                }
            }
        });

        alertDialog.show();
        // Fixes the dialog at 310 × 367 dp, converted to pixels. For example, at a display density
        // of 2.0 the width becomes 620 px.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, getResources().getDisplayMetrics());
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 367, getResources().getDisplayMetrics());
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setLayout((int) width, (int) height);
        }
        TextView cancel_text_view = dialogView.findViewById(R.id.text_view_settings_quality_cancel);
        cancel_text_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling drops the in-memory selection; the stored quality stays unchanged.
                alertDialog.cancel();
            }
        });
        TextView ok_btn_text_view = dialogView.findViewById(R.id.text_view_settings_quality_ok);
        ok_btn_text_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The stored value is read back after saving, so the row shows what SettingsUtil
                // actually holds.
                SettingsUtil.putQuality(context, selected_position[0]);

                int nQuality = SettingsUtil.getQuality(context);
                String strQuality = SettingsUtil.getQualityString(context, nQuality);
                textViewQuality.setText(strQuality);

                // The video connection is reset only while connected to a receiver, so that
                // receiver picks up the new quality. With no connection the value is only saved.
                if (NetworkUtils.isConnectedToReceiver()) {
                    resetVideoConnectAction();
                }
            }
        });
    }

    /**
     * Two-row choice list: index 0 is disable and index 1 is the microphone. The stored audio
     * output is used directly as a list index, so it has to be 0 or 1.
     */
    public void onClickChangeAudioOutput(View v) {

        final ArrayList<HashMap<String, Object>> m_data = new ArrayList<>();

        HashMap<String, Object> item = new HashMap<>();
        item.put("maintext", getResources().getString(R.string.label_audio_disable));
        m_data.add(item);

        item = new HashMap<>();
        item.put("maintext", getResources().getString(R.string.label_audio_mic));
        m_data.add(item);

        for (HashMap<String, Object> item2 : m_data) {
            item2.put("checked", false);
        }

        int audio_mode = SettingsUtil.getAudioOutput(this);
        m_data.get(audio_mode).put("checked", true);
        // Holds the stored value until the user taps another row, so pressing OK without a change
        // leaves nothing to save.
        mCurrentChoiceAudioOutput = audio_mode;

        final SimpleAdapter adapter = new SimpleAdapter(this, m_data,
                R.layout.dialog_custom_list_item,
                new String[] {"maintext", "checked"},
                new int[] {R.id.text_view_quality_name, R.id.radio_button_quality_choice});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (data == null) {
                    view.setVisibility(View.GONE);
                    return true;
                }
                view.setVisibility(View.VISIBLE);
                return false;
            }
        });

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_settings_audio_output, null);
        alertDialog.setView(dialogView);
        final ListView listView = dialogView.findViewById(R.id.list_view_audio_output);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                RadioButton quality_radio_button = v.findViewById(R.id.radio_button_quality_choice);
                boolean checked = quality_radio_button.isChecked();
                if (checked == false) {
                    for (HashMap<String, Object> item2 : m_data) {
                        item2.put("checked", false);
                    }
                    m_data.get(pos).put("checked", true);
                    adapter.notifyDataSetChanged();
                    mCurrentChoiceAudioOutput = pos;
                }
            }
        });

        alertDialog.show();
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, getResources().getDisplayMetrics());
        // Same width as the quality dialog, but 318 dp high for this two-row list.
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 318, getResources().getDisplayMetrics());
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setLayout((int) width, (int) height);
        }
        TextView cancel_text_view = dialogView.findViewById(R.id.text_view_settings_audio_output_cancel);
        cancel_text_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        TextView ok_btn_text_view = dialogView.findViewById(R.id.text_view_settings_audio_output_ok);
        ok_btn_text_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                int nOldAudioOutput = SettingsUtil.getAudioOutput(context);
                // If the choice is unchanged, OK only closes the dialog.
                if (nOldAudioOutput != mCurrentChoiceAudioOutput) {

                    // Switching to disabled needs no permission, so it is saved, shown and sent to
                    // the service at once. Any other choice waits for the RECORD_AUDIO check.
                    if (mCurrentChoiceAudioOutput == SettingsUtil.AUDIO_OUTPUT_DISABLE) {
                        SettingsUtil.putAudioOutput(context, mCurrentChoiceAudioOutput);
                        String strAudio = SettingsUtil.getAudioOutputString(context, mCurrentChoiceAudioOutput);
                        textViewAudioOutput.setText(strAudio);
                        setAudioOutputAction(mCurrentChoiceAudioOutput);
                    }
                    else {
                        maybeRequestPermissions();
                    }
                }
            }
        });
    }

    public void onClickChangeSleep(View v) {

        // Only the chosen sleep-mode index is stored, and only when it differs from the current
        // one. Cancelling leaves everything as it was.
        final CustomChoiceDialog sleep_dialog = new CustomChoiceDialog(this, R.layout.dialog_sleep);
        sleep_dialog.setDialogListener(new CustomChoiceDialogListener() {
            @Override
            public void onPositiveClicked(int nDialogItemIndex) {
                if (nDialogItemIndex != SettingsUtil.getSleepMode(context)) {
                    SettingsUtil.putSleepMode(context, nDialogItemIndex);
                    String strSleepMode = SettingsUtil.getSleepModeString(context, nDialogItemIndex);
                    textViewSleepMode.setText(strSleepMode);
                }
            }

            @Override
            public void onNegativeClicked() {

            }
        });
        sleep_dialog.show();
        // The current mode is preselected after show() has been called on the dialog.
        int old_value = SettingsUtil.getSleepMode(context);
        sleep_dialog.selectSleepModeItem(old_value);
    }

    public void onClickChangeLanguage(View v) {

        // An empty language code means "follow the system". On a change, the refresh flag is set,
        // the code is stored, and the row label is updated. Locale resources are then applied,
        // using the system language when the code is empty. Finally the service is told and
        // recreate() reloads this screen in the new language.
        final CustomChoiceDialog dialog = new CustomChoiceDialog(this, R.layout.dialog_language);
        dialog.setDialogListener(new CustomChoiceDialogListener() {
            @Override
            public void onPositiveClicked(int which) {
                String chosenLanguage = dialog.getChosenLanguage(which);
                String currentLanguage = SettingsUtil.getLanguage(context);
                if (!chosenLanguage.equals(currentLanguage)) {
                    SettingsUtil.setNeedRefreshLanguage(true);
                    SettingsUtil.putLanguage(context, chosenLanguage);
                    String choiceText = SettingsUtil.getChoiceText(context, chosenLanguage);
                    textViewLanguage.setText(choiceText);

                    String localeLanguage = chosenLanguage;
                    if (localeLanguage.isEmpty()) {
                        localeLanguage = SettingsUtil.getSystemLocaleLanguage();
                    }
                    SettingsUtil.updateLocaleResources(context, localeLanguage);
                    changeLanguageAction();
                    recreate();
                }
            }

            @Override
            public void onNegativeClicked() {
                // On cancel, the locale resources of the stored language are applied again, again
                // using the system language when the stored code is empty.
                String localeLanguage = SettingsUtil.getLanguage(context);
                if (localeLanguage.isEmpty()) {
                    localeLanguage = SettingsUtil.getSystemLocaleLanguage();
                }
                SettingsUtil.updateLocaleResources(context, localeLanguage);
            }
        });
        dialog.show();
        String currentLanguage = SettingsUtil.getLanguage(context);
        // Marks the stored language after the dialog is shown, so it opens on the current choice.
        dialog.setDefaultLanguageSelectItem(currentLanguage);
    }

    public void onClickShowAbout(View v) {
        Intent aboutIntent = new Intent(this, AboutActivity.class);
        startActivity(aboutIntent);
    }

    /**
     * The default theme id is reset before recreate(), so the new onCreate reads the updated
     * overlay and toolbar colour.
     */
    private void refreshSelfTheme() {
        ThemeUtils.setDefaultThemeId(context);
        recreate();
    }

    private void sendMachineNameAction() {
        SenderService.sendActionToService(this, SenderService.ACTION_SEND_COMMAND_MACHINE_NAME);
    }

    private void resetVideoConnectAction() {
        SenderService.sendActionToService(this, SenderService.ACTION_SEND_COMMAND_RESET_VIDEO_CONNECT);
    }

    private void changeLanguageAction() {
        SenderService.sendActionToService(this, SenderService.ACTION_SEND_COMMAND_CHANGE_LANGUAGE);
    }

    /**
     * The chosen audio output index is passed to the service along with the action.
     */
    private void setAudioOutputAction(int audio_output) {
        SenderService.sendActionToService(this, SenderService.ACTION_SEND_COMMAND_SET_AUDIO_OUTPUT, audio_output);
    }

    /**
     * When permission is missing on API 23 or later, the request is made and the save waits for
     * onRequestPermissionsResult. Below API 23 arePermissionGranted always returns true, so the
     * request branch only runs on 23 or later. When permission is already held, the pending choice
     * is saved and sent straight away.
     */
    private void maybeRequestPermissions() {
        if (arePermissionGranted(PERMISSIONS) == false)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(PERMISSIONS, AUDIO_RECORD_PERMISSION_REQUEST_CODE);
            }
        }
        else
        {
            SettingsUtil.putAudioOutput(context, mCurrentChoiceAudioOutput);
            String strAudio =SettingsUtil.getAudioOutputString(context, mCurrentChoiceAudioOutput);
            textViewAudioOutput.setText(strAudio);
            setAudioOutputAction(mCurrentChoiceAudioOutput);
        }
    }

    /**
     * Stops at the first permission that is not granted, logging it and returning false. It
     * returns true when all are granted or when the array is empty.
     */
    private boolean arePermissionGranted(String[] permissions) {
        // Permission is automatically granted on sdk < 23 upon installation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Permission is not granted: " + permission);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each result is processed inside the loop. With the single RECORD_AUDIO request, one
        // grant saves the pending choice, while one denial switches it to disabled before saving
        // and sending it. If the request was interrupted, the arrays are empty, so nothing is
        // saved and the row keeps its old text.
        if (requestCode == AUDIO_RECORD_PERMISSION_REQUEST_CODE) {
            List<String> grantedPermissions = new ArrayList<>();
            List<String> notGrantedPermissions = new ArrayList<>();
            // Keeps the last permission examined, which the rationale check below uses.
            String permission = "";
            for (int i = 0; i < permissions.length; i++) {
                permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permission);
                }
                else {
                    notGrantedPermissions.add(permission);
                }
                if (notGrantedPermissions.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    for (String notGrantedPermission : notGrantedPermissions) {
                        builder.append(" ");
                        builder.append(notGrantedPermission);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // After a denial, a false result means the system will not ask the user
                        // again, so a long toast explains the permission instead.
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            Toast.makeText(this
                                    , getString(R.string.permission_not_granted2)
                                    , Toast.LENGTH_LONG).show();
                       }
                    }
                    mCurrentChoiceAudioOutput = SettingsUtil.AUDIO_OUTPUT_DISABLE;
                }
                SettingsUtil.putAudioOutput(context, mCurrentChoiceAudioOutput);
                String strAudio =
                        SettingsUtil.getAudioOutputString(context, mCurrentChoiceAudioOutput);
                textViewAudioOutput.setText(strAudio);
                setAudioOutputAction(mCurrentChoiceAudioOutput);
            }
        }
    }
}
