/*
 * Runs a foreground service that mirrors the screen, and optionally microphone audio, to a
 * receiver over three connections: a ControlConnect for commands and two AVConnect streams for
 * video and audio. Commands arrive as local broadcasts and are dispatched in
 * mServiceBroadcastReceiver; they come from the UI, from notification buttons routed through
 * onStartCommand, and from the connections via sendControlMessage. Screen, unlock and
 * configuration events arrive through mReceiver. An accepted video connection starts
 * SendEncoderWorker, which encodes a virtual display with MediaCodec and sends each buffer, while
 * an accepted audio connection starts a MediaRecorder whose AAC output a reader thread drains from
 * a pipe. closeAllConnection, reached from user close, sleep settings, errors and onDestroy, tears
 * every channel down under mLock.
 */
package biz.welvatra.connectivity.sender;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import biz.welvatra.connectivity.sender.util.Log;
import biz.welvatra.connectivity.sender.util.NetworkUtils;
import biz.welvatra.connectivity.sender.util.SettingsUtil;
import biz.welvatra.connectivity.sender.util.ThemeUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds one mirroring session at a time. Its state is mostly plain fields shared by the broadcast
 * handlers, the encoder worker, the audio reader thread and the connection callbacks; only
 * closeAllConnection is serialized, by mLock.
 */
public class SenderService extends Service {

    /**
     * Builds only the lock. Receivers are registered in onCreate, and mHandler and the
     * notification builder are created in onStartCommand.
     */
    public SenderService() {
        Log.d(TAG, "SenderService()");
        mLock = new Object();
    }

    /**
     * Set to true before the audio channel is closed on purpose, so the audio onDisconnect
     * callback does not close the whole session; it also ends the audio reader loop.
     * startAudioEncodeThread clears it.
     */
    public boolean mStopAudioConnect;
    /**
     * Wall-clock time of the last screen-off. Only the one-minute sleep mode reads it, on the next
     * screen-on.
     */
    public long mSleepModeTimeMs;
    /**
     * When true, ends the SendEncoderWorker loop and keeps the video onDisconnect callback from
     * closing everything. The worker sets it back to false when it starts.
     */
    public boolean mStopVideoConnect;
    public int sessionId;
    public String mReceiverName;
    public Context mContext;
    /**
     * Replaced on every connect command and nulled by closeControlConnection. Command cases that
     * call it rely on a connect having happened first.
     */
    public ControlConnect mControlConnect = null;
    public AVConnect mVideoConnect = null;
    public AVConnect mAudioConnect = null;
    /**
     * Decides in createDisplaySurface whether width and height are swapped to give a portrait
     * stream.
     */
    public boolean mIsOrientationPortrait;
    /**
     * Set by mReceiver on screen off and on.
     */
    public boolean mIsScreenOff = false;

    /**
     * Last minute count written into the expanded notification. The periodic check re-posts the
     * notification only when this changes.
     */
    private long mSavedConnectedMinute;
    /**
     * Debounce flags. Each is set when a maximize or a pause/resume command is sent, and cleared
     * when the matching response arrives or a new connection is made, so repeated taps send one
     * command at a time.
     */
    private boolean mPreventTouchMaximizeButton;
    private boolean mPreventTouchPauseButton;
    private RemoteViews mNotificationLayout;
    private RemoteViews mNotificationLayoutExpanded;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Reusable copy target for encoded frames. It is reallocated only when a frame is larger than
     * mMaxEncodingLength.
     */
    private byte[] mEncodingData;
    /**
     * Frame rate chosen in createDisplaySurface. getBitrate also reads it, so it must be set
     * before the bitrate is computed.
     */
    private int mFrameRate;

    private String mServerAddress;
    private int mServerPort;

    /**
     * Base frame rate, before the reductions for low quality and audio.
     */
    private final int FRAME_RATE = 25;
    private static final String TAG = "SenderService";
    /**
     * One notification serves as the foreground notice and receives every later update.
     */
    private static final int NOTIFICATION_ID = 1248;
    private static final String MIME_TYPE = "video/avc";
    private static final int DEFAULT_SERVER_PORT = 9500;
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    /**
     * Surface input, so the encoder takes frames from its input surface, fed by the virtual
     * display, instead of from byte buffers.
     */
    public static final int COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;

    /**
     * Action for messages coming from the connections. EXTRA_CONTROL_MESSAGE holds one of the
     * PACKET_ names below, and the ACTION_CONTROL_EVENT case matches on it.
     */
    public static final String ACTION_CONTROL_EVENT = "control.event";
    public static final String EXTRA_CONTROL_MESSAGE = "controlMessage";
    public static final String EXTRA_CONTROL_PARAMETER = "controlParameter";
    public static final String EXTRA_SETTINGS_VALUE = "settingsValue";
    public static final String ACTION_CONTROL_CHANNEL_CONNECTED = "ACTION_CONTROL_CHANNEL_CONNECTED";

    // commands handled by the service's local broadcast receiver
    public static final String ACTION_SEND_COMMAND_WINDOW_STATE = "ACTION_SEND_COMMAND_WINDOW_STATE";
    public static final String ACTION_SEND_COMMAND_PAUSE = "ACTION_SEND_COMMAND_PAUSE";
    public static final String ACTION_SEND_COMMAND_RESUME = "ACTION_SEND_COMMAND_RESUME";
    public static final String ACTION_SEND_COMMAND_MACHINE_NAME = "ACTION_SEND_COMMAND_MACHINE_NAME";
    public static final String ACTION_SEND_COMMAND_CLOSE = "ACTION_SEND_COMMAND_CLOSE";
    public static final String ACTION_SEND_COMMAND_RESET_VIDEO_CONNECT = "ACTION_SEND_COMMAND_RESET_VIDEO_CONNECT";
    public static final String ACTION_SEND_COMMAND_CONNECT_TO_RECEIVER = "ACTION_SEND_COMMAND_CONNECT_TO_RECEIVER";
    public static final String ACTION_SEND_COMMAND_CHANGE_LANGUAGE = "ACTION_SEND_COMMAND_CHANGE_LANGUAGE";
    public static final String ACTION_SEND_COMMAND_REQUEST_MEDIA_CONNECT = "ACTION_SEND_COMMAND_REQUEST_MEDIA_CONNECT";
    public static final String ACTION_SEND_COMMAND_SET_AUDIO_OUTPUT = "ACTION_SEND_COMMAND_SET_AUDIO_OUTPUT";
    public static final String ACTION_SEND_COMMAND_SET_PIN_CODE = "ACTION_SEND_COMMAND_SET_PIN_CODE";

    /**
     * Actions of the notification buttons' PendingIntents. They reach onStartCommand, which turns
     * them into local commands.
     */
    public static final String ACTION_NOTI_PAUSE_RESUME = ".pause.resume";
    public static final String ACTION_NOTI_MAXIMIZE = ".maximize";
    public static final String ACTION_NOTI_CLOSE = ".close";

    /**
     * These are local string names carried in EXTRA_CONTROL_MESSAGE. They are separate from the
     * integer packet types in Constants that onMessage compares.
     */
    public static final String PACKET_CMD_CHECKCONN_50_TH = "SenderService.PACKET_CMD_CHECKCONN_50_TH";
    public static final String PACKET_CMD_SLEEP = "PACKET_CMD_SLEEP";
    public static final String PACKET_CMD_WAKEUP = "PACKET_CMD_WAKEUP";
    public static final String PACKET_CMD_PAUSE_RESP = "PACKET_CMD_PAUSE_RESP";
    public static final String PACKET_CMD_RESUME_RESP = "PACKET_CMD_RESUME_RESP";
    public static final String PACKET_CMD_AVRESET = "PACKET_CMD_AVRESET";
    public static final String PACKET_ERROR_CAN_NOT_CONNECT_TO_RECEIVER = "PACKET_ERROR_CAN_NOT_CONNECT_TO_RECEIVER";
    public static final String PACKET_ERROR_EXCEEDED_MAX_COUNT = "PACKET_ERROR_EXCEEDED_MAX_COUNT";
    public static final String PACKET_CMD_CONNECT_RESP = "PACKET_CMD_CONNECT_RESP";
    public static final String PACKET_CMD_CONN_RES_NEED_PIN = "PACKET_CMD_CONN_RES_NEED_PIN";
    public static final String PACKET_CMD_WINSTATE_RESP = "PACKET_CMD_WINSTATE_RESP";

