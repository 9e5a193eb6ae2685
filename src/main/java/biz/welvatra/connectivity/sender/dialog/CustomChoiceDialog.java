/*
 * One dialog class drives two choice screens, picked by the layout resource passed in. The
 * language layout offers English, a second language and the system default; the sleep layout
 * offers stay, disconnect, and disconnect after one minute. Row clicks store the pick in mChoice
 * and re-check the radio buttons to match. OK hands mChoice to the listener and Cancel calls
 * onNegativeClicked, and both dismiss. The pre-selection methods touch views that are assigned
 * only in onCreate, so the dialog must be shown before they are called.
 */
package biz.welvatra.connectivity.sender.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import biz.welvatra.connectivity.sender.R;
import biz.welvatra.connectivity.sender.util.SettingsUtil;

/**
 * 사용자 지정 선택 표시용 다이얼로그
 */

public class CustomChoiceDialog extends Dialog implements View.OnClickListener {

    private Context context;

    /**
     * Layout resource id. Only dialog_language and dialog_sleep wire up choice rows; any other
     * layout gets just Cancel and OK.
     */
    private int layout;

    private LinearLayout linearLayoutEnglish;
    private LinearLayout linearLayoutOtherLang;
    private LinearLayout linearLayoutSystem;
    private RadioButton radioButtonEnglish;
    private RadioButton radioButtonOtherLang;
    private RadioButton radioButtonSystem;

    private LinearLayout linearLayoutStay;
    private LinearLayout linearLayoutDisconnect;
    private LinearLayout linearLayoutAfter1min;

    private RadioButton radioButtonStay;
    private RadioButton radioButtonDisconnect;
    private RadioButton radioButtonAfter1min;

    private TextView textViewSystemLanguage;

    private TextView textViewCancel;
    private TextView textViewOk;

    /**
     * Picked row: 0, 1 or 2 for the language layout, or a SettingsUtil sleep-mode constant. It
     * stays -1 until a row is clicked, and OK reports that -1 if nothing was picked.
     */
    private int mChoice;

    private CustomChoiceDialogListener dialogListener;

    public CustomChoiceDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public CustomChoiceDialog(Context context, int layout) {
        super(context);
        this.context = context;
        this.layout = layout;
    }

    public void setDialogListener(CustomChoiceDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context.setTheme(R.style.ColoredHandleTheme);

        // A stored empty language means follow the device, so the system locale's language is used
        // instead. Resources are updated before setContentView, so the layout is inflated after
        // the locale change.
        String selectedLanguage = SettingsUtil.getLanguage(context);
        if (selectedLanguage.isEmpty()) {
            selectedLanguage = SettingsUtil.getSystemLocaleLanguage();
        }
        SettingsUtil.updateLocaleResources(context, selectedLanguage);

        setContentView(layout);
        mChoice = -1;

        textViewCancel = findViewById(R.id.text_view_cancel);
        textViewOk = findViewById(R.id.text_view_ok);

        textViewCancel.setOnClickListener(this);
        textViewOk.setOnClickListener(this);

        if (layout == R.layout.dialog_language) {
            textViewSystemLanguage = findViewById(R.id.text_view_system_language);

            linearLayoutEnglish = findViewById(R.id.linear_layout_english);
            linearLayoutOtherLang = findViewById(R.id.linear_layout_korean);
            linearLayoutSystem = findViewById(R.id.linear_layout_system);

            linearLayoutEnglish.setOnClickListener(this);
            linearLayoutOtherLang.setOnClickListener(this);
            linearLayoutSystem.setOnClickListener(this);

            radioButtonEnglish = findViewById(R.id.radio_button_english);
            radioButtonOtherLang = findViewById(R.id.radio_button_korean);
            radioButtonSystem = findViewById(R.id.radio_button_system);

            SettingsUtil.getSystemLocaleLanguage();
            // The label is read through resources built from the device configuration, so it stays
            // in the device language rather than the app's chosen locale.
            textViewSystemLanguage.setText(getSystemResources().getString(R.string.label_language_system));

        } else if (layout == R.layout.dialog_sleep) {

            linearLayoutStay = findViewById(R.id.linear_layout_stay);
            linearLayoutDisconnect = findViewById(R.id.linear_layout_disconnect);
            linearLayoutAfter1min = findViewById(R.id.linear_layout_after_1min);

            linearLayoutStay.setOnClickListener(this);
            linearLayoutDisconnect.setOnClickListener(this);
            linearLayoutAfter1min.setOnClickListener(this);

            radioButtonStay = findViewById(R.id.radio_button_stay);
            radioButtonDisconnect = findViewById(R.id.radio_button_disconnect);
            radioButtonAfter1min = findViewById(R.id.radio_button_after_1min);
        }
    }

