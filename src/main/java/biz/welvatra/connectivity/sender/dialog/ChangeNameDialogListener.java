package biz.welvatra.connectivity.sender.dialog;

/**
 * 수신기 이름 변경 다이얼로그 인터페이스
 */

public interface ChangeNameDialogListener {
    /**
     * Called only with a name that differs from the one passed in.
     */
    void onPositiveClicked(String name);
    void onNegativeClicked();
}
