package biz.welvatra.connectivity.sender.dialog;

/**
 * 사용자 선택 다이얼로그 인터페이스
 */

public interface CustomChoiceDialogListener {
    /**
     * choice is 0 to 2 depending on layout, or -1 if no row was tapped.
     */
    void onPositiveClicked(int choice);
    void onNegativeClicked();
}
