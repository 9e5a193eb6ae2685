/*
 * Builds a plain OK-only alert whose message depends on which Wi-Fi problem the caller set with
 * setKind before the dialog is shown; the title is the same for all three kinds.
 */
package biz.welvatra.connectivity.sender.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import biz.welvatra.connectivity.sender.R;

/**
 * Asks the user to turn Wi-Fi on (first time, or again later) or to join a Wi-Fi network.
 */
public class WifiDialogFragment extends DialogFragment {
    /**
     * Each kind selects one message string in onCreateDialog.
     */
    public enum DlgKind {
        DLG_KIND_1ST_WIFI, DLG_KIND_2ND_WIFI, DLG_KIND_NOT_CONNECT
    }

    /**
     * Without a setKind call the first-time Wi-Fi-off message shows.
     */
    private DlgKind mKind = DlgKind.DLG_KIND_1ST_WIFI;

    public static WifiDialogFragment newInstance() {
        return new WifiDialogFragment();
    }

    public void setKind(DlgKind kind) {
        mKind = kind;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message;
        switch (mKind) {
            case DLG_KIND_1ST_WIFI:
                message = R.string.message_wifi_off_first;
                break;
            case DLG_KIND_2ND_WIFI:
                message = R.string.message_wifi_off;
                break;
            // Only DLG_KIND_NOT_CONNECT reaches here, giving the not-joined message.
            default:
                message = R.string.message_wifi_not_joined;
                break;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_title_wifi)
                .setMessage(message)
                .setPositiveButton(R.string.label_ok, null)
                .create();
    }
}