    /**
     * Pre-checks the row for a stored language code. The radio buttons are null until onCreate has
     * run.
     */
    public void setDefaultLanguageSelectItem(String prefLangCode) {
        selectLanguageItem(prefLangCode);
    }

    /**
     * Keeps exactly one language radio checked. "en" selects English, "zh" and "ko" both select
     * the second-language row, and anything else, including "", selects system.
     */
    private void selectLanguageItem(String code) {
        switch (code) {
            case "en":
                radioButtonEnglish.setChecked(true);
                radioButtonSystem.setChecked(false);
                radioButtonOtherLang.setChecked(false);
                break;

            case "zh":
            case "ko":
                radioButtonOtherLang.setChecked(true);
                radioButtonSystem.setChecked(false);
                radioButtonEnglish.setChecked(false);
                break;

            default:
                radioButtonSystem.setChecked(true);
                radioButtonEnglish.setChecked(false);
                radioButtonOtherLang.setChecked(false);
        }
    }

    /**
     * Same one-checked rule for sleep mode: any value other than the two disconnect constants
     * checks stay.
     */
    public void selectSleepModeItem(int choice) {
        switch (choice) {
            case SettingsUtil.SLEEP_MODE_DISCONNECT:
                radioButtonStay.setChecked(false);
                radioButtonDisconnect.setChecked(true);
                radioButtonAfter1min.setChecked(false);
                break;

            case SettingsUtil.SLEEP_MODE_DISCONNECT_AFTER_1MIN:
                radioButtonStay.setChecked(false);
                radioButtonDisconnect.setChecked(false);
                radioButtonAfter1min.setChecked(true);
                break;

            default:
                radioButtonStay.setChecked(true);
                radioButtonDisconnect.setChecked(false);
                radioButtonAfter1min.setChecked(false);
                break;
        }
    }

    /**
     * Maps a row index to a code for the String overload: 0 gives "en" and 1 gives "ko". Any other
     * value, including 2 and the initial -1, gives "", which checks system.
     */
    private void selectLanguageItem(int choice) {
        switch (choice) {
            case 0:
                selectLanguageItem("en");
                break;

            case 1:
                selectLanguageItem("ko");
                break;

            default:
                selectLanguageItem("");
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.linear_layout_english:
                mChoice = 0;
                break;

            case R.id.linear_layout_korean:
                mChoice = 1;
                break;

            case R.id.linear_layout_system:
                mChoice = 2;
                break;

            case R.id.linear_layout_stay:
                mChoice = SettingsUtil.SLEEP_MODE_STAY;
                break;

            case R.id.linear_layout_disconnect:
                mChoice = SettingsUtil.SLEEP_MODE_DISCONNECT;
                break;

            case R.id.linear_layout_after_1min:
                mChoice = SettingsUtil.SLEEP_MODE_DISCONNECT_AFTER_1MIN;
                break;

            // Cancel returns at once, skipping the radio refresh below.
            case R.id.text_view_cancel:
                dialogListener.onNegativeClicked();
                dismiss();
                return;

            case R.id.text_view_ok:
                // OK passes the raw index, not a language code; getChosenLanguage maps it for the
                // language layout.
                dialogListener.onPositiveClicked(mChoice);
                dismiss();
                break;

            default:
        }

        // Re-checks radios from mChoice so a clicked row and its radio button stay in step. For
        // example, clicking the system row sets 2, which maps to "" and checks system.
        if (layout == R.layout.dialog_language) {
            selectLanguageItem(mChoice);

        } else if (layout == R.layout.dialog_sleep) {
            selectSleepModeItem(mChoice);
        }
    }

    /**
     * Separate resources with the device-wide configuration, so the locale set by
     * updateLocaleResources is not applied, and the app's own resources keep it.
     */
    private Resources getSystemResources() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        return context.createConfigurationContext(configuration).getResources();
    }

    /**
     * Converts a language-dialog choice to a code: 0 gives "en", 1 gives "ko", and any other value
     * gives "". An empty stored code is what onCreate replaces with the system locale language.
     */
    public String getChosenLanguage(int choice) {
        switch (choice) {
            case 0:
                return  "en";

            case 1:
                return  "ko";

            default:
                return "";
        }
    }
}
