/*
 * Builds a fixed alert with a title, a message and an OK button whose null listener only dismisses
 * it; it takes no arguments, so every instance shows the same text.
 */
package biz.welvatra.connectivity.sender.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import biz.welvatra.connectivity.sender.R;

/**
 * Tells the user that the connection to the receiver was lost unexpectedly.
 */
public class NoticeDialogFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity supplies the builder's context, so the fragment must be attached when the
        // dialog is created.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_title_unknown_connection_lost)
                .setMessage(R.string.message_unknown_connection_lost)
                .setPositiveButton(R.string.label_ok, null)
                .create();
    }
}