    // video-related members
    private MediaCodec.BufferInfo mVideoBufferInfo;
    /**
     * Created and configured by startVideoEncoder and started by startDisplayManager.
     * releaseEncoders releases and nulls it at the end of each worker run.
     */
    private MediaCodec mVideoEncoder;
    private VirtualDisplay mVirtualDisplay = null;
    private Surface mInputSurface;
    /**
     * Non-null while a worker is treated as running. StartVideoEncodeThread starts a new worker
     * only when this is null.
     */
    private Thread mVideoEncoderThread = null;
    private Thread mAudioReaderThread = null;

    /**
     * True from the first line of SendEncoderWorker.run to its last. resetVideoConnect polls it to
     * know the old encoder has been released.
     */
    private boolean mIsAliveSendVideoThread;

    /**
     * Size of mEncodingData; it only grows.
     */
    private int mMaxEncodingLength = 0;
    /**
     * Timeout in microseconds for dequeueOutputBuffer.
     */
    private int mTimeoutUs = 100000;
    /**
     * Stream size written by createDisplaySurface and handed to createVirtualDisplay, so the
     * virtual display matches the encoder's input size.
     */
    public int windowWidth = 0;
    public int windowHeight = 0;

    //audio
    public static final int AUDIO_SAMPLE_RATE_HZ = 44100;
    public static final int AUDIO_NUM_CHANNELS = 1;
    public static final int AUDIO_BIT_RATE_IN_BPS = 131072;

    /**
     * Two ends of the pipe created for each recording. The recorder writes AAC to mParcelWriter
     * and the reader thread reads mParcelReader; stopRecording closes both.
     */
    private ParcelFileDescriptor mParcelReader = null;
    private ParcelFileDescriptor mParcelWriter = null;
    private MediaRecorder mMediaRecorder;

    /**
     * Whether microphone audio is streamed. onCreate sets it from the settings and the permission,
     * and the audio output command changes it. It also lowers the frame rate by one.
     */
    private boolean mOnAudio = true;

    /**
     * Created in onStartCommand. Everything that shows a toast posts through it, so toasts
     * requested from worker threads run on the main thread.
     */
    private Handler mHandler;

    /**
     * Guards closeAllConnection, which several threads and callbacks can call.
     */
    private final Object mLock;
    
    /**
     * Shows a short toast; posted through mHandler so that Toast runs on a thread with a Looper.
     */
    private class ToastRunnable implements Runnable {
        String mText;

        private ToastRunnable(String text) {
            mText = text;
        }

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), mText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Generic failure message. It needs mHandler, so it can only be used after onStartCommand.
     */
    private void showToast() {
        Log.d(TAG, "showToast()");
        mHandler.post(new ToastRunnable("Something went wrong. Please restart the app."));
    }

