/*
 * Shows a waiting screen while SenderService connects to the receiver whose name, address and port
 * come from the launch intent. It clears the pause and sleep flags, starts the connection, and
 * then reacts to control broadcasts. A connected channel opens ConnectedActivity, a PIN request
 * opens a PIN dialog whose answer goes back to the service, and the two error messages close the
 * attempt and show a toast. The activity finishes every time it pauses, and first sends a close
 * command if no receiver connection has been reached.
 */
package biz.welvatra.connectivity.sender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import biz.welvatra.connectivity.sender.dialog.PinCodeDialog;
import biz.welvatra.connectivity.sender.dialog.PinCodeDialogListener;
import biz.welvatra.connectivity.sender.util.Log;
import biz.welvatra.connectivity.sender.util.NetworkUtils;
import biz.welvatra.connectivity.sender.util.SettingsUtil;

public class ConnectingActivity extends AppCompatActivity {
    private static final String TAG = "ConnectingActivity";

    private String mReceiverName;
    private PinCodeDialog mPinDialog;

    /**
     * Static flag, false from onCreate and onResume and true from onPause.
     */
    static boolean mIsBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsBackground = false;
        // Apply Default language (Settings)
        SettingsUtil.updateLanguageResources(this);

        setContentView(R.layout.activity_connecting);

        // Get receiver name, IP address and port number
        Intent it = getIntent();
        mReceiverName = it.getStringExtra("receiverName");
        // Show receiver name
        TextView textViewReceiver = findViewById(R.id.receiver_name);
        textViewReceiver.setText(mReceiverName);

        String ipAddress = it.getStringExtra("receiverAddress");
        // A missing port extra gives 0, which is passed to the service unchanged.
        int portNum = it.getIntExtra("receiverPort", 0);

        // Resets the shared session flags so a new connection starts unpaused and awake;
        // ConnectedActivity reads the pause flag when it starts.
        NetworkUtils.setPauseStateBySender(false);
        NetworkUtils.setSleepByReceiver(false);

        SenderService.connectToReceiver(this, ipAddress, portNum, mReceiverName);
    }

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mControlMessageReceiver,
                new IntentFilter(SenderService.ACTION_CONTROL_EVENT));

        super.onResume();
        mIsBackground = false;

        AppUtilities.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsBackground = true;
        // Opening ConnectedActivity also pauses this screen. If the connection is already up,
        // nothing is closed; if the user leaves before it connects, the attempt is closed.
        if (!NetworkUtils.isConnectedToReceiver()) {
            sendCloseAction();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mControlMessageReceiver);

        if (mPinDialog != null) {
            mPinDialog.dismiss();
        }

        AppUtilities.activityPaused();

        // Finishing on every pause means this screen never returns; going back to the connecting
        // state needs a new launch.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendCloseAction();
            // Back closes the attempt and marks the disconnect as expected. The super call then
            // handles back as usual.
            NetworkUtils.setIsUnexpectedDisconnect(false);
        }

        return super.onKeyDown(keyCode, event);
    }

    private void sendCloseAction() {
        SenderService.sendActionToService(this, SenderService.ACTION_SEND_COMMAND_CLOSE);
    }

    private BroadcastReceiver mControlMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra(SenderService.EXTRA_CONTROL_MESSAGE);
            switch (action) {
                case SenderService.ACTION_CONTROL_CHANNEL_CONNECTED:
                    Intent it = new Intent(ConnectingActivity.this, ConnectedActivity.class);
                    it.putExtra("receiverName", mReceiverName);
                    // Started with NEW_TASK. This activity then pauses and finishes itself.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                    break;
                case SenderService.PACKET_CMD_CONN_RES_NEED_PIN:
                    // The service supplies the PIN length, defaulting to 0 if the extra is
                    // missing.
                    int length = intent.getIntExtra(SenderService.EXTRA_CONTROL_PARAMETER, 0);
                    displayPinCodeDialog(length);
                    break;
                case SenderService.PACKET_ERROR_EXCEEDED_MAX_COUNT:
                    sendCloseAction();
                    Toast.makeText(context, getString(R.string.error_message_exceeded_max_connection),
                            Toast.LENGTH_SHORT).show();
                    // Finishes right after closing, so the pause path runs its cleanup as well.
                    ConnectingActivity.this.finish();
                    break;
                case SenderService.PACKET_ERROR_CAN_NOT_CONNECT_TO_RECEIVER:
                    sendCloseAction();
                    Toast.makeText(context, getString(R.string.sender_error_connect), Toast.LENGTH_SHORT).show();
                    ConnectingActivity.this.finish();
                    break;
                default:
                    Log.w(TAG, "Ignoring intent with unknown action=" + intent);
                    break;
            }
        }
    };

    private void displayPinCodeDialog(int length) {
        // Each PIN request builds a new dialog and overwrites the field, so onPause dismisses only
        // the most recent one.
        mPinDialog = new PinCodeDialog(this);
        mPinDialog.setPinLength(length);
        mPinDialog.setDialogListener(new PinCodeDialogListener() {
            @Override
            public void onPositiveClicked(String pinCode) {
                sendAction(pinCode);
            }

            @Override
            public void onNegativeClicked() {
                // Cancelling still sends the PIN command, with a null code.
                sendAction(null);
            }

            private void sendAction(String pinCode) {
                SenderService.sendActionToService(ConnectingActivity.this, SenderService.ACTION_SEND_COMMAND_SET_PIN_CODE, pinCode);
            }
        });
        Window window = mPinDialog.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to be shown as soon as the dialog appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        mPinDialog.show();
    }
}
