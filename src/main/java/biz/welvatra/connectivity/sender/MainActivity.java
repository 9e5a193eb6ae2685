/*
 * Lists screen-mirroring receivers found over SSDP, lets the user pick one, asks Android for
 * screen-capture permission and then opens ConnectingActivity with the receiver's address, port
 * and name. Each resume builds an SSDP discoverer and starts a scan. A Timer then posts a rescan
 * to the UI handler every 5 s, and each scan posts a "done" message 3 s later that hides the
 * progress indicators and drops devices unseen for 30 s. New device locations are fetched once
 * with Volley and cached in the static NetworkUtils.mSsdpDevices map, while searchedDeviceList
 * holds the sorted rows the adapter shows. SSDP bye notices and expiry mark cached devices
 * inactive and remove their rows.
 */
package biz.welvatra.connectivity.sender;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import biz.welvatra.connectivity.sender.dialog.NoticeDialogFragment;
import biz.welvatra.connectivity.sender.ssdplib.SsdpDevice;
import biz.welvatra.connectivity.sender.ssdplib.SsdpNotifyReciver;
import biz.welvatra.connectivity.sender.util.Log;
import biz.welvatra.connectivity.sender.util.NetworkUtils;
import biz.welvatra.connectivity.sender.util.ReceiverAddress;
import biz.welvatra.connectivity.sender.util.SAppUtil;
import biz.welvatra.connectivity.sender.util.SettingsUtil;
import biz.welvatra.connectivity.sender.util.ThemeUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the row click target, the swipe-to-refresh target and the discovery callback for the
 * SSDP discoverer it creates in initialize.
 */
