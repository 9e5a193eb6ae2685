package biz.welvatra.connectivity.sender.dialog;

/**
 * PIN 코드 다이얼로그 인터페이스
 */

public interface PinCodeDialogListener {
    /**
     * pinCode may contain '-' placeholders when it comes from the OK button.
     */
    void onPositiveClicked(String pinCode);
    void onNegativeClicked();
}
