package biz.welvatra.connectivity.sender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppCompatCallbacks;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.welvatra.connectivity.sender.util.NetworkUtils;
import biz.welvatra.connectivity.sender.util.SettingsUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part that Robolectric leaves to the caller: a Wi-Fi network with the address
 * 127.0.0.1, the screen-capture consent, and starting (and ending) each activity and service the
 * app asks for while the main looper runs.
 */
public class Host {
    /** MEDIA_PROJECTION_REQUIRES_CALLBACK: off on a device for apps that target SDK 33 or below. */
    private static final long REQUIRES_CALLBACK = 269849258L;

    public final Application app = RuntimeEnvironment.getApplication();
    /** The activity stack, top last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Keyed by service class, so a second start of the same service reuses its controller and only
     * repeats onStartCommand.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new java.util.concurrent.ConcurrentHashMap<>();
    /** Every activity started, in order. */
    public final List<Activity> started = new ArrayList<>();
    /** The user's answer to the screen-capture consent. */
    public int consent = Activity.RESULT_OK;
    /** Whether the Wi-Fi of each new activity is on and joined; when false it is off. */
    public boolean wifi = true;
    /** Where the screen is printed as it changes; null prints nothing. */
    public PrintStream screen;
    /**
     * The last line printed for each activity; a line prints only when it changes, and the entry
     * goes when its activity is destroyed.
     */
    private final Map<Activity, String> shown = new HashMap<>();
    /**
     * Wall-clock time of the previous step; 0 before the first, which then moves the clock by 10
     * ms.
     */
    private long lastStep;

    public Host() {
        resetAppState();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // a device has been up a while
        joinWifi(app);
        // Registers REQUIRES_CALLBACK in the process's compat-change state, so screen capture
        // behaves as the field's comment describes.
        AppCompatCallbacks.install(new long[]{REQUIRES_CALLBACK}, new long[0]);
    }