    /**
     * Single dispatcher for every local command and control message. LocalBroadcastManager
     * delivers these on the main thread, so cases never run in parallel with each other.
     */
    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String throws, so intents with no action are dropped first.
            if (intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case ACTION_SEND_COMMAND_WINDOW_STATE:
                    Log.d(TAG, "ACTION_SEND_COMMAND_WINDOW_STATE");
                    // Only one maximize command is in flight; PACKET_CMD_WINSTATE_RESP or a new
                    // connection re-enables it.
                    if (!mPreventTouchMaximizeButton) {
                        mControlConnect.sendWindowStateCommand();
                        mPreventTouchMaximizeButton = true;
                    }
                    break;
                case ACTION_SEND_COMMAND_PAUSE:
                    Log.d(TAG, "ACTION_SEND_COMMAND_PAUSE");
                    if (!mPreventTouchPauseButton) {
                        mControlConnect.sendPauseCommand();
                        mPreventTouchPauseButton = true;
                        // On API 24+ the recorder itself is paused and the audio connection stays
                        // open. Older versions have no MediaRecorder.pause, so the audio channel
                        // is closed instead, with mStopAudioConnect set first so its onDisconnect
                        // leaves the rest of the session running.
                        if (mOnAudio) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    mMediaRecorder.pause();
                                } else {
                                    mStopAudioConnect = true;
                                    closeAudioConnection();
                                }
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "ACTION_SEND_COMMAND_PAUSE(mMediaRecorder)" + e.getLocalizedMessage());
                            }
                        }
                    }

                    break;
                case ACTION_SEND_COMMAND_RESUME:
                    Log.d(TAG, "ACTION_SEND_COMMAND_RESUME");
                    // Shares the pause debounce flag; either pause or resume response clears it.
                    if (!mPreventTouchPauseButton) {
                        mControlConnect.sendResumeCommand();
                        mPreventTouchPauseButton = true;
                        if (mOnAudio) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    mMediaRecorder.resume();
                                } else {
                                    // Older versions rebuild the audio connection, which starts a
                                    // fresh recorder once the receiver accepts it.
                                    CreateAudioConnect();
                                }
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "ACTION_SEND_COMMAND_RESUME(mMediaRecorder)" + e.getLocalizedMessage());
                            }
                        }
                    }
                    break;
                case ACTION_SEND_COMMAND_MACHINE_NAME:
                    Log.d(TAG, "ACTION_SEND_COMMAND_MACHINE_NAME");
                    // The name goes out only while connected, but the notification is refreshed in
                    // every case.
                    if (NetworkUtils.isConnectedToReceiver()) {
                        mControlConnect.sendMachineNameCommand();
                    }
                    updateExpandedNotification();
                    break;
                case ACTION_SEND_COMMAND_RESET_VIDEO_CONNECT:
                    Log.d(TAG, "ACTION_SEND_COMMAND_RESET_VIDEO_CONNECT");
                    // resetVideoConnect always opens a new video connection, so it is called only
                    // while a worker is streaming.
                    if (mIsAliveSendVideoThread) {
                        resetVideoConnect();
                    }
                    break;
                case ACTION_SEND_COMMAND_CONNECT_TO_RECEIVER:
                    Log.d(TAG, "ACTION_SEND_COMMAND_CONNECT_TO_RECEIVER");
                    // Stores the receiver address, the port (9500 when the extra is absent) and
                    // the name. CreateVideoConnect and CreateAudioConnect reuse mServerAddress and
                    // mServerPort, so this case must run before any media connect.
                    mServerAddress = intent.getStringExtra("serverAddress");
                    mServerPort = intent.getIntExtra("serverPort", DEFAULT_SERVER_PORT);
                    mReceiverName = intent.getStringExtra("receiverName");
                    NetworkUtils.setConnectedReceiverName(mReceiverName);
                    mControlConnect = new ControlConnect(SenderService.this, mServerAddress, mServerPort);
                    mControlConnect.start();
                    // A new session starts with both buttons enabled.
                    mPreventTouchMaximizeButton = false;
                    mPreventTouchPauseButton = false;
                    updateConnectedNotification();
                    break;
                case ACTION_SEND_COMMAND_CLOSE:
                    Log.d(TAG, "ACTION_SEND_COMMAND_CLOSE");
                    // Marks the close as the user's before teardown, so other code reading
                    // NetworkUtils can tell it from an unexpected disconnect.
                    NetworkUtils.setClosedByUser(true);
                    closeAllConnection();
                    break;
                case ACTION_CONTROL_EVENT:
                    // Every control event must carry EXTRA_CONTROL_MESSAGE, since a switch on a
                    // null string throws. Unknown names fall through with no effect.
                    switch (intent.getStringExtra(EXTRA_CONTROL_MESSAGE)) {
                        case PACKET_CMD_PAUSE_RESP:
                            Log.d(TAG, String.format("%s: %b %b", PACKET_CMD_PAUSE_RESP, NetworkUtils.getSleepStateByReceiver(), NetworkUtils.getIsPauseState()));
                            // The receiver confirmed the pause: record it, refresh the icons,
                            // re-enable the button and stop the video worker. Because
                            // mStopVideoConnect is set, the video onDisconnect that follows does
                            // not close the session.
                            NetworkUtils.setPauseStateBySender(true);
                            updateExpandedNotification();
                            mPreventTouchPauseButton = false;
                            mStopVideoConnect = true;
                            break;
                        case PACKET_CMD_RESUME_RESP:
                            Log.d(TAG, String.format("%s: %b %b", PACKET_CMD_RESUME_RESP, NetworkUtils.getSleepStateByReceiver(), NetworkUtils.getIsPauseState()));
                            NetworkUtils.setPauseStateBySender(false);
                            updateExpandedNotification();
                            mPreventTouchPauseButton = false;
                            // Video restarts on resume only when the receiver is not asleep;
                            // otherwise the wake-up case restarts it later.
                            if (!NetworkUtils.getSleepStateByReceiver()) {
                                mStopVideoConnect = false;
                                CreateVideoConnect();
                            }
                            break;
                        case PACKET_CMD_AVRESET:
                            Log.d(TAG, PACKET_CMD_AVRESET);
                            resetVideoConnect();
                            break;
                        case PACKET_CMD_SLEEP:
                            Log.d(TAG, String.format("%s: %b %b", PACKET_CMD_SLEEP, NetworkUtils.getSleepStateByReceiver(), NetworkUtils.getIsPauseState()));
                            // Sleep stops only the video worker; the audio and control channels
                            // stay open.
                            mStopVideoConnect = true;
                            NetworkUtils.setSleepByReceiver(true);
                            break;
                        case PACKET_CMD_WAKEUP:
                            Log.d(TAG, String.format("%s: %b %b", PACKET_CMD_WAKEUP, NetworkUtils.getSleepStateByReceiver(), NetworkUtils.getIsPauseState()));
                            // Video restarts only if it was stopped by sleep and the sender has
                            // not paused. The sleep flag is cleared in both cases.
                            if (NetworkUtils.getSleepStateByReceiver() && !NetworkUtils.getIsPauseState()) {
                                mStopVideoConnect = false;
                                CreateVideoConnect();
                            }
                            NetworkUtils.setSleepByReceiver(false);
                            break;
                        case PACKET_CMD_CHECKCONN_50_TH:
                            Log.d(TAG, "PACKET_CMD_CHECKCONN_50_TH");
                            // Returns from onReceive when the minute is unchanged, so the
                            // notification is re-posted at most once per minute.
                            long duration = getDurationMinute();
                            if (duration == mSavedConnectedMinute) return;
                            mNotificationLayoutExpanded.setTextViewText(R.id.text_view_connected_time_min, getStringDurationMinute());
                            mSavedConnectedMinute = duration;

                            if (mBuilder != null) {
                                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                            }
                            break;
                        case PACKET_CMD_CONNECT_RESP:
                            Log.d(TAG, PACKET_CMD_CONNECT_RESP);
                            // A successful connect switches the notification to the expanded
                            // layout with the receiver name.
                            updateExpandedNotification();
                            break;
                        case PACKET_CMD_WINSTATE_RESP:
                            Log.d(TAG, PACKET_CMD_WINSTATE_RESP);
                            // The receiver answered the maximize command, so the button works
                            // again.
                            mPreventTouchMaximizeButton = false;
                            break;
                    }
                    break;
                case ACTION_SEND_COMMAND_CHANGE_LANGUAGE:
                    Log.d(TAG, ACTION_SEND_COMMAND_CHANGE_LANGUAGE);
                    // Reloads the locale, then re-sets every text in both layouts and the builder
                    // title so the visible notification switches language.
                    SettingsUtil.updateLanguageResources(context);

                    mNotificationLayout.setTextViewText(R.id.text_view_small_notif_title, getString(R.string.app_name));
                    mNotificationLayout.setTextViewText(R.id.text_view_small_notif_ready, getString(R.string.label_notification_ready));
                    mNotificationLayoutExpanded.setTextViewText(R.id.text_view_notif_app_name, getString(R.string.app_name));
                    mNotificationLayoutExpanded.setTextViewText(R.id.text_view_connected_time_min, getStringDurationMinute());

                    if (mBuilder != null) {
                        mBuilder.setContentTitle(getString(R.string.app_name));
                        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                    break;

                case ACTION_SEND_COMMAND_REQUEST_MEDIA_CONNECT:
                    // Opens video, waits 100 ms on this thread, then opens audio.
                    // CreateAudioConnect returns at once when audio is off.
                    Log.d(TAG, "ACTION_SEND_COMMAND_CREATE_VIDEO_CONNECT");
                    CreateVideoConnect();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CreateAudioConnect();
                    break;

                case ACTION_SEND_COMMAND_SET_AUDIO_OUTPUT:
                    Log.d(TAG, "ACTION_SEND_COMMAND_SET_AUDIO_OUTPUT");
                    // Value 0 is used when the extra is missing.
                    int settingsValue = intent.getIntExtra(EXTRA_SETTINGS_VALUE, 0);
                    // A streaming video is reset because mOnAudio changes the frame rate chosen in
                    // createDisplaySurface: one frame per second less with audio.
                    mOnAudio = (settingsValue == SettingsUtil.AUDIO_OUTPUT_MIC);
                    if (NetworkUtils.isConnectedToReceiver()) {
                        if (mIsAliveSendVideoThread) {
                            resetVideoConnect();
                        }
                        if (mOnAudio) {
                            CreateAudioConnect();
                        } else {
                            mStopAudioConnect = true;
                            closeAudioConnection();
                        }
                    }
                    break;
                case ACTION_SEND_COMMAND_SET_PIN_CODE:
                    // Forwards the PIN string from the extra; a connect command must have created
                    // mControlConnect.
                    mControlConnect.sendPinCodeCommand(intent.getStringExtra(EXTRA_SETTINGS_VALUE));
                    break;

                default:
                    Log.w(TAG, "Ignoring intent with unknown action=" + intent);
                    break;
            }
        }
    };

    /**
     * System broadcasts registered with registerReceiver; they are also delivered on the main
     * thread.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The sleep mode is read on each event, so a changed setting applies without
            // re-registering.
            int sleepMode = SettingsUtil.getSleepMode(SenderService.this);

            if (action == null) return;
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    Log.d(TAG, "ACTION_SCREEN_ON");
                    mIsScreenOff = false;
                    // sleep mode 2: disconnect once the screen has been off for at least 60 seconds
                    if (sleepMode == SettingsUtil.SLEEP_MODE_DISCONNECT_AFTER_1MIN) {
                        // Example: screen off at T and on at T+75 s gives 75000 / 1000 = 75, not
                        // under 60, so the session closes. At T+45 s it stays open.
                        boolean isRemaining = (System.currentTimeMillis() - mSleepModeTimeMs) / 1000 < 60;
                        if (!isRemaining) {
                            NetworkUtils.setClosedByUser(true);
                            NetworkUtils.setClosedType(NetworkUtils.ClosedType.CLOSED_TYPE_USER);
                            closeAllConnection();
                        }
                    }
                    // After the screen turns on, a locked keyguard switches the notification to
                    // its plain text form.
                    KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    // API 28+ uses isKeyguardLocked(), older versions inKeyguardRestrictedInputMode()
                    boolean isLock;
                    if (km != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            isLock = km.isKeyguardLocked();
                        } else {
                            isLock = km.inKeyguardRestrictedInputMode();
                        }
                        if (isLock) {
                            showLockscreenNotification();
                        }
                    }
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    Log.d(TAG, "ACTION_SCREEN_OFF");
                    // Mode 1 closes at once; mode 2 only records the time here and decides on the
                    // next screen-on.
                    mIsScreenOff = true;
                    // sleep mode 1: disconnect immediately
                    if (sleepMode == SettingsUtil.SLEEP_MODE_DISCONNECT) {
                        NetworkUtils.setClosedByUser(true);
                        NetworkUtils.setClosedType(NetworkUtils.ClosedType.CLOSED_TYPE_USER);
                        closeAllConnection();
                    } else if (sleepMode == SettingsUtil.SLEEP_MODE_DISCONNECT_AFTER_1MIN) {
                        mSleepModeTimeMs = System.currentTimeMillis();
                    }
                    break;
                case Intent.ACTION_USER_PRESENT:
                    Log.d(TAG, "ACTION_USER_PRESENT");
                    // Unlocking restores the custom notification views.
                    showUnlockscreenNotification();
                    break;
                case Intent.ACTION_CONFIGURATION_CHANGED:
                    // Landscape gives false and every other value, including undefined, gives
                    // true.
                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Log.d(TAG, "LANDSCAPE");
                        mIsOrientationPortrait = false;
                    } else {
                        Log.d(TAG, "PORTRAIT");
                        mIsOrientationPortrait = true;
                    }
                    // Resetting rebuilds the encoder and virtual display, so the stream size is
                    // recomputed for the new orientation.
                    if (NetworkUtils.isConnectedToReceiver() && mIsAliveSendVideoThread) {
                        resetVideoConnect();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Loads the locale, decides whether audio is streamed and registers both receivers; onDestroy
     * unregisters the same two.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();

        mContext = this;

        SettingsUtil.updateLanguageResources(this);
        // Without RECORD_AUDIO, audio stays off whatever the setting says, so CreateAudioConnect
        // returns early.
        if (arePermissionGranted()) {
            mOnAudio = (SettingsUtil.getAudioOutput(mContext) == SettingsUtil.AUDIO_OUTPUT_MIC);
        } else {
            mOnAudio = false;
        }

        // Every action the dispatcher handles must be listed here, or it never reaches
        // mServiceBroadcastReceiver.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter serviceFilter = new IntentFilter();
        serviceFilter.addAction(ACTION_SEND_COMMAND_WINDOW_STATE);
        serviceFilter.addAction(ACTION_SEND_COMMAND_PAUSE);
        serviceFilter.addAction(ACTION_SEND_COMMAND_RESUME);
        serviceFilter.addAction(ACTION_SEND_COMMAND_MACHINE_NAME);
        serviceFilter.addAction(ACTION_SEND_COMMAND_RESET_VIDEO_CONNECT);
        serviceFilter.addAction(ACTION_SEND_COMMAND_CONNECT_TO_RECEIVER);
        serviceFilter.addAction(ACTION_SEND_COMMAND_CLOSE);
        serviceFilter.addAction(ACTION_CONTROL_EVENT);
        serviceFilter.addAction(ACTION_SEND_COMMAND_CHANGE_LANGUAGE);
        serviceFilter.addAction(ACTION_SEND_COMMAND_REQUEST_MEDIA_CONNECT);
        serviceFilter.addAction(ACTION_SEND_COMMAND_SET_AUDIO_OUTPUT);
        serviceFilter.addAction(ACTION_SEND_COMMAND_SET_PIN_CODE);
        localBroadcastManager.registerReceiver(mServiceBroadcastReceiver, serviceFilter);

        // Screen, unlock and configuration events come only from the system, so they need a
        // context receiver rather than the local manager.
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        receiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
        receiverFilter.addAction(Intent.ACTION_USER_PRESENT);
        receiverFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        receiverFilter.addAction(ACTION_NOTI_PAUSE_RESUME);
        receiverFilter.addAction(ACTION_NOTI_MAXIMIZE);
        receiverFilter.addAction(ACTION_NOTI_CLOSE);

        registerReceiver(mReceiver, receiverFilter);
    }

    /**
     * Sets mIsOrientationPortrait from the configuration's orientation value: a value equal to
     * ROTATION_90 or ROTATION_270 gives true, and any other value gives false.
     * createDisplaySurface calls it just before the portrait swap.
     */
    private void updateOrientation() {
        Log.d(TAG, "updateOrientation()");
        int orientation = getResources().getConfiguration().orientation;

        switch (orientation) {
            case Surface.ROTATION_0:
                mIsOrientationPortrait = false;
                Log.d(TAG, "default");
                break;
            case Surface.ROTATION_180:
                mIsOrientationPortrait = false;
                Log.d(TAG, "180");
                break;
            case Surface.ROTATION_90:
                Log.d(TAG, "90");
                mIsOrientationPortrait = true;
                break;
            case Surface.ROTATION_270:
                mIsOrientationPortrait = true;
                Log.d(TAG, "270");
                break;
            default:
                mIsOrientationPortrait = false;
                Log.d(TAG, "default");
        }
    }

    /**
     * Handles two kinds of start. A notification button intent carries an action and is forwarded
     * as a local command; a plain start creates mHandler and the foreground notification.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");

        if (intent != null) {
            String actionIntent = intent.getAction();

            if (actionIntent != null) {
                // button from notification
                switch (actionIntent) {
                    case ACTION_NOTI_PAUSE_RESUME:
                        // The single pause/resume button toggles on the current pause state.
                        if (NetworkUtils.getIsPauseState()) {
                            sendActionToService(this, ACTION_SEND_COMMAND_RESUME);
                        } else {
                            sendActionToService(this, ACTION_SEND_COMMAND_PAUSE);
                        }
                        break;
                    case ACTION_NOTI_MAXIMIZE:
                        sendActionToService(this, ACTION_SEND_COMMAND_WINDOW_STATE);
                        break;
                    case ACTION_NOTI_CLOSE:
                        sendActionToService(this, ACTION_SEND_COMMAND_CLOSE);
                        break;
                }

                // Button taps return here, so they never rebuild the handler or the notification.
                return Service.START_NOT_STICKY;
            }
        }

        // onStartCommand runs on the main thread, so this Handler posts to the main looper.
        mHandler = new Handler();

        createNotification();

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        super.onDestroy();

        // The session's connections, audio recorder and pipe are closed, and the encoders
        // released, before the projection is stopped and the receivers are unregistered.
        closeAllConnection();
        releaseEncoders();
        // Removes the foreground notification, and cancel clears any copy posted through the
        // manager.
        stopForeground(true);
        mNotificationManager.cancel(NOTIFICATION_ID);

        if (MainActivity.mMediaProjection != null) {
            MainActivity.mMediaProjection.stop();
            MainActivity.mMediaProjection = null;
        }

        Log.d(TAG, "Service onDestroy()");

        // Unregistering pairs with the two registrations in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceBroadcastReceiver);

        unregisterReceiver(mReceiver);
    }

    /**
     * Started only, never bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Chooses the stream size, frame rate and bitrate, then tries an encoder at that size and
     * falls back to full HD. Returns the encoder's input surface, or null when both attempts fail.
     */
    private Surface createDisplaySurface() throws IOException {
        Log.d(TAG, "createDisplaySurface()");

        int selectedQuality = SettingsUtil.getQuality(this);
        boolean isHighQuality = SettingsUtil.isHighQuality(this, selectedQuality);

        Point size = getDefaultDisplaySize();
        // Long side over short side, so the ratio is always at least 1 whatever the device
        // rotation.
        double ratio = size.x > size.y ? (double) size.x / size.y : (double) size.y / size.x;
        Point resolution = SettingsUtil.getQualityScreenSize(this, selectedQuality);
        double resolutionRatio = 16.0 / 9.0;

        // An exact double comparison: a 1920×1080 display gives the same value as 16.0/9.0, so the
        // quality size is used unchanged.
        if (resolutionRatio == ratio) {
            windowWidth = resolution.x;
            windowHeight = resolution.y;
        } else {
            // Other aspect ratios keep the quality size's short side and scale the long side,
            // rounded down to a multiple of 16. Example: a 2000×1000 display (ratio 2.0) with a
            // 1280×720 quality size gives 720 × 2.0 = 1440, so 1440×720.
            int minSide = Math.min(resolution.x, resolution.y);
            windowHeight = minSide;
            int calculatedWidth = (int) (windowHeight * ratio);
            windowWidth = calculatedWidth - calculatedWidth % 16;
        }

        // Normalises to landscape order, width ≥ height, before the portrait check.
        int sortWidth = windowWidth;
        windowWidth = Math.max(windowHeight, sortWidth);
        windowHeight = Math.min(windowHeight, sortWidth);

        // Example: 25 base, minus 4 for low quality, minus 1 with audio, gives 20 fps.
        mFrameRate = FRAME_RATE;
        if (!isHighQuality) {
            mFrameRate -= 4;
        }
        if (mOnAudio) {
            mFrameRate -= 1;
        }

        // The bitrate is computed on the landscape-ordered size, before the portrait swap and the
        // 1080 cap.
        int bitRate = getBitrate(windowWidth, windowHeight, isHighQuality);
        updateOrientation();

        // Portrait swaps to width ≤ height; continuing the example, 1440×720 becomes 720×1440.
        if (mIsOrientationPortrait) {
            int tempWidth = windowWidth;
            windowWidth = Math.min(windowWidth, windowHeight);
            windowHeight = Math.max(tempWidth, windowHeight);
        }

        // Caps the long side at 1080 and scales the width by integer division: 720 × 1080 / 1440 =
        // 540, giving 540×1080.
        if (windowHeight > 1080) {
            int tempWidth = windowWidth;
            windowWidth = tempWidth * 1080 / windowHeight;
            int tempHeight = windowHeight;
            windowHeight = 1080;
            Log.d(TAG, String.format("Resize video size: %dx%d -> %dx%d", tempWidth, tempHeight, windowWidth, windowHeight));
        }

        mVideoBufferInfo = new MediaCodec.BufferInfo();

        // The last argument is the I-frame interval in seconds, so after the first key frame the
        // encoder rarely emits another.
        Surface displaySurface = startVideoEncoder(windowWidth, windowHeight, COLOR_FORMAT, bitRate, mFrameRate, 3600);
        if (displaySurface != null) {
            return displaySurface;
        }

        // The fallback uses full HD in the current orientation, with the bitrate and frame rate
        // already chosen.
        Log.d(TAG, "Start video encoder using default parameters");
        if (mIsOrientationPortrait) {
            windowWidth = 1080;
            windowHeight = 1920;
        } else {
            windowWidth = 1920;
            windowHeight = 1080;
        }

        displaySurface = startVideoEncoder(windowWidth, windowHeight, COLOR_FORMAT, bitRate, mFrameRate, 3600);
        if (displaySurface != null) {
            return displaySurface;
        }

        return null;
    }

    /**
     * Builds an H.264 format for a surface-input encoder, creates and configures mVideoEncoder,
     * and returns its input surface without starting the encoder. createInputSurface must come
     * after configure and before start, and startDisplayManager calls start once the virtual
     * display exists. Returns null when no encoder exists for the type or the format is rejected;
     * the rejected codec is released.
     */
    public Surface startVideoEncoder(int windowWidth, int windowHeight, int colorFormat, int bitRate, int frameRate, int i_frame_interval) {
        Log.d(TAG, String.format("Start video encoder: %d, %d, %d, %d, %d, %d", windowWidth, windowHeight, colorFormat, bitRate, frameRate, i_frame_interval));

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, windowWidth, windowHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, i_frame_interval);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

        try {
            mVideoEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (Exception e) {
            Log.e(TAG, "illegal mime type: " + e);
            return null;
        }

        try {
            mVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Log.e(TAG, "configure failed: " + e);
            mVideoEncoder.release();
            return null;
        }

        return mVideoEncoder.createInputSurface();
    }

    /**
     * Runs on the encoder worker. It creates the encoder surface, then a virtual display drawing
     * into it, then starts the encoder; on any failure it shows a toast, closes the session and
     * returns with the encoder unstarted.
     */
    public void startDisplayManager() {
        Log.d(TAG, "startDisplayManager()");

        try {
            mInputSurface = createDisplaySurface();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // No encoder took any size. closeAllConnection interrupts this worker, so its loop
        // does not run.
        if (mInputSurface == null) {
            showToast();
            closeAllConnection();
            return;
        }

        // The projection is held by MainActivity; without it no virtual display can be made.
        if (MainActivity.mMediaProjection != null) {
            try {
                // The display uses the stream size so frames need no scaling, density 50 and
                // AUTO_MIRROR, so it shows the default display's content.
                mVirtualDisplay = MainActivity.mMediaProjection.createVirtualDisplay("Recording Display", windowWidth, windowHeight, 50, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mInputSurface, null /* Callback */, null /* Handler */);
            } catch (SecurityException e) {
                Log.d(TAG, e.getMessage());
                showToast();
                closeAllConnection();
                return;
            }
        } else {
            showToast();
            closeAllConnection();
            return;
        }

        // Starting last means the encoder's first input comes from the mirrored display.
        mVideoEncoder.start();
    }

    /**
     * Releases the virtual display before the encoder and its surface, so nothing draws into a
     * released surface. Exceptions from stopping or releasing the encoder are logged and the
     * reference is cleared anyway.
     */
    private void releaseEncoders() {
        Log.d(TAG, "releaseEncoders()");

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }

        if (mVideoEncoder != null) {
            try {
                mVideoEncoder.stop();
                mVideoEncoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mVideoEncoder = null;
            }
        }

        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }

        mVideoBufferInfo = null;
        // Clearing the thread reference lets StartVideoEncodeThread start a new worker on the next
        // accepted video connection.
        mVideoEncoderThread = null;
    }

    /**
     * Builds both layouts, the channel and the builder, then enters the foreground. Every
     * notification update checks mBuilder for null, so this must run before any of them.
     */
    private void createNotification() {
        Log.d(TAG, "createNotification()");

        SettingsUtil.updateLanguageResources(this);

        mNotificationLayout = new RemoteViews(getPackageName(), R.layout.notification_small);
        mNotificationLayout.setTextViewText(R.id.text_view_small_notif_title, getString(R.string.app_name));
        mNotificationLayout.setTextViewText(R.id.text_view_small_notif_ready, getString(R.string.label_notification_ready));

        mNotificationLayoutExpanded = new RemoteViews(getPackageName(), R.layout.notification_large);
        mNotificationLayoutExpanded.setTextViewText(R.id.text_view_notif_app_name, getString(R.string.app_name));
        mNotificationLayoutExpanded.setTextViewText(R.id.text_view_connected_time_min, getStringDurationMinute());
        mNotificationLayoutExpanded.setTextViewText(R.id.text_view_receiver_name, mReceiverName);

        PendingIntent pendingIntent;
        Intent pushIntent = new Intent(this, SplashScreenActivity.class);
        pushIntent.setAction(Intent.ACTION_MAIN);
        pushIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification body opens the launcher activity.
        pendingIntent = PendingIntent.getActivity(this, 1, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String appName = getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel with no sound or badge, so the ongoing notice stays quiet.
            NotificationChannel notificationChannel = new NotificationChannel("one-channel", appName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(this, "one-channel");
        } else {
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentTitle(appName);
        }

        mBuilder.setSmallIcon(R.drawable.statusbar);
        // The time stays hidden until updateConnectedNotification stamps the connect time and
        // shows it.
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setShowWhen(false);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setCustomContentView(mNotificationLayout);
        // The big view starts as the small layout, and updateExpandedNotification swaps in the
        // expanded one.
        mBuilder.setCustomBigContentView(mNotificationLayout);

        PendingIntent intentPauseResume = createPauseEventIntent(this, ACTION_NOTI_PAUSE_RESUME);
        PendingIntent intentMaximize = createPauseEventIntent(this, ACTION_NOTI_MAXIMIZE);
        PendingIntent intentClose = createPauseEventIntent(this, ACTION_NOTI_CLOSE);

        // Button intents are attached only to the expanded layout, so the buttons exist only while
        // that layout is shown.
        mNotificationLayoutExpanded.setOnClickPendingIntent(R.id.image_view_notif_pause_resume, intentPauseResume);
        mNotificationLayoutExpanded.setOnClickPendingIntent(R.id.image_view_notif_maximize, intentMaximize);
        mNotificationLayoutExpanded.setOnClickPendingIntent(R.id.image_view_notif_close, intentClose);
        // Required for a started service that keeps running with the screen captured.
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Stamps the connection time so the notification shows when mirroring began.
     */
    private void updateConnectedNotification() {
        Log.d(TAG, "updateConnectedNotification()");

        if (mBuilder == null) {
            Log.e(TAG, "mBuilder is null");
            return;
        }
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setShowWhen(true);
        mBuilder.setContentText(getString(R.string.label_notif_lockscreen_state_mirroring));
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Hides the time and shows the closed text; the custom views are left as they are.
     */
    private void updateDisconnectNotification() {
        Log.d(TAG, "updateDisconnectNotification()");

        if (mBuilder == null) {
            Log.e(TAG, "mBuilder is null");
            return;
        }
        mBuilder.setShowWhen(false);
        mBuilder.setContentText(getString(R.string.label_notif_lockscreen_state_closed));
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Both collapsed and expanded views use the small layout, which has no buttons.
     */
    private void showNormalNotification() {
        Log.d(TAG, "showNormalNotification()");

        if (mBuilder == null) {
            Log.e(TAG, "mBuilder is null");
            return;
        }

        mBuilder.setCustomContentView(mNotificationLayout);
        mBuilder.setCustomBigContentView(mNotificationLayout);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Dropping the custom views makes the system show the standard title and content text, set
     * here from the connection state.
     */
    private void showLockscreenNotification() {
        Log.d(TAG, "showLockscreenNotification()");

        if (mBuilder == null) {
            Log.e(TAG, "mBuilder is null");
            return;
        }

        String text;
        if (NetworkUtils.isConnectedToReceiver()) {
            text = getString(R.string.label_notif_lockscreen_state_mirroring);
        } else {
            text = getString(R.string.label_notif_lockscreen_state_closed);
        }

        mBuilder.setContentText(text);
        mBuilder.setCustomContentView(null);
        mBuilder.setCustomBigContentView(null);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void showUnlockscreenNotification() {
        Log.d(TAG, "showUnlockscreenNotification()");
        if (NetworkUtils.isConnectedToReceiver()) {
            updateExpandedNotification();
        } else {
            showNormalNotification();
        }
    }

    /**
     * The collapsed custom view is cleared and the expanded layout becomes the big view. Icons
     * follow the pause state: a play icon while paused, a pause icon otherwise.
     */
    private void updateExpandedNotification() {
        Log.d(TAG, "updateExpandedNotification()");

        if (mBuilder == null) {
            Log.e(TAG, "mBuilder is null");
            return;
        }

        mBuilder.setCustomContentView(null);
        mBuilder.setCustomBigContentView(mNotificationLayoutExpanded);

        if (NetworkUtils.getIsPauseState()) {
            mNotificationLayoutExpanded.setImageViewResource(R.id.image_view_notif_pause_resume, ThemeUtils.getPlayImageByTheme());
            mNotificationLayoutExpanded.setImageViewResource(R.id.image_view_notif_logo, R.drawable.icon_notification_center_pause);
        } else {
            mNotificationLayoutExpanded.setImageViewResource(R.id.image_view_notif_pause_resume, ThemeUtils.getPauseImage());
            mNotificationLayoutExpanded.setImageViewResource(R.id.image_view_notif_logo, R.drawable.icon_notification_center);
        }

        mNotificationLayoutExpanded.setImageViewResource(R.id.image_view_notif_maximize, ThemeUtils.getMaximizeImage());
        mNotificationLayoutExpanded.setImageViewResource(R.id.image_view_notif_close, ThemeUtils.getDisconnectImageByTheme());

        mNotificationLayoutExpanded.setTextViewText(R.id.text_view_receiver_name, mReceiverName);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Builds a service PendingIntent for a notification button. All three share request code 0 but
     * differ in action, which is part of Intent equality, so each button keeps its own intent;
     * FLAG_UPDATE_CURRENT reuses an existing one.
     */
    private static PendingIntent createPauseEventIntent(Context context, String action) {
        Log.d(TAG, "createPauseEventIntent()");

        Intent pushIntent = new Intent();
        pushIntent.setClass(context, SenderService.class);
        pushIntent.setAction(action);
        return PendingIntent.getService(context, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * One video stream per run: set up the display and encoder, loop sending encoded buffers until
     * stopped, interrupted, at end of stream or on a codec error, then disconnect and release.
     */
    private class SendEncoderWorker implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "SendEncoderWorker run()");

            // Set before setup, so a resetVideoConnect that arrives during startDisplayManager
            // still waits for this run to finish.
            mIsAliveSendVideoThread = true;
            startDisplayManager();

            byte [] byteStream = null;

            Log.d(TAG, "Starting while...");

            // Cleared here so that a stop request from before this run does not end it.
            mStopVideoConnect = false;

            // Ends on interrupt from closeVideoConnection or on mStopVideoConnect from pause,
            // sleep or reset.
            while (!Thread.currentThread().isInterrupted() && !mStopVideoConnect) {
                long presentationTimeUs;
                int outputIndex;
                try {
                    presentationTimeUs = getMicroTime();

                    // The wait for a buffer ends after mTimeoutUs (100 ms), so the stop flag and
                    // interrupt status are checked at least that often, even on a still screen.
                    outputIndex = mVideoEncoder.dequeueOutputBuffer(mVideoBufferInfo, mTimeoutUs);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    break;
                }

                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.d(TAG, "format changed");
                } else if (outputIndex < 0) {
                    Log.d(TAG, "not sure what's going on, ignore it");
                } else {
                    ByteBuffer outputBuffer = mVideoEncoder.getOutputBuffer(outputIndex);
                    if (outputBuffer == null) {
                        Log.d(TAG, "couldn't fetch buffer at index");
                        throw new RuntimeException("couldn't fetch buffer at index " + outputIndex);
                    }

                    // The first codec-config buffer is copied into byteStream and sent through
                    // SendVideoCodecDataPacket. Setting the size to 0 keeps the same buffer from
                    // being sent again as a frame.
                    if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        if (byteStream == null) {
                            byteStream = new byte[mVideoBufferInfo.size];
                            outputBuffer.get(byteStream);
                        }
                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mVideoBufferInfo.size);
                        byteBuffer.put(outputBuffer);
                        byteBuffer.rewind();
                        mVideoConnect.SendVideoCodecDataPacket(byteStream);
                        mVideoBufferInfo.size = 0;
                    }

                    if (mVideoBufferInfo.size != 0) {
                        // Grow-only buffer. Example: frames of 30000, 20000 and 45000 bytes cause
                        // allocations only at 30000 and 45000.
                        if (mVideoBufferInfo.size > mMaxEncodingLength) {
                            mEncodingData = new byte[mVideoBufferInfo.size];
                            mMaxEncodingLength = mVideoBufferInfo.size;
                        }

                        // Limit and position cut out the valid region that BufferInfo describes,
                        // so get copies exactly size bytes.
                        outputBuffer.limit(mVideoBufferInfo.offset + mVideoBufferInfo.size);
                        outputBuffer.position(mVideoBufferInfo.offset);
                        outputBuffer.get(mEncodingData, 0, mVideoBufferInfo.size);

                        // The size is passed because mEncodingData can be longer than this frame.
                        mVideoConnect.SendAVPacket(mEncodingData, mVideoBufferInfo.size, presentationTimeUs);
                    }

                    try {
                        // Returns the buffer to the codec; without this the encoder runs out of
                        // output buffers and stalls.
                        mVideoEncoder.releaseOutputBuffer(outputIndex, false);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d(TAG, "end of stream");
                        break;
                    }
                }
            }

            // Cleanup runs after the loop whatever ended it. The alive flag is cleared last, so
            // resetVideoConnect proceeds only after the encoder is released.
            if (mVideoConnect != null) {
                mVideoConnect.AVDisconnect();
                mVideoConnect = null;
            }

            releaseEncoders();
            mIsAliveSendVideoThread = false;
        }
    }

    /**
     * High quality uses width × height × fps × 2 × 0.07; for example 1920×1080 at 24 fps gives
     * about 6967296. Low quality uses fixed rates when either side is a common HD size, and the
     * same formula with 0.042 otherwise.
     */
    private int getBitrate(int width, int height, boolean isHighQuality) {
        Log.d(TAG, "getBitrate()");
        int returnBitrate = 0;
        if (isHighQuality) {
            returnBitrate = (int) (width * height * mFrameRate * 2 * 0.07f);
        } else {
            if (width == 1920 || width == 1080 || height == 1920 || height == 1080) {
                returnBitrate = 4294304;
            } else if (width == 1280 || height == 720 || height == 1280 || width == 720) {
                returnBitrate = 2097152;
            } else {
                returnBitrate = (int) (width * height * mFrameRate * 2 * 0.042f);
            }
        }
        return returnBitrate;
    }

    /**
     * The real size includes system decorations. It stays 0×0 when no WindowManager is returned.
     */
    private Point getDefaultDisplaySize() {
        Log.d(TAG, "getDefaultDisplaySize()");
        WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getRealSize(size);
        }
        return size;
    }

    /**
     * Used by the connections to report events; they reach the ACTION_CONTROL_EVENT case of the
     * dispatcher.
     */
    public void sendControlMessage(String type) {
        Log.d(TAG, "sendControlMessage()");
        Intent intent = new Intent(ACTION_CONTROL_EVENT);
        intent.putExtra(EXTRA_CONTROL_MESSAGE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void sendControlMessage(String type, int paramInt) {
        Log.d(TAG, "sendControlMessage()");
        Intent intent = new Intent(ACTION_CONTROL_EVENT);
        intent.putExtra(EXTRA_CONTROL_MESSAGE, type);
        intent.putExtra(EXTRA_CONTROL_PARAMETER, paramInt);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends a local command with no extra to the dispatcher; the service must have registered it
     * in onCreate.
     */
    public static void sendActionToService(Context context, String action) {
        Log.d(TAG, "sendActionToService()");
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The integer goes in EXTRA_SETTINGS_VALUE, read for example by the audio output case.
     */
    public static void sendActionToService(Context context, String action, int intValue) {
        Log.d(TAG, "sendActionToService()");
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_SETTINGS_VALUE, intValue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The string goes in EXTRA_SETTINGS_VALUE, read for example by the PIN code case.
     */
    public static void sendActionToService(Context context, String action, String strValue) {
        Log.d(TAG, "sendActionToService()");
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_SETTINGS_VALUE, strValue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The extra keys must match those read in the connect case of the dispatcher.
     */
    public static void connectToReceiver(Context context, String serverAddress, int serverPort, String receiverName) {
        Log.d(TAG, "connectToReceiver()");

        Intent intent = new Intent(ACTION_SEND_COMMAND_CONNECT_TO_RECEIVER);
        intent.putExtra("serverAddress", serverAddress);
        intent.putExtra("serverPort", serverPort);
        intent.putExtra("receiverName", receiverName);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Does not wait for the worker: it sets the stop flag, interrupts it and drops the reference,
     * and the worker disconnects and releases on its own.
     */
    private void closeVideoConnection() {
        Log.d(TAG, "closeVideoConnection()");
        mStopVideoConnect = true;
        if (mVideoEncoderThread != null) {
            if (mVideoEncoderThread.isAlive()) {
                mVideoEncoderThread.interrupt();
            }
            mVideoEncoderThread = null;
        }
    }

    /**
     * Stops the reader first so it no longer sends on the connection, then disconnects, then stops
     * the recorder and closes the pipe.
     */
    private void closeAudioConnection() {
        Log.d(TAG, "closeAudioConnection()");
        stopAudioReaderThread();
        if (mAudioConnect != null) {
            mAudioConnect.AVDisconnect();
            mAudioConnect = null;
        }
        stopRecording();
    }

    private void closeControlConnection() {
        Log.d(TAG, "closeControlConnection()");
        if (mControlConnect != null) {
            mControlConnect.stop();
        }
        mControlConnect = null;
    }

    /**
     * Order: media channels, then the notification, then control, then the projection, and finally
     * the finish time. Called from both threads and callbacks, hence the lock.
     */
    private void closeAllConnection() {
        Log.d(TAG, "closeAllConnection()");
        synchronized (mLock) {
            closeVideoConnection();
            closeAudioConnection();

            updateDisconnectNotification();
            showNormalNotification();

            closeControlConnection();

            if (MainActivity.mMediaProjection != null) {
                MainActivity.mMediaProjection.stop();
                MainActivity.mMediaProjection = null;
            }

            NetworkUtils.setFinishedTime(System.currentTimeMillis());
        }
    }

    /**
     * Blocks the caller, polling every 100 ms until the worker has released its encoder; for
     * example a worker that needs 250 ms to exit costs three polls. It then opens a new video
     * connection, whose accept starts a fresh worker.
     */
    public void resetVideoConnect() {
        Log.d(TAG, "resetVideoConnect()");
        mStopVideoConnect = true;
        while (true) {
            if (!mIsAliveSendVideoThread) break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        CreateVideoConnect();
    }

    /**
     * Minutes since the connect time, rounded down. Example: 150000 ms gives 150 s and then 2
     * minutes. A stored time of 0 means not connected and gives 0.
     */
    private long getDurationMinute() {
        Log.d(TAG, "getDurationMinute()");
        long start = NetworkUtils.getConnectedTimeMillis();

        long current = System.currentTimeMillis();

        long diff = current - start;
        diff /= 1000;
        diff /= 60;

        if (start == 0) return 0;

        return diff;
    }

    /**
     * Zero minutes shows the under-one-minute label; otherwise the minute count is formatted into
     * the label.
     */
    private String getStringDurationMinute() {
        Log.d(TAG, "getStringDurationMinute()");

        long duration = getDurationMinute();
        String durationString;

        if (duration == 0) {
            durationString = getString(R.string.label_duration_under1min);
        } else {
            durationString = getString(R.string.label_duration_min, duration);
        }

        return getString(R.string.label_duration) + " " + durationString;
    }

    /**
     * Wall-clock milliseconds scaled to microseconds, so timestamps step by 1000; for example 1500
     * ms becomes 1500000.
     */
    private long getMicroTime() {
        return System.currentTimeMillis() * 1000;
    }

    /**
     * Creates a pipe and a recorder that writes AAC in ADTS form to the pipe's write end. The
     * setters follow MediaRecorder's required order: source, output format, then output file and
     * encoding parameters. Errors are logged and the recorder is returned anyway; prepare happens
     * in startAudioEncodeThread.
     */
    private MediaRecorder createMediaRecorder() {
        Log.d(TAG, "Create MediaRecorder");
        MediaRecorder audioRecorder = new MediaRecorder();

        try {
            ParcelFileDescriptor[] parcelFileDescriptors = ParcelFileDescriptor.createPipe();
            mParcelReader = new ParcelFileDescriptor(parcelFileDescriptors[0]);
            mParcelWriter = new ParcelFileDescriptor(parcelFileDescriptors[1]);

            audioRecorder.reset();
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            audioRecorder.setOutputFile(mParcelWriter.getFileDescriptor());

            audioRecorder.setAudioChannels(AUDIO_NUM_CHANNELS);
            audioRecorder.setAudioSamplingRate(AUDIO_SAMPLE_RATE_HZ);
            audioRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE_IN_BPS);
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extr) {
                    Log.e(TAG, "onError():1:" + what + "extr:" + extr);
                }
            });
            audioRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    Log.e(TAG, "onInfo():1:" + what + " extra:" + extra);
                }
            });

        } catch (IOException e) {
            Log.e(TAG, "createMediaRecorder:1:" + e.getLocalizedMessage());

        } catch (Exception e) {
            Log.e(TAG, "createMediaRecorder:2:" + e.getLocalizedMessage());
        }
        return audioRecorder;
    }

    /**
     * Opens the video channel. onConnect sends the connection packet, and an info reply with
     * result 0 starts the encoder worker. An unexpected disconnect or a connect error closes the
     * whole session.
     */
    public void CreateVideoConnect() {
        Log.d(TAG, "CreateVideoConnect()");
        mVideoConnect = new AVConnect(mServerAddress, mServerPort);
        mVideoConnect.setService(this);
        mVideoConnect.setConnectionType(Constants.CONNECTION_TYPE_VIDEO);
        mVideoConnect.setClientCallback(new AVConnect.ClientCallback() {
            @Override
            public void onMessage(byte[] data) {
                Log.d(TAG, "onMessage()");
                Log.d(TAG, "received:" + data);

                // Little-endian layout read here: type int at offset 0, size int at 4, sequence
                // long at 8, timestamp long at 16, connection type int at 24, capability int at
                // 28, result int at 32 and server type int at 36.
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

                int packet_type = buf.getInt();
                // AV channel info packet
                if (packet_type == Constants.PACKET_CMD_CONNECT_RESP) {
                    int packet_size = buf.getInt();
                    int sequence_number = (int) buf.getLong();
                    long timestamp = buf.getLong();
                    int connection_type = buf.getInt();
                    int capability = buf.getInt();
                    int result = buf.getInt();
                    int server_type = buf.getInt();

                    if (result == 0) {
                        StartVideoEncodeThread();
                        mVideoConnect.setReceiverType(server_type);
                    }
                }

            }

            @Override
            public void onConnect(Socket socket) {
                Log.d(TAG, "onConnect()");
                byte[] buf = mVideoConnect.createAVConnectionPacket(Constants.CONNECTION_TYPE_VIDEO);
                mVideoConnect.send(buf);
            }

            @Override
            public void onDisconnect(Socket socket, String message) {
                Log.d(TAG, "onDisconnect():" + message);
                // A stop requested through mStopVideoConnect is expected; any other disconnect
                // ends the session.
                if (!mStopVideoConnect) {
                    closeAllConnection();
                }
            }

            @Override
            public void onConnectError(Socket socket, String message) {
                Log.e(TAG, "onConnectError():" + message);
                // Flagged as unexpected so other code reading NetworkUtils can report it.
                closeAllConnection();
                NetworkUtils.setIsUnexpectedDisconnect(true);
            }
        });
        mVideoConnect.connect();
    }

    /**
     * Opens the audio channel the same way as video, except that an accepted reply starts the
     * recorder and reader. It does nothing when audio is off.
     */
    public void CreateAudioConnect() {
        Log.d(TAG, "CreateAudioConnect()");
        if (mOnAudio == false) {
            Log.d(TAG, "mOnAudio == false, CreateAudioConnect() ignored");
            return;
        }

        Log.d(TAG, "CreateAudioConnect()");

        mAudioConnect = new AVConnect(mServerAddress, mServerPort);
        mAudioConnect.setService(this);
        mAudioConnect.setConnectionType(Constants.CONNECTION_TYPE_AUDIO);

        mAudioConnect.setClientCallback(new AVConnect.ClientCallback() {
            @Override
            public void onMessage(byte[] data) {
                Log.d(TAG, "onMessage2()");
                Log.d(TAG, "received2:" + data);

                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

                int packet_type = buf.getInt();
                // AV channel info packet
                if (packet_type == Constants.PACKET_CMD_CONNECT_RESP) {
                    int packet_size = buf.getInt();
                    int sequence_number = (int) buf.getLong();
                    long timestamp = buf.getLong();
                    int connection_type = buf.getInt();
                    // A mismatched type is only logged; parsing and the result check continue.
                    if (connection_type != Constants.CONNECTION_TYPE_AUDIO) {
                        Log.e(TAG, "Not match connection type");
                    }

                    int type = buf.getInt();
                    int result = buf.getInt();
                    int server_type = buf.getInt();

                    if (result == 0) {
                        startAudioEncodeThread();
                        mAudioConnect.setReceiverType(server_type);
                    }
                }
            }

            @Override
            public void onConnect(Socket socket) {
                Log.d(TAG, "onConnect2()");
                byte[] byBuff = mAudioConnect.createAVConnectionPacket(Constants.CONNECTION_TYPE_AUDIO);
                mAudioConnect.send(byBuff);
            }


            @Override
            public void onDisconnect(Socket socket, String message) {
                Log.d(TAG, "onDisconnect():" + message);
                // Closes triggered by pause or the audio output setting set mStopAudioConnect
                // first, so they do not end the session.
                if (!mStopAudioConnect) {
                    closeAllConnection();
                }
            }

            @Override
            public void onConnectError(Socket socket, String message) {
                Log.e(TAG, "onConnectError():" + message);
                closeAllConnection();
                NetworkUtils.setIsUnexpectedDisconnect(true);
            }
        });
        mAudioConnect.connect();
    }

    public void StartVideoEncodeThread() {
        Log.d(TAG, "StartVideoEncodeThread()");
        // Prevents a second worker if another accepting info packet arrives while one is running.
        // closeVideoConnection and releaseEncoders clear the reference.
        if (mVideoEncoderThread == null) {
            mVideoEncoderThread = new Thread(new SendEncoderWorker(), "Encoder Thread");
            mVideoEncoderThread.start();
        }
    }

    /**
     * Creates the recorder and pipe, sends the audio codec packet and starts the reader thread
     * before prepare and start, so the pipe is drained from the first write. A recorder that fails
     * to start leaves the reader polling an empty pipe until it is stopped.
     */
    public void startAudioEncodeThread() {
        Log.d(TAG, "startAudioEncodeThread()");
        mMediaRecorder = createMediaRecorder();

        mAudioConnect.SendAudioCodecDataPacket(null);

        FileInputStream iPcmAudioStream = new FileInputStream(mParcelReader.getFileDescriptor());
        mStopAudioConnect = false;
        mAudioReaderThread = new Thread() {
            @Override
            public void run() {
                byte[] data = new byte[4096];

                int size = 0;
                // Drops the first chunks. With skipCount 60, reads 1 to 60 count down to 0, read
                // 61 sets skipped, and read 62 is the first one sent.
                int skipCount = 60;

                boolean skipped = false;
                try {
                    while (!Thread.currentThread().isInterrupted() && !mStopAudioConnect) {
                        // available() lets the loop avoid blocking in read, so a stop flag or an
                        // interrupt is seen within about 10 ms.
                        if (iPcmAudioStream.available() > 0) {
                            size = iPcmAudioStream.read(data);

                            long presentationTimeUs = getMicroTime();

                            // the first chunks read from the pipe are dropped
                            if (skipped) {
                                mAudioConnect.SendAVPacket(data, size, presentationTimeUs);

                            } else if (skipCount != 0) {
                                skipCount--;
                            } else {
                                skipped = true;
                            }

                            Log.d(TAG, "size:" + size);

                        } else {
                            sleep(10);
                        }
                    }

                } catch (InterruptedException e) {
                    Log.d(TAG, "startAudioEncodeThread:1:" + e.getLocalizedMessage());

                } catch (IOException e) {
                    Log.e(TAG, "startAudioEncodeThread:2:" + e.getLocalizedMessage());

                } catch (NullPointerException e) {
                    Log.e(TAG, "startAudioEncodeThread:3:" + e.getLocalizedMessage());

                } finally {
                    Log.d(TAG, "mAudioReaderThread finished.");
                }
            }
        };
        mAudioReaderThread.start();

        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "startAudioEncodeThread0:" + e.getLocalizedMessage());

        } catch (IllegalStateException e) {
            Log.e(TAG, "startAudioEncodeThread1:" + e.getLocalizedMessage());
            // Start failing with an illegal state is reported to the user through mHandler,
            // because this can run off the main thread.
            mHandler.post(new ToastRunnable("Cannot record. Recording or recording related function may be in use by another application."));

        } catch (Exception e) {
            Log.e(TAG, "startAudioEncodeThread2:" + e.getLocalizedMessage());
        }
    }

    /**
     * Releases the recorder and closes both pipe ends, and nulls mMediaRecorder even when closing
     * fails.
     */
    private void stopRecording() {
        if (mMediaRecorder != null) {
            try {
                // A recorder that never started, or got no data yet, throws here; it is released
                // all the same.
                try {
                    // On API 24+ a recorder paused by the pause command is resumed first, so that
                    // stop acts on a recording recorder.
                    if (NetworkUtils.getIsPauseState() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mMediaRecorder.resume();
                    }

                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    Log.e(TAG, "stopRecording:" + e.getLocalizedMessage());
                }
                mMediaRecorder.release();

                if (mParcelReader != null) {
                    mParcelReader.close();
                    mParcelReader = null;
                }

                if (mParcelWriter != null) {
                    mParcelWriter.close();
                    mParcelWriter = null;
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "startAudioEncodeThread:" + e.getLocalizedMessage());

            } catch (IOException e) {
                Log.e(TAG, "startAudioEncodeThread2:" + e.getLocalizedMessage());

            } finally {
                mMediaRecorder = null;
            }
        }
    }

    /**
     * Interrupts the reader and drops the reference. It does not wait; the loop ends on its next
     * check.
     */
    private void stopAudioReaderThread() {
        if (mAudioReaderThread != null) {
            mAudioReaderThread.interrupt();
            mAudioReaderThread = null;
        }
    }


    /**
     * Below API 23 permissions are granted at install, so this returns true. Otherwise each entry
     * in PERMISSIONS, here only RECORD_AUDIO, must be granted.
     */
    private boolean arePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : PERMISSIONS) {
                int selfPermission = checkSelfPermission(permission);
                if (selfPermission != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission is not granted: " + permission);
                    return false;
                }
            }
        }
        return true;
    }

}