public class MainActivity extends AppCompatActivity
        implements ClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        UrlDeviceDiscoverer.UrlDeviceDiscoveryCallback {
    /**
     * Serves both as the log tag and as the Volley request tag, so onStop's cancelAll(TAG) drops
     * every pending description fetch made here.
     */
    static final String TAG = "MainActivity";

    /**
     * Values for Message.what on mHandler; MSG_TYPE_REFRESH is never a what and is only carried in
     * arg1.
     */
    private static final int MESSAGE_GET_RECEIVER_LIST = 1;
    private static final int MESSAGE_DONE_ANIMATION = 3;
    private static final int MSG_TYPE_REFRESH = 100;
    /** Tags the delayed end of a scan on mHandler. */
    private static final Object SCAN_DONE = new Object();

    /**
     * Request code for the capture-permission screen; it shares the value 1 with
     * MESSAGE_GET_RECEIVER_LIST, but the two live in separate namespaces.
     */
    private final static int REQUEST_MEDIA_PROJECTION = 1;
    /**
     * Expiry age in milliseconds (30,000) for a cached device's saved time, checked each time a
     * scan's done message is handled.
     */
    private static final int TIMEOUT_DELETE_ITEM = 30 * 1000;

    /**
     * Static flag read in onResume: when true, the activity finishes and clears it; onCreate also
     * clears it.
     */
    static boolean mFinishApp = false;

    /**
     * Set by setUpMediaProjection from the granted capture result; static and package-visible so
     * other classes in the package can read it.
     */
    static MediaProjection mMediaProjection;
    /**
     * Assigned in onCreate and set to null in onDestroy, so any reader must check for null.
     */
    public static LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Created during construction on the main thread, so its messages and posted runnables run on
     * the UI thread; MyHandler keeps only a weak reference to this activity.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Both are recreated in each onResume and cancelled in onPause and onDestroy.
     */
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Target of the last selected receiver; if a click finds no active device, the previous
     * address and port (port 9500 at first) are sent.
     */
    private String mIpAddress;
    private SsdpNotifyReciver mSsdpNotifyReceiver;
    private int mServerPort = 9500;

    private MediaProjectionManager mMediaProjectionManager;
    private TextView textViewSelectReceiver;
    ProgressBar progressBar;

    /**
     * The capture-permission result kept so setUpMediaProjection can turn it into a
     * MediaProjection.
     */
    private int mResultCode;
    private Intent mResultData;

    /**
     * Friendly name from the clicked row, passed on to ConnectingActivity.
     */
    private String mReceiverName;

    private RequestQueue mRequestQueue;

    /**
     * Wall-clock time in milliseconds of the latest restartScan, exposed by getScanStartTime.
     */
    private long mScanStartTime;
    private List<UrlDeviceDiscoverer> mUrlDeviceDiscoverers;
    private List<UrlDeviceDiscoveryListener> mUrlDeviceDiscoveryListeners;

    // SwipeRefreshLayout
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set from Wi-Fi state broadcasts and from IP address lookups; when true, startScan leaves the
     * progress bar hidden.
     */
    private boolean mIsNoInternetConnection;
    /**
     * True from a swipe refresh until a done message handles it; while set, timer ticks post
     * nothing, so the swipe's scan is not restarted under it.
     */
    private boolean mMessageFromRefresh = false;
    /**
     * elapsedRealtime of the last accepted row click, used for the 2-second debounce in
     * itemClicked.
     */
    private long mLastClickTime = 0;

    private MyAdapter myAdapter;

    /**
     * Only ENABLED and DISABLED change the connection flag; the transitional ENABLING and
     * DISABLING states leave it as it was.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    // A missing extra reads as 0, which is WifiManager.WIFI_STATE_DISABLING, so
                    // the flag stays unchanged.
                    final int what = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                    Log.d(TAG, "onReceive: " + what);

                    switch (what) {
                        case WifiManager.WIFI_STATE_ENABLING:
                            break;

                        case WifiManager.WIFI_STATE_ENABLED:
                            mIsNoInternetConnection = false;
                            break;

                        case WifiManager.WIFI_STATE_DISABLING:
                            break;

                        case WifiManager.WIFI_STATE_DISABLED:
                            mIsNoInternetConnection = true;
                            break;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the shared connection state so a new launch does not report a disconnect left
        // over from an earlier session.
        mFinishApp = false;

        NetworkUtils.setConnectedToReceiver(false);
        NetworkUtils.setIsUnexpectedDisconnect(false);
        NetworkUtils.setClosedType(NetworkUtils.ClosedType.CLOSED_TYPE_NOT_CONNECTED);

        ThemeUtils.setDefaultThemeId(this);

        int currentThemeId = ThemeUtils.getOverlayColor();
        // The theme overlay is applied before setContentView so the inflated views pick up its
        // colors.
        getTheme().applyStyle(currentThemeId, true);

        SettingsUtil.updateLanguageResources(this);

        setTitle(R.string.app_name);
        setContentView(R.layout.activity_main);

        textViewSelectReceiver = findViewById(R.id.text_view_select_receiver);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is given the same list object that addSearchedDeviceList and
        // removeSearchedDeviceList change, so notifyDataSetChanged is enough to refresh the rows.
        myAdapter = new MyAdapter(searchedDeviceList);
        recyclerView.setAdapter(myAdapter);
        myAdapter.setClickListener(this);

        progressBar = findViewById(R.id.find_device_progress);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The manager is only fetched on Lollipop and later, because MediaProjection does not
            // exist before that.
            mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        }

        //create LocalBroadcastManager instance
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(mBroadcastReceiver, filter);

        // The SSDP notify listener is built only when the device has an IP address; otherwise the
        // flag records that there is no connection.
        InetAddress inetAddress = getInetAddress();
        if (inetAddress != null) {
            initSsdpNotifyReceiver(inetAddress);
            mIsNoInternetConnection = false;
        } else {
            mIsNoInternetConnection = true;
        }

        mSwipeRefreshLayout = findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_background);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.swipe_refresh_icon, R.color.swipe_refresh_icon, R.color.swipe_refresh_icon);

        Intent intent = new Intent(this, SenderService.class);
        // On Android O and later the service has to be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // This activity owns the queue and stops it in onDestroy.
        mRequestQueue = Volley.newRequestQueue(this);

        // Runs last so the help screen opens on top of the finished main layout.
        checkShowTutorial();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_manual_connect:
                // NO_HISTORY is set only on Android N and later; on older versions the
                // manual-connect screen stays in the back stack.
                Intent intent = new Intent(this, ManualConnectActivity.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                }
                startActivity(intent);
                break;
            case R.id.menu_about:
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                break;
            case R.id.menu_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;
            case R.id.menu_close:
                // Tells SenderService to close before finishing; onDestroy sends the same close
                // action again.
                sendCloseAction();
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume()");

        // initialize builds the discoverer list and runs the first scan, which must exist before
        // the 5-second timer can call restartScan.
        initialize();

        startSearchDevice();

        // May build a new SsdpNotifyReciver for the current address, which is then started just
        // below.
        updateInternetConnection();

        updateReceiverTextMessage();

        if (mSsdpNotifyReceiver != null) {
            mSsdpNotifyReceiver.start();
        }

        // Applies a language change made in settings: an empty custom language means the system
        // locale is used, and the views and menu created under the old locale are refreshed.
        if (SettingsUtil.isNeedRefreshLanguage()) {
            String langCustom = SettingsUtil.getLanguage(MainActivity.this);
            String language = langCustom.isEmpty()
                ? SettingsUtil.getSystemLocaleLanguage()
                : langCustom;

            SettingsUtil.updateLocaleResources(MainActivity.this, language);
            setTitle(R.string.app_name);
            textViewSelectReceiver.setText(R.string.select_receiver);
            invalidateOptionsMenu();
            SettingsUtil.setNeedRefreshLanguage(false);
        }

        if (SettingsUtil.isNeedRefreshTheme()) {
            ThemeUtils.setStatusbarColorNormal(this);

            int colorId = ThemeUtils.getColorId();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(getDrawable(colorId));
                }
            }

            // Rebuilding the rows from the active cached devices makes the adapter bind them again
            // in the new theme.
            if (searchedDeviceList.size() != 0) {
                searchedDeviceList.clear();
                addAll2ReceiverList();
            }

            SettingsUtil.setNeedRefreshTheme(false);
        }

        AppUtilities.activityResumed();
        // Only one message is shown, in this order: no network, unexpected disconnect, closed by
        // the remote side; the flags are then reset so it is not shown again on the next resume.
        if (!AppUtilities.isNetworkOk(this)) {
            AppUtilities.checkWifiOnOff(this);
        } else if (NetworkUtils.isUnexpectedDisconnect()) {
            Toast.makeText(this, R.string.label_title_unknown_connection_lost, Toast.LENGTH_SHORT).show();
        } else if (NetworkUtils.getCloseType() == NetworkUtils.ClosedType.CLOSED_TYPE_REMOTE) {
            Toast.makeText(this, R.string.message_connection_was_disconnected, Toast.LENGTH_SHORT).show();
        }

        NetworkUtils.setIsUnexpectedDisconnect(false);
        NetworkUtils.setClosedByUser(false);
        NetworkUtils.setClosedType(NetworkUtils.ClosedType.CLOSED_TYPE_NOT_CONNECTED);

        // The flag is cleared after finish() so the next instance starts normally.
        if (mFinishApp) {
            finish();
            mFinishApp = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause()");

        AppUtilities.activityPaused();
        // Stops the 5-second timer, the running scan and its pending done message, so no rescans
        // or list changes happen while the activity is hidden.
        stopSearchDevice();

        stopScan();

        mMessageFromRefresh = false;

        if (mSsdpNotifyReceiver != null) {
            mSsdpNotifyReceiver.stop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending description fetches are dropped; those devices are listed only after they are
        // discovered again and fetched anew.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(TAG);
        }
    }

    @Override
    public void itemClicked(View view, int position, final String name) {
        // Clicks within 2,000 ms of the last accepted one are ignored; for example, with an
        // accepted click at 10,000 ms, a click at 11,500 is dropped and one at 12,000 goes
        // through.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        mReceiverName = name;

        // Time since NetworkUtils' recorded finish time, used to keep a new capture from starting
        // too soon after the last session.
        long diff = System.currentTimeMillis() - NetworkUtils.getFinishedTime();

        //capture should be more than 1.5 sec after
        if (diff < 1500) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The device is looked up after the delay, so one that went inactive in the
                    // meantime is not found and the previous address and port are used.
                    SsdpDevice device = findSsdpDeviceByFriendlyName(name);
                    if (device != null) {
                        String url = device.getPresentationURL();
                        ReceiverAddress receiverAddress = new ReceiverAddress();
                        // The receiver's host and port come from the device's presentation URL.
                        receiverAddress.parseServerUrl(url);
                        mIpAddress = receiverAddress.getAddress();
                        mServerPort = receiverAddress.getPort();
                    }

                    startScreenCapture();
                }
            }, 1500);
        } else {
            SsdpDevice device = findSsdpDeviceByFriendlyName(name);
            if (device != null) {
                String url = device.getPresentationURL();
                ReceiverAddress receiverAddress = new ReceiverAddress();
                receiverAddress.parseServerUrl(url);
                mIpAddress = receiverAddress.getAddress();
                mServerPort = receiverAddress.getPort();
            }

            startScreenCapture();
        }
    }

    /**
     * This function start screen capture
     */
    public void startScreenCapture() {
        // The user's answer comes back in onActivityResult under REQUEST_MEDIA_PROJECTION.
        startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the capture-permission result is handled here; a denied request leaves no
        // projection and opens no connection screen.
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            return;
        }

        if (resultCode != RESULT_OK) {
            Log.i(TAG, "User cancelled");
            return;
        }

        // The connection screen gets its target from extras, while the projection itself is shared
        // through the static mMediaProjection assigned later in this same call.
        Intent intent = new Intent(this, ConnectingActivity.class);

        intent.putExtra("receiverAddress", mIpAddress);
        intent.putExtra("receiverPort", mServerPort);
        intent.putExtra("receiverName", mReceiverName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        Log.i(TAG, "Starting screen capture");

        mResultCode = resultCode;
        mResultData = data;
        setUpMediaProjection();
    }

    private void setUpMediaProjection() {
        // Uses the saved result code and data, so it must run after onActivityResult has stored
        // them.
        mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
    }

    @Override
    protected void onDestroy() {
        // Order of teardown: stop Wi-Fi broadcasts, tell the service to close, drop the shared
        // broadcast manager, stop the timer and then stop the service itself.
        unregisterReceiver(mBroadcastReceiver);

        sendCloseAction();
        mLocalBroadcastManager = null;

        stopSearchDevice();

        stopService(new Intent(this, SenderService.class));

        searchedDeviceList.clear();
        // Each creation makes its own queue, so this one's dispatcher threads end with it.
        mRequestQueue.stop();

        super.onDestroy();
    }

    /*RECEIVER SEARCH*/
    private void startSearchDevice() {
        // The task runs on the Timer's own thread, so it only posts a message and the rescan
        // itself happens on the UI thread in MyHandler.
        mTimer = new Timer();//タイマーのインスタンス生成
        mTask = new TimerTask() {
            @Override
            public void run() {
                if (mMessageFromRefresh) {
                    return;
                }
                Message message = mHandler.obtainMessage(MESSAGE_GET_RECEIVER_LIST);
                mHandler.sendMessage(message);
            }
        };

        // The first tick comes 5,000 ms after scheduling and then every 5,000 ms; each tick
        // restarts the scan unless a swipe refresh is in progress.
        mTimer.schedule(mTask, 5000, 5000); // タイマースケジュールを設定＆開始

    }

    /**
     * Both the timer and its task are cancelled, so a Timer that has been cancelled cannot be
     * reused and startSearchDevice builds a new one.
     */
    public void stopSearchDevice() {
        if (mTimer != null) {
            mTimer.cancel();        // タイマーのキャンセル
        }

        if (mTask != null) {
            mTask.cancel();
        }
    }

    /**
     * Returns the first active cached device whose friendly name equals the given name, or null;
     * when two devices share a name, the map's iteration order decides which one is returned.
     */
    private SsdpDevice findSsdpDeviceByFriendlyName(String name) {
        SsdpDevice ret = null;
        for (SsdpDevice dev : NetworkUtils.mSsdpDevices.values()) {
            if (dev.isActive() && dev.getFriendlyName().equals(name)) {
                ret = dev;
                break;
            }
        }
        return ret;
    }

    /**
     * Matches on USN among active devices only, which is the identifier an SSDP bye notice
     * carries.
     */
    private SsdpDevice findSsdpDeviceByUsn(String usn) {
        SsdpDevice ret = null;
        for (SsdpDevice dev : NetworkUtils.mSsdpDevices.values()) {
            if (dev.isActive()) {
                if (dev.getUSN().equals(usn)) {
                    ret = dev;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * The device stays in the cache but is marked inactive, so if it is seen again,
     * onUrlDeviceDiscovered relists it without fetching its description again.
     */
    private void removeDeviceItem(@NonNull SsdpDevice dev) {
        removeSearchedDeviceList(dev.getFriendlyName(), dev.getUDN());

        dev.setActive(false);
        myAdapter.notifyDataSetChanged();
    }

    /**
     * The weak reference lets a destroyed activity be collected while messages for it are still
     * queued; such messages are then ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        private MyHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity activity = mActivity.get();

            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_DONE_ANIMATION:
                    // The indicators are hidden when no refresh is pending, or when this done
                    // message belongs to the refresh scan, which also clears the refresh flag.
                    if (!activity.mMessageFromRefresh || (msg.arg1 == MSG_TYPE_REFRESH)) {
                        activity.progressBar.setVisibility(View.INVISIBLE);
                        activity.mSwipeRefreshLayout.setRefreshing(false);
                        activity.mMessageFromRefresh = false;
                    }

                    // Expiry runs after every scan, whether or not the indicators were hidden.
                    activity.removeExpiredReceiverList();
                    break;

                case MESSAGE_GET_RECEIVER_LIST:
                    activity.restartScan();
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // The flag, not arg1, marks the scan as a refresh: the handler ignores arg1 for this
        // message, and startScan's done runnable reads the flag when it fires.
        mMessageFromRefresh = true;

        Message message = mHandler.obtainMessage(MESSAGE_GET_RECEIVER_LIST);
        message.arg1 = MSG_TYPE_REFRESH;            //arg1 is int
        mHandler.sendMessage(message);
    }

    /**
     * The help screen opens only when the installed version code is higher than the stored one,
     * and storing the new code means it opens once per upgrade.
     */
    private void checkShowTutorial() {
        int oldVer = SettingsUtil.getVersionCode(this);
        int newVer = SAppUtil.getAppVersionCode(this);
        if (newVer > oldVer) {
            Intent intent = new Intent(MainActivity.this, HelpActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            SettingsUtil.putVersionCode(this, newVer);
        }
    }

    public void showUnexpectedDisconnectNoticeDialog() {
        // Create an instance of the dialog fragment and show it
        DialogFragment dialog = new NoticeDialogFragment();
        // Not cancelable, so the user has to dismiss the notice through the dialog's own controls.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), null);
    }

    private void initialize() {
        // Rebuilt on every resume; the listener list is replaced with an empty one, so listeners
        // added earlier must be added again.
        mUrlDeviceDiscoverers = new ArrayList<>();
        mUrlDeviceDiscoverers.add(new SsdpUrlDeviceDiscoverer(this));

        for (UrlDeviceDiscoverer d : mUrlDeviceDiscoverers) {
            d.setCallback(this);
        }

        mUrlDeviceDiscoveryListeners = new ArrayList<>();

        restartScan();
    }

    /**
     * Notifies every registered listener in the order they were added.
     */
    private void triggerCallback() {
        for (UrlDeviceDiscoveryListener l : mUrlDeviceDiscoveryListeners) {
            l.onUrlDeviceDiscoveryUpdate();
        }
    }

    public void addCallback(UrlDeviceDiscoveryListener l) {
        mUrlDeviceDiscoveryListeners.add(l);
    }

    public void removeCallback(UrlDeviceDiscoveryListener l) {
        mUrlDeviceDiscoveryListeners.remove(l);
    }

    public long getScanStartTime() {
        return mScanStartTime;
    }

    /**
     * Each discoverer starts scanning, then a done message is posted 3,000 ms later on the uptime
     * clock, tagged with SCAN_DONE.
     */
    private void startScan() {
        for (UrlDeviceDiscoverer urlDeviceDiscoverer : mUrlDeviceDiscoverers) {
            urlDeviceDiscoverer.startScan();
        }

        // With no connection the scan still runs, but no progress bar is shown.
        if (!mIsNoInternetConnection) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Posted on mHandler with SCAN_DONE, so stopScan drops it if the scan stops first.
        mHandler.postAtTime(new Runnable() {
            public void run() {

                // The refresh marker is chosen when the runnable fires, not when it is posted.
                Message message = mHandler.obtainMessage(MESSAGE_DONE_ANIMATION);
                if (mMessageFromRefresh) {
                    message.arg1 = MSG_TYPE_REFRESH;
                }
                mHandler.sendMessage(message);

            }
        }, SCAN_DONE, SystemClock.uptimeMillis() + 3000);
    }

    private void stopScan() {
        // Removes both the pending done runnable and any done message already queued, so a stopped
        // scan cannot hide indicators or expire devices.
        mHandler.removeCallbacksAndMessages(SCAN_DONE);
        mHandler.removeMessages(MESSAGE_DONE_ANIMATION);
        for (UrlDeviceDiscoverer urlDeviceDiscoverer : mUrlDeviceDiscoverers) {
            urlDeviceDiscoverer.stopScan();
        }
    }

    public void restartScan() {
        stopScan();

        // Wall-clock start time, set before the new scan starts.
        mScanStartTime = new Date().getTime();
        startScan();
    }

    @Override
    public void onUrlDeviceDiscovered(final SsdpDevice ssdpDevice) {
        // The location URL serves as the cache key in NetworkUtils.mSsdpDevices.
        final String id = ssdpDevice.getLocation();
        Log.d(TAG, "onUriDeviceDiscovered:" + id);
        SsdpDevice dev = NetworkUtils.mSsdpDevices.get(id);
        // For an unknown location, the device description XML is fetched first; the device is
        // listed and cached only when the fetch succeeds, and a failed fetch is only logged.
        if (dev == null) {
            // Devices with a null or empty location are skipped, since there is nothing to fetch
            // or key on.
            if ((id != null) && !id.isEmpty()) {
                StringRequest stringRequest = new StringRequest(Request.Method.GET, id,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String xml) {
                                // Volley delivers the response on the main thread; the parsed XML
                                // fills in fields such as the friendly name and UDN before the
                                // device is listed.
                                ssdpDevice.update(xml);
                                ssdpDevice.setSavedTime();
                                add2ReceiverList(ssdpDevice);
                                NetworkUtils.mSsdpDevices.put(id, ssdpDevice);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "onErrorResponse: " + error.getLocalizedMessage());
                    }
                });

                stringRequest.setTag(TAG);
                mRequestQueue.add(stringRequest);
            }
        } else {
            // For a known location, the saved time is renewed so expiry restarts its count, and
            // the device is reactivated if a bye or expiry had deactivated it.
            dev.setSavedTime();
            add2ReceiverList(dev);
        }
    }

    private void add2ReceiverList(@NonNull final SsdpDevice ssdpDevice) {
        // Marking the device active and changing the adapter's list both happen on the UI thread,
        // the same thread as removals and expiry.
        runOnUiThread(new Runnable() {
            public void run() {

                ssdpDevice.setActive(true);
                addSearchedDeviceList(ssdpDevice.getFriendlyName(), ssdpDevice.getUDN(), ssdpDevice.getRequiredPin());
                myAdapter.notifyDataSetChanged();
            }
        });
    }

    private void addAll2ReceiverList() {
        // Only active devices are relisted; expired and departed ones stay cached but unlisted.
        for (SsdpDevice dev : NetworkUtils.mSsdpDevices.values()) {
            if (dev.isActive()) {
                addSearchedDeviceList(dev.getFriendlyName(), dev.getUDN(), dev.getRequiredPin());
            }
        }

        myAdapter.notifyDataSetChanged();
    }

    /**
     * Callback type used by addCallback and removeCallback; triggerCallback calls
     * onUrlDeviceDiscoveryUpdate on each listener.
     */
    public interface UrlDeviceDiscoveryListener {
        void onUrlDeviceDiscoveryUpdate();
    }

    /**
     * A device whose saved time is 100,000 ms is removed at 131,000 ms (31,000 > 30,000), while at
     * exactly 130,000 ms it is kept.
     */
    private void removeExpiredReceiverList() {
        for (SsdpDevice dev : NetworkUtils.mSsdpDevices.values()) {
            if (dev.isActive()) {
                long now = System.currentTimeMillis();

                if (now - dev.getSavedTime() > TIMEOUT_DELETE_ITEM) {
                    removeDeviceItem(dev);
                }
            }
        }
    }

    /**
     * Runs on each resume and builds a new notify receiver whenever an address is found.
     */
    private void updateInternetConnection() {
        InetAddress inetAddress = getInetAddress();
        if (inetAddress != null) {
            initSsdpNotifyReceiver(inetAddress);
            mIsNoInternetConnection = false;
        } else {
            mIsNoInternetConnection = true;
        }
    }

    @Nullable
    private InetAddress getInetAddress() {
        InetAddress inetAddress = null;
        try {
            inetAddress = NetworkUtils.getIpAddress(this);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return inetAddress;
    }

    private void initSsdpNotifyReceiver(InetAddress inetAddress) {
        try {
            // A bye notice removes the device's row and marks it inactive; a failure to open the
            // listener is only printed and leaves the previous receiver in the field.
            mSsdpNotifyReceiver = new SsdpNotifyReciver(inetAddress, this, new SsdpNotifyReciver.OnByeListener() {
                @Override
                public void OnBye(String usn) {
                    SsdpDevice dev = findSsdpDeviceByUsn(usn);
                    if (dev != null) {
                        removeDeviceItem(dev);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateReceiverTextMessage() {
        // Sets the prompt from resources so it follows the current locale.
        textViewSelectReceiver.setText(getString(R.string.select_receiver));
    }

    /**
     * Writes this process's error-level logcat output to a timestamped file under a logs folder:
     * on external storage when it is removable, and in the app's private files directory
     * otherwise.
     */
    private void saveLog(Context context) {
        try {
            File path;
            if (Environment.isExternalStorageRemovable()) {
                path = new File(Environment.getExternalStorageDirectory() + "/AndroidConnectivitySender");
            } else {
                path = new File(context.getFilesDir(), "");
            }
            File logDir = new File(path + "/logs");
            //Log File Name
            Calendar calendar = Calendar.getInstance();
            // The pattern yyyyMMdd-HHmmss gives names such as log-<date>-<time>.txt, one file per
            // call down to the second.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");

            File logFile = new File(logDir, "log-" + df.format(calendar.getTime()) + ".txt");
            if (!path.exists()) {
                path.mkdir();
            }
            if (!logDir.exists()) {
                logDir.mkdir();
            }
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            //check permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The permission request is asynchronous, so the logcat command below starts
                // without waiting for the answer.
                ActivityCompat.requestPermissions(this, perms, 1);
            }
            // The logcat filter keeps only this app's PID, and -f makes logcat write to the file
            // directly.
            Runtime.getRuntime().exec("logcat --pid " + android.os.Process.myPid() + " *:E -f " + logFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendCloseAction() {
        // Delivers the close command to SenderService; this is used both by the Close menu item
        // and by onDestroy.
        SenderService.sendActionToService(this, SenderService.ACTION_SEND_COMMAND_CLOSE);
    }

    /**
     * Backs the adapter, and its own lock guards every change.
     */
    private List<SearchedDevice> searchedDeviceList = new ArrayList<>();
    private Comparator<SearchedDevice> compareDeviceList = new Comparator<SearchedDevice>() {
        @Override
        public int compare(SearchedDevice lhs, SearchedDevice rhs) {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            return lhs.name.compareTo(rhs.name);
        }
    };

    /**
     * One row in the receiver list, identified by its name together with its UDN.
     */
    public class SearchedDevice {
        public String name;
        public String uuid;
        public boolean pinRequired;

        public SearchedDevice(String name, String uuid, boolean pinRequired) {
            this.name = name;
            this.uuid = uuid;

            this.pinRequired = pinRequired;
        }

        /*UTF8*/
        public String getUtf8Name() {
            try {
                return new String(this.name.getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "string encoding failed: " + e);
                return this.name;
            }
        }
    }

    /**
     * Null names or UUIDs are ignored, and the PIN flag is true only for "true" in any letter
     * case; an existing entry with the same name and UUID only has its PIN flag updated.
     */
    private void addSearchedDeviceList(String name, String uuid, String strPinUsed) {
        if (name == null || uuid == null) {
            return;
        }

        boolean pinUsed = false;

        if (strPinUsed != null && strPinUsed.compareToIgnoreCase("true") == 0) {
            pinUsed = true;
        }

        Log.v(TAG, String.format("ADD: %s %s (%b)", name, strPinUsed, pinUsed));

        synchronized (searchedDeviceList) {
            for (SearchedDevice dev : searchedDeviceList) {
                if (dev.name.compareTo(name) == 0 && dev.uuid.compareTo(uuid) == 0) {
                    if (dev.pinRequired != pinUsed) {
                        dev.pinRequired = pinUsed;
                    }

                    return;
                }
            }

            // An entry whose UUID matches but whose name differs is added as a new row; sorting by
            // name after each insert keeps the adapter's order stable.
            searchedDeviceList.add(new SearchedDevice(name, uuid, pinUsed));
            Collections.sort(searchedDeviceList, compareDeviceList);
        }

    }

    /**
     * Only an entry that matches both the name and the UUID is removed.
     */
    private void removeSearchedDeviceList(String name, String uuid) {
        if (name == null || uuid == null) {
            return;
        }

        Log.v(TAG, String.format("REM: %s", name));

        synchronized (searchedDeviceList) {
            for (SearchedDevice dev : searchedDeviceList) {
                if (dev.name == null || dev.uuid == null) {
                    continue;
                }

                if (dev.name.compareTo(name) == 0 && dev.uuid.compareTo(uuid) == 0) {
                    // The loop breaks right after the removal, which avoids a
                    // ConcurrentModificationException from the for-each iterator and removes at
                    // most one entry.
                    searchedDeviceList.remove(dev);
                    break;
                }
            }
            Collections.sort(searchedDeviceList, compareDeviceList);
        }
    }
}
