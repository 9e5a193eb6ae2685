/*
 * Shows the screen for an active connection to a receiver: a four-row action list (hide,
 * pause/resume, maximize, close), an animated indicator and an elapsed-minutes label. Row taps and
 * menu items become command actions sent to SenderService. Pause and resume responses come back as
 * local broadcasts, which re-enable the pause row and redraw the paused or running look. While
 * resumed, a Timer posts to a static Handler once a second, and the Handler rewrites the duration
 * label on the main thread. onResume also reapplies language and theme changes and finishes the
 * activity when NetworkUtils reports no receiver connection.
 */
package biz.welvatra.connectivity.sender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.welvatra.connectivity.sender.util.Log;
import biz.welvatra.connectivity.sender.util.NetworkUtils;
import biz.welvatra.connectivity.sender.util.SettingsUtil;
import biz.welvatra.connectivity.sender.util.ThemeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectedActivity extends AppCompatActivity implements ClickListener {

    static final String TAG = "ConnectedActivity";
    /**
     * Created in the field initializer, so on the thread that builds the activity. The handler
     * keeps only a weak reference, so a queued tick cannot keep a destroyed activity reachable.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Created in startUpdateDuration and cancelled and nulled in stopUpdateDuration. The
     * onResume/onPause pairing keeps at most one running.
     */
    Timer mTimer;
    private TimerTask mTimerTask;
    private Toolbar mToolbar;
    /**
     * The adapter holds this same list, so changes here show up after a notify call. Indexes 0–3
     * mean hide, pause/resume, maximize and close, and both itemClicked and the adapter's bind
     * dispatch on those indexes.
     */
    private List<String> mRecyclerViewItems = new ArrayList<>();
    private AnimationDrawable mFrameAnimation;
    private TextView mTextViewDuration;
    private long mConnectedTimeMillis;
    private AppBarLayout appBarLayout;
    private LinearLayout linearLayoutPause;
    private ImageView imageViewPauseAlpha;
    /**
     * Blocks repeated pause taps. It is cleared when a pause or resume command is sent, and set
     * again by a response broadcast, onCreate or onResume.
     */
    private boolean clickablePauseButton;
    private ConnectedAdapter mConnectedAdapter;
    private String mStr1stHide;
    private String mStr2ndPause;
    private String mStr2ndResume;
    private String mStr3rdMaximize;
    private String mStr4thClose;
    private String mStrLabelDuration;
    private String mStrLabelDurationUnder1Min;
    /**
     * Static so the static MyHandler can read it directly. It is a format string that receives the
     * whole-minute count.
     */
    private static String mStrLabelDurationMin;
    /**
     * True between onResume and onPause. finishConnectedActivity checks it.
     */
    private static boolean isRunningForeground = false;

    private static class MyHandler extends Handler {
        private final WeakReference<ConnectedActivity> mActivity;

        private MyHandler(ConnectedActivity activity) {
            mActivity = new WeakReference<ConnectedActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectedActivity activity = mActivity.get();
            if (activity != null) {
                // Display elapsed connection time in minutes
                long currentTimeMillis = System.currentTimeMillis();
                // Integer division truncates the elapsed time. For example, 119,000 ms gives 119 s
                // and then 1 minute, while anything under 60,000 ms gives 0, which selects the
                // under-one-minute label.
                long t = (currentTimeMillis - activity.mConnectedTimeMillis) / 1000 / 60;
                String strLabelDurationMin = t == 0 ? activity.mStrLabelDurationUnder1Min : String.format(mStrLabelDurationMin, t);
                String str = activity.mStrLabelDuration + " " + strLabelDurationMin;
                activity.mTextViewDuration.setText(str);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show receiver device name
        Intent it = getIntent();
        String receiverName = it.getStringExtra("receiverName");

        if (receiverName != null) {
            // Sends the media-connect request only when a receiver name was passed.
            // ConnectingActivity always adds that extra when it opens this screen.
            sendMsgVideoConnect();
        }

        int textColorRes = ThemeUtils.getOverlayColor();
        // Applied before setContentView so the views inflated below pick up the overlay text
        // color.
        getTheme().applyStyle(textColorRes, true);

        // Apply Default language (Settings)
        SettingsUtil.updateLanguageResources(this);

        setContentView(R.layout.activity_connected);

        // Setup Toolbar
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.main_menu);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Get color theme id
        int colorId = ThemeUtils.getColorId();

        mToolbar.setBackgroundResource(colorId);

        // Show receiver device name and its connection status
        TextView textViewReceiver = findViewById(R.id.text_receiver_name);
        textViewReceiver.setText(receiverName);

        appBarLayout = findViewById(R.id.appbar_layout);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        mConnectedAdapter = new ConnectedAdapter(mRecyclerViewItems);
        recyclerView.setAdapter(mConnectedAdapter);
        mConnectedAdapter.setClickListener(this);

        Resources resource = getResources();
        mStr1stHide = resource.getString(R.string.item_title_hide);
        mStr2ndPause = resource.getString(R.string.item_title_pause);
        mStr2ndResume = resource.getString(R.string.item_title_resume);
        mStr3rdMaximize = resource.getString(R.string.item_title_maximize);
        mStr4thClose = resource.getString(R.string.item_title_close);
        mStrLabelDuration = getString(R.string.label_duration);
        mStrLabelDurationUnder1Min = getString(R.string.label_duration_under1min);
        mStrLabelDurationMin = getString(R.string.label_duration_min);

        // The order of these adds fixes the row indexes. onResume replaces exactly indexes 0–3 and
        // updatePauseStatus replaces index 1, so the list must keep these four entries in this
        // order.
        mRecyclerViewItems.add(mStr1stHide);
        mRecyclerViewItems.add(mStr2ndPause);
        mRecyclerViewItems.add(mStr3rdMaximize);
        mRecyclerViewItems.add(mStr4thClose);

        ImageView imageView = findViewById(R.id.image_view_running_ani);
        // Assumes the layout's image drawable is an AnimationDrawable; the start and stop helpers
        // drive it.
        mFrameAnimation = (AnimationDrawable) imageView.getDrawable();
        mTextViewDuration = findViewById(R.id.text_duration_min);

        NetworkUtils.setConnectedTimeMillis();
        // The handler subtracts this start time from the current time on every tick.
        mConnectedTimeMillis = NetworkUtils.getConnectedTimeMillis();
        linearLayoutPause = findViewById(R.id.linear_layout_pause);
        imageViewPauseAlpha = findViewById(R.id.image_view_pause_alpha);
        // Takes the initial look from the shared NetworkUtils pause flag, so a recreated screen
        // matches the session's current state.
        updatePauseStatus(NetworkUtils.getIsPauseState());
        clickablePauseButton = true;
    }

    private BroadcastReceiver mControlMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra(SenderService.EXTRA_CONTROL_MESSAGE);
            // Only the two responses change anything here. Each one re-enables the pause row and
            // applies the state the receiver confirmed.
            switch (action) {
                case SenderService.PACKET_CMD_RESUME_RESP:
                    clickablePauseButton = true;
                    updatePauseStatus(false);
                    break;
                case SenderService.PACKET_CMD_PAUSE_RESP:
                    clickablePauseButton = true;
                    updatePauseStatus(true);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        isRunningForeground = true;

        // Registered only while resumed, so responses that arrive in the background are missed.
        // The pause-state re-read later in onResume makes up for that.
        LocalBroadcastManager.getInstance(this).registerReceiver(mControlMessageReceiver,
                new IntentFilter(SenderService.ACTION_CONTROL_EVENT));

        // Setting the theme-refresh flag here makes the block below reload the cached strings in
        // the new language as well.
        if (SettingsUtil.isNeedRefreshLanguage()) {
            String language = SettingsUtil.getLanguage(this);
            // An empty stored language means following the system locale.
            if (language.isEmpty()) {
                language = SettingsUtil.getSystemLocaleLanguage();
            }
            SettingsUtil.updateLocaleResources(this, language);
            invalidateOptionsMenu();
            SettingsUtil.setNeedRefreshTheme(true);
        }

        // Set view color
        if (SettingsUtil.isNeedRefreshTheme()) {
            ThemeUtils.setStatusbarColorNormal(this);
            // Get color theme id
            int colorId = ThemeUtils.getColorId();
            mToolbar.setBackgroundResource(colorId);
            appBarLayout.setBackgroundResource(colorId);
            Resources resource = getResources();
            mStr1stHide = resource.getString(R.string.item_title_hide);
            mStr2ndPause = resource.getString(R.string.item_title_pause);
            mStr2ndResume = resource.getString(R.string.item_title_resume);
            mStr3rdMaximize = resource.getString(R.string.item_title_maximize);
            mStr4thClose = resource.getString(R.string.item_title_close);
            mStrLabelDuration = getString(R.string.label_duration);
            mStrLabelDurationUnder1Min = getString(R.string.label_duration_under1min);
            mStrLabelDurationMin = getString(R.string.label_duration_min);
            // set() keeps exactly four rows. Row 1 gets the Pause title even while paused, and the
            // updatePauseStatus call further down puts Resume back in that case.
            mRecyclerViewItems.set(0, mStr1stHide);
            mRecyclerViewItems.set(1, mStr2ndPause);
            mRecyclerViewItems.set(2, mStr3rdMaximize);
            mRecyclerViewItems.set(3, mStr4thClose);
            mConnectedAdapter.notifyDataSetChanged();
        }

        super.onResume();

        Log.v(TAG, "onResume()");

        // finish() only schedules teardown, so the rest of onResume still runs; onPause later
        // stops the timer and animation.
        if (!NetworkUtils.isConnectedToReceiver()) {
            finish();
        }

        // Re-syncs the overlay, animation and row 1 with the shared pause flag. The pause row is
        // unlocked afterwards because a response may have been missed while unregistered.
        if (!NetworkUtils.getIsPauseState()) {
            updatePauseStatus(false);
        } else {
            updatePauseStatus(true);
        }
        clickablePauseButton = true;

        // Ticks start 100 ms from now and then repeat every second until onPause.
        startUpdateDuration();
    }

    @Override
    protected void onPause() {
        isRunningForeground = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mControlMessageReceiver);

        super.onPause();

        Log.v(TAG, "onPause()");

        // Stops the animation and the ticks while the screen isn't visible; onResume restarts
        // them.
        stopBreathAnimation();
        stopUpdateDuration();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the whole task to the background instead of finishing this screen, so the
            // connection view survives.
            moveTaskToBack(true); // Hide app if back key pushed
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the manual-connect entry of the shared main menu while a connection is active.
        menu.findItem(R.id.menu_manual_connect).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_close:
                sendCloseAction();
                MainActivity.mFinishApp = true;
                break;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void itemClicked(View view, int position, String text) {
        switch (position) {
            case 0:  // hide
                moveTaskToBack(true);
                break;
            case 1: // pause
                // Ignores taps until the previous pause or resume command gets its response.
                if (!clickablePauseButton) {
                    return;
                }
                clickablePauseButton = false;
                // The pause overlay's visibility is the current state: when it is visible the
                // session is paused, so the tap sends resume.
                if (linearLayoutPause.getVisibility() == View.VISIBLE) {
                    setPause(false);
                } else {
                    setPause(true);
                }
                break;
            case 2: // maximize
                sendWindowStateAction();
                break;
            case 3: // close
                sendCloseAction();
                break;
        }
    }

    private void startBreathAnimation() {
        mFrameAnimation.start();
    }

    private void stopBreathAnimation() {
        mFrameAnimation.stop();
    }

    private void startUpdateDuration() {
        // A cancelled Timer or TimerTask cannot be scheduled again, so fresh ones are built on
        // each start. The task runs on the Timer's own thread and only posts a message, leaving
        // the view update to the handler.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = mHandler.obtainMessage(1);
                mHandler.sendMessage(msg);
            }
        };
        mTimer = new Timer();
        mTimer.schedule(mTimerTask, 100, 1000);
    }

    private void stopUpdateDuration() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * true gives the paused look: overlays shown, duration hidden, animation stopped, row 1 titled
     * Resume and a darker status bar; false reverses all of it. notifyItemChanged(1) rebinds row 1
     * so the adapter reloads its icon from the NetworkUtils pause flag.
     */
    private void updatePauseStatus(boolean isClickedPause) {
        if (isClickedPause) {
            linearLayoutPause.setVisibility(View.VISIBLE);
            imageViewPauseAlpha.setVisibility(View.VISIBLE);
            mTextViewDuration.setVisibility(View.INVISIBLE);
            stopBreathAnimation();
            mRecyclerViewItems.set(1, mStr2ndResume);
            mConnectedAdapter.notifyItemChanged(1);
            ThemeUtils.setStatusbarColorDarker(this);
        } else {
            linearLayoutPause.setVisibility(View.GONE);
            imageViewPauseAlpha.setVisibility(View.GONE);
            mTextViewDuration.setVisibility(View.VISIBLE);
            startBreathAnimation();
            mRecyclerViewItems.set(1, mStr2ndPause);
            mConnectedAdapter.notifyItemChanged(1);
            ThemeUtils.setStatusbarColorNormal(this);
        }
    }

    /**
     * Pausing sets the shared pause flag before the command is sent; resuming sends the command
     * without touching the flag here.
     */
    private void setPause(boolean toPause) {
        if (toPause) {
            NetworkUtils.setPauseStateBySender(true);
            sendPauseAction();
        } else {
            sendResumeAction();
        }
    }

    private void sendPauseAction() {
        SenderService.sendActionToService(this, SenderService.ACTION_SEND_COMMAND_PAUSE);
    }

    private void sendResumeAction() {
        SenderService.sendActionToService(this, SenderService.ACTION_SEND_COMMAND_RESUME);
    }

    private void sendWindowStateAction() {
        SenderService.sendActionToService(this, SenderService.ACTION_SEND_COMMAND_WINDOW_STATE);
    }

    private void sendCloseAction() {
        SenderService.sendActionToService(this, SenderService.ACTION_SEND_COMMAND_CLOSE);
        // Records the close as user-initiated right after the close command is sent.
        NetworkUtils.setClosedType(NetworkUtils.ClosedType.CLOSED_TYPE_USER);
    }

    private void sendMsgVideoConnect() {
        SenderService.sendActionToService(this, SenderService.ACTION_SEND_COMMAND_REQUEST_MEDIA_CONNECT);
    }

    public static boolean isRunningForeground() {
        return isRunningForeground;
    }

    /**
     * When this screen is in the foreground, it is relaunched with CLEAR_TOP and NEW_TASK, which
     * removes activities stacked above the existing instance. Otherwise nothing happens.
     */
    public static void finishConnectedActivity(Context context) {
        if (isRunningForeground()) {
            Intent intent = new Intent(context, ConnectedActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
