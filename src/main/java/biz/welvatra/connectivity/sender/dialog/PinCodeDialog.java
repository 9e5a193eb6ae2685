/*
 * Collects a PIN one character at a time in a single EditText that always shows exactly pinLength
 * characters, with '-' marking empty slots. A TextWatcher intercepts each edit, updates pinCode
 * and cursorPosition, and writes the masked string back. Filling the last slot submits
 * automatically after 200 ms. setPinLength must be called before the dialog is shown, because
 * onCreate copies the current pinCode into the field. The dialog is not cancelable; Cancel, OK,
 * IME Done on a full PIN, or auto-submit end it.
 */
package biz.welvatra.connectivity.sender.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import biz.welvatra.connectivity.sender.R;

/**
 * PIN 코드 입력 다이얼로그
 */

public class PinCodeDialog extends Dialog implements View.OnClickListener {
    private static String TAG = "PIN";
    private static final int LAYOUT = R.layout.dialog_pin_code;
    private Context context;
    private EditText pinEditText;
    private TextView cancelButton;
    private TextView okButton;
    /**
     * Current entry, with '-' in unfilled slots; its length always equals pinLength.
     */
    private String pinCode = "----";
    private int pinLength = 4; // PIN 코드 길이 (4 또는 6)
    /**
     * Source of placeholder strings; setPinLength takes its first 4 or 6 characters.
     */
    private static String inputPattern = "--------------------------------";
    private static String allowedLegacyCode = "0123456789";
    private static String allowedPinCode = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789#+=*";
    /**
     * Number of filled slots, from 0 to pinLength. Slots fill and empty from the front, so this is
     * also the index of the next empty slot.
     */
    private int cursorPosition = 0;

    private boolean useLegacyPin = false; // PIN 코드 길이 0

    private PinCodeDialogListener dialogListener;

    public PinCodeDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public void setDialogListener(PinCodeDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    /**
     * PIN 코드 길이 설정<br>
     * <br>
     * 0 : 정규화된 PIN 코드 기능 비사용 (Legacy 비밀번호 사용), 길이는 4<br>
     * 4 : 정규화된 PIN 코드 기능 사용, 길이는 4<br>
     * 그외 : 길이는 6 사용
     */
    public void setPinLength(int len) {
        // Example: setPinLength(5) logs a warning and uses 6, giving pinCode "------".
        // setPinLength(0) allows digits only, with 4 slots.
        cursorPosition = 0;
        if (len == 0) {
            useLegacyPin = true;
            pinLength = 4;
        } else {
            useLegacyPin = false;
            if (len == 4 || len == 6) {
                pinLength = len;
            } else {
                Log.w(TAG, "illegal PIN length: " + len);
                pinLength = 6;
            }
        }
        pinCode = inputPattern.substring(0, pinLength);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context.setTheme(R.style.ColoredHandleTheme);
        setContentView(R.layout.dialog_pin_code);
        setCancelable(false);

        pinEditText = findViewById(R.id.pin_code_text);
        pinEditText.setText(pinCode);
        pinEditText.setSelection(pinCode.length());
        cancelButton = findViewById(R.id.pin_code_cancel);
        okButton = findViewById(R.id.pin_code_ok);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        pinEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String pin = s.toString();

                // The field is reset to pinLength characters after every edit, so shorter text
                // means a deletion. Example: "ab--" with cursor 2 becomes "a---" with cursor 1. At
                // cursor 0, it only rewrites slot 0 with '-'.
                if (pinLength >= pin.length()) { // backspace
                    if (cursorPosition > 0) {
                        --cursorPosition;
                    }
                    StringBuilder newPinCode = new StringBuilder(pinCode);
                    newPinCode.setCharAt(cursorPosition, '-');
                    pinCode = newPinCode.toString();
                } else { // text input
                    // The selection is kept at the end, so a typed character lands at index
                    // pinLength. For example, "ab--" plus 'c' gives "ab--c", and replaceFirst
                    // turns pinCode into "abc-". A character outside the allowed set is dropped
                    // when the text is reset below.
                    Character lastChar = pin.charAt(pinLength);

                    if ((useLegacyPin ? allowedLegacyCode : allowedPinCode).indexOf(lastChar) >= 0) {
                        // 허용된 글자로 입력됨: PIN 설명 eidttext 에 해당 글자 갱신
                        if (cursorPosition < pinLength) {
                            pinCode = pinCode.replaceFirst("-", lastChar.toString());
                            ++cursorPosition;
                        }
                    }
                }

                // Full PIN: input is locked, and after 200 ms through a Handler on this thread the
                // listener gets pinCode and the dialog closes.
                if (cursorPosition == pinLength) {
                    pinEditText.setFocusable(false);
                    new Handler().postDelayed(() -> {
                        dialogListener.onPositiveClicked(pinCode);
                        dismiss();
                    }, 200);
                }

                // The watcher is detached while the field is rewritten, so setText does not
                // re-enter onTextChanged. The caret returns to the end for the next keystroke.
                pinEditText.removeTextChangedListener(this);
                pinEditText.setText(pinCode);
                pinEditText.setSelection(pinLength);
                pinEditText.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        pinEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinEditText.setSelection(pinLength);
            }
        });

        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done submits only a complete PIN; otherwise returning false lets default
                    // handling run.
                    if (cursorPosition == pinLength) {
                        dialogListener.onPositiveClicked(pinCode);
                        dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pin_code_cancel:
                dialogListener.onNegativeClicked();
                dismiss();
                break;

            case R.id.pin_code_ok:
                // OK submits the field text as shown, '-' placeholders included, so a partial PIN
                // can be reported.
                String setPinCode = pinEditText.getText().toString();
                dialogListener.onPositiveClicked(setPinCode);
                dismiss();
                break;
        }
    }

    /**
     * Consumes every key event that reaches the dialog, so the back key cannot close it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 뒤로가기 버튼 막기
        return true;
    }
}
