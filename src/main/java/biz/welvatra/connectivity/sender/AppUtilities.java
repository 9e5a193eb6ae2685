/*
 * Holds process-wide static state for Wi-Fi checks: whether an activity is in the foreground,
 * whether this is the first check, and the last Wi-Fi dialog shown. Activities call
 * activityResumed and activityPaused around their lifecycle. While one is visible, checkWifiOnOff
 * dismisses any earlier dialog and shows a non-cancelable dialog when Wi-Fi is off or not fully
 * associated. isNetworkOk reports whether Wi-Fi is on and joined to a configured network.
 */
package biz.welvatra.connectivity.sender;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import biz.welvatra.connectivity.sender.dialog.WifiDialogFragment;

public class AppUtilities extends AppCompatActivity {
    // LogCat tag
    final static String TAG = "AppUtilities";
    /**
     * activityResumed sets it and activityPaused clears it; checkWifiOnOff does nothing while it
     * is false.
     */
    public static boolean mActivityVisible = false;
    /**
     * Selects the first-time dialog kind on the first check that finds Wi-Fi off. It is cleared
     * after any check that reaches the Wi-Fi state.
     */
    public static boolean mIsFirstTime = true;
    private static WifiDialogFragment mLastWifiDialogFragment;

    public static boolean isActivityVisible() {
        return mActivityVisible;
    }

    public static void activityResumed() {
        mActivityVisible = true;
    }

    public static void activityPaused() {
        mActivityVisible = false;
    }

    /**
     * Dismisses the last dialog if it is showing. A null fragment, or a fragment without a dialog,
     * raises NullPointerException, which is caught and logged.
     */
    private static void hideBeforeWifiCheckDialog() {
        try {
            if (mLastWifiDialogFragment.getDialog().isShowing()) {
                mLastWifiDialogFragment.getDialog().dismiss();
            }
        } catch (NullPointerException e) {
            Log.i(TAG, "mLastWifiDialog.getDialog() is Null");
        }
    }

    public static boolean isNetworkOk(Context context) {
        WifiManager wifi;
        WifiInfo wifiInfo;

        hideBeforeWifiCheckDialog();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (!wifi.isWifiEnabled()) {
            return false;
        } else {
            wifiInfo = wifi.getConnectionInfo();
            // Network id -1 means the device is not associated with any configured network.
            if (wifiInfo.getNetworkId() == -1) {
                return false;
            }
        }

        return true;
    }

    public static void checkWifiOnOff(Context context) {
        WifiManager wifi;
        WifiInfo wifiInfo;

        if (!isActivityVisible()) {
            return;
        }
        hideBeforeWifiCheckDialog();

        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (!wifi.isWifiEnabled()) {
            if (mIsFirstTime) {
                showFirstWifiOnDialog(context);
            } else {
                showWifiOnDialog(context);
            }
            mIsFirstTime = false;
        } else {
            wifiInfo = wifi.getConnectionInfo();
            SupplicantState state = wifiInfo.getSupplicantState();
            // Only COMPLETED counts as joined; any other supplicant state, such as scanning or
            // authenticating, shows the unable-to-join dialog.
            if (state != SupplicantState.COMPLETED) {
                showWifiUnableToJoinDialog(context);
            }
            mIsFirstTime = false;
        }
    }

    public static void showFirstWifiOnDialog(Context context) {

        // The context must be an AppCompatActivity for this cast. The dialog is kept so that the
        // next check can dismiss it.
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        WifiDialogFragment wifiDialogFragment = WifiDialogFragment.newInstance();
        mLastWifiDialogFragment = wifiDialogFragment;
        wifiDialogFragment.setKind(WifiDialogFragment.DlgKind.DLG_KIND_1ST_WIFI);
        wifiDialogFragment.setCancelable(false);
        wifiDialogFragment.show(fm, null);

    }

    public static void showWifiOnDialog(Context context) {

        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        WifiDialogFragment wifiDialogFragment = WifiDialogFragment.newInstance();
        mLastWifiDialogFragment = wifiDialogFragment;
        wifiDialogFragment.setKind(WifiDialogFragment.DlgKind.DLG_KIND_2ND_WIFI);
        wifiDialogFragment.setCancelable(false);
        wifiDialogFragment.show(fm, null);

    }

    public static void showWifiUnableToJoinDialog(Context context) {

        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        WifiDialogFragment wifiDialogFragment = WifiDialogFragment.newInstance();
        mLastWifiDialogFragment = wifiDialogFragment;
        wifiDialogFragment.setKind(WifiDialogFragment.DlgKind.DLG_KIND_NOT_CONNECT);
        wifiDialogFragment.setCancelable(false);
        wifiDialogFragment.show(fm, null);
    }

}