    /**
     * A device's encoder hands out the surface it is fed from; Robolectric's gives none.
     * robolectric.properties names this shadow.
     */
    @Implements(MediaCodec.class)
    public static class DeviceMediaCodec extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            // Each call returns a new Surface, so each configure after a video restart gets its
            // own.
            return new Surface(new SurfaceTexture(0));
        }
    }

    /** Wi-Fi on and joined, with the address 127.0.0.1, for the given context's WifiManager. */
    public static void joinWifi(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // So the address the app reads from Wi-Fi is 127.0.0.1.
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(info).setNetworkId(1);
        // A valid network id together with the COMPLETED state marks the network as joined, not
        // just switched on.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Starts the manifest's launcher activity and runs until the app settles. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Takes the first launcher match; with none, get(0) throws IndexOutOfBoundsException.
        start(main.setClassName(app, found.get(0).activityInfo.name));
        run(300);
        return top();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        if (!stack.isEmpty()) {
            // Pauses and stops the current top before the new activity is built, the order a
            // device uses.
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) classOf(intent), intent);
        // Joins Wi-Fi on the activity's own context, then applies the wifi flag; with false the
        // connection info stays but Wi-Fi reports off.
        joinWifi(controller.get());
        ((WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifi);
        // Pushed before setup, so top() already returns the new activity while its create, start
        // and resume run.
        stack.add(controller);
        started.add(controller.get());
        controller.setup();
        return controller.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper for about ms of real time, doing what the app asks of the device. */
    public void run(long ms) {
        // The do-while steps at least once, even for ms 0.
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds, or fails after ms. */
    public void runUntil(String what, long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before each step, so one that already holds returns without
        // stepping; the time limit can be overshot by one step.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    private void step() {
        try {
            // The sleep lets the app's other threads and the Receiver peers progress between
            // looper passes.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastStep == 0 ? 10 : now - lastStep)); // the clock keeps up with real time
        lastStep = now;
        Activity top = top();
        // Only the top activity's next request for a result is examined, one per step.
        ShadowActivity.IntentForResult request = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
        if (request != null && isConsent(request.intent)) { // asked for by the screen on top
            // The grant goes back only with RESULT_OK; any other answer returns no data.
            shadowOf(top).receiveResult(request.intent, consent, consent == Activity.RESULT_OK ? projectionGrant() : null);
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Requests with no component or for another package are taken off the queue and
            // dropped.
            if (isOurs(next)) {
                start(next);
            }
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            startService(next);
        }
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(classOf(next));
            // A stop for a service the host never started is ignored.
            if (controller != null) {
                controller.destroy();
            }
        }
        // Walks from the top down, so removing entry i leaves the entries still to be visited in
        // place.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                // After the removal, i equals the size only if the entry was last: in a stack of 3
                // with index 2 finishing, the size drops to 2 and wasTop is true.
                boolean wasTop = i == stack.size();
                if (wasTop) {
                    // Only the top needs pause and stop first; start already stopped any activity
                    // below it.
                    c.pause().stop();
                }
                c.destroy();
                shown.remove(c.get());
                if (wasTop && !stack.isEmpty()) {
                    // The newly uncovered top goes through restart, start and resume, as on return
                    // to a screen.
                    stack.get(stack.size() - 1).restart().start().resume();
                }
            }
        }
        if (screen != null) {
            printScreen();
        }
    }

    private void startService(Intent intent) {
        Class<? extends Service> type = classOf(intent).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        // onStartCommand is passed flags 0 and start id 1 on every start.
        controller.get().onStartCommand(intent, 0, 1);
    }

    private Class<?> classOf(Intent intent) {
        try {
            // Needs an explicit component; with none, getComponent() is null and this throws
            // NullPointerException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private boolean isOurs(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    private boolean isConsent(Intent intent) {
        MediaProjectionManager manager = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The consent request is recognised by matching the component of the platform's own
        // screen-capture intent.
        return manager.createScreenCaptureIntent().getComponent().equals(intent.getComponent());
    }

    /** What the system hands back when the user allows screen capture. */
    public static Intent projectionGrant() {
        // The proxy answers asBinder with this Binder, and any other call with false, 0, 0L or
        // null by return type; attachInterface makes queryLocalInterface return the proxy, so
        // IMediaProjection.Stub.asInterface recovers it in-process.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> r = method.getReturnType();
                    if (method.getName().equals("asBinder")) return binder;
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    if (r == long.class) return 0L;
                    return null;
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    /** Ends every activity and service, top first. */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            // Activities that step already destroyed are popped without being destroyed again;
            // services go after all activities.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> s : services.values()) {
            s.destroy();
        }
        services.clear();
    }

    /** Clicks the view showing text, or the nearest clickable view around it. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text + " in " + texts(root));
        }
        // Climbs until a clickable view or the root; if none is clickable, the root itself gets
        // the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // Depth-first in child order, matching the whole text exactly; unlike texts, it also
        // searches hidden views.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog showing now, or null. */
    public static Dialog dialog() {
        // Only the latest dialog is checked; once it is dismissed this returns null even if an
        // earlier dialog still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible texts of a view tree, list rows included, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible is skipped with its whole subtree, and empty texts are not
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private void printScreen() {
        for (ActivityController<? extends Activity> c : stack) {
            Activity a = c.get();
            StringBuilder text = new StringBuilder(a.getClass().getSimpleName()).append(" \"").append(a.getTitle()).append("\" ")
                    .append(texts(a.getWindow().getDecorView()));
            Dialog dialog = dialog();
            // The dialog is appended only to the top activity's line.
            if (c == stack.get(stack.size() - 1) && dialog != null) {
                text.append(" dialog ").append(texts(dialog.getWindow().getDecorView()));
            }
            if (!text.toString().equals(shown.get(a))) {
                shown.put(a, text.toString());
                screen.println("[screen] " + text);
            }
        }
    }

    /** The app's own static state, which Robolectric keeps from one test to the next. */
    private static void resetAppState() {
        try {
            // The fields are reached by name through reflection, so renaming one in SettingsUtil
            // makes this throw NoSuchFieldException, wrapped in IllegalStateException.
            for (String name : new String[]{"mSenderName", "mLastUsedManualIp"}) {
                set(SettingsUtil.class, name, null);
            }
            set(SettingsUtil.class, "mSleepMode", SettingsUtil.INT_NEG_VAL);
            set(SettingsUtil.class, "mNeedRefreshTheme", false);
            set(SettingsUtil.class, "mNeedRefreshLanguage", false);
            AppUtilities.mIsFirstTime = true;
            MainActivity.mFinishApp = false;
            MainActivity.mMediaProjection = null;
            NetworkUtils.mSsdpDevices.clear();
            NetworkUtils.setConnectedToReceiver(false);
            NetworkUtils.setIsUnexpectedDisconnect(false);
            NetworkUtils.setPauseStateBySender(false);
            NetworkUtils.setSleepByReceiver(false);
            NetworkUtils.setFinishedTime(0);
            NetworkUtils.setClosedType(NetworkUtils.ClosedType.CLOSED_TYPE_NOT_CONNECTED);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null target limits set to static fields.
        field.set(null, value);
    }
}
