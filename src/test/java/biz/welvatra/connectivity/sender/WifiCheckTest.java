/*
 * Checks the dialogs a screen shows on resume when Wi-Fi is off, when it is on but not joined, and
 * after an unexpected disconnect. Between resumes the test changes the shadow WifiManager's state.
 * resumeAndReadDialog then pauses and resumes the top screen to rerun the check, and returns the
 * texts of the dialog that check shows.
 */
package biz.welvatra.connectivity.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import biz.welvatra.connectivity.sender.util.NetworkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

/** The Wi-Fi checks on each screen's resume, and the unexpected-disconnect notice. */
@RunWith(RobolectricTestRunner.class)
public class WifiCheckTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private List<String> resumeAndReadDialog() {
        // The last controller in host.stack is taken as the top screen; pausing and resuming it
        // reruns the check made on resume.
        ActivityController<? extends Activity> top = host.stack.get(host.stack.size() - 1);
        top.pause().resume();
        host.run(100);
        return Host.texts(Host.dialog().getWindow().getDecorView());
    }

    @Test
    public void wifiOffAsksToTurnItOnFirstThenAgainAndNotJoinedAsksToJoin() {
        // host.wifi is set before the screen starts, so its first resume already finds Wi-Fi off
        // and shows the first-time message. A later resume must show message_wifi_off instead.
        host.wifi = false;
        Activity settings = host.start(new Intent(host.app, SettingsActivity.class));
        host.run(100);
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView())
                .contains(settings.getString(R.string.message_wifi_off_first)));
        WifiManager wifi = (WifiManager) settings.getSystemService(Context.WIFI_SERVICE);
        assertTrue(resumeAndReadDialog().contains(settings.getString(R.string.message_wifi_off)));

        // Wi-Fi enabled with a supplicant still scanning counts as not joined, which has its own
        // message.
        wifi.setWifiEnabled(true);
        WifiInfo unjoined = ShadowWifiInfo.newInstance();
        shadowOf(unjoined).setSupplicantState(SupplicantState.SCANNING);
        shadowOf(wifi).setConnectionInfo(unjoined);
        assertTrue(resumeAndReadDialog().contains(settings.getString(R.string.message_wifi_not_joined)));
    }

    @Test
    public void manualConnectShowsTheUnexpectedDisconnectNoticeOnce() {
        // The flag is set through NetworkUtils' static setter before the screen starts, so its
        // first resume shows the connection-lost notice.
        NetworkUtils.setIsUnexpectedDisconnect(true);
        Activity manual = host.start(new Intent(host.app, ManualConnectActivity.class));
        host.run(100);
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView())
                .contains(manual.getString(R.string.label_title_unknown_connection_lost)));
        Host.dialog().dismiss();

        // A second resume of the same screen must show no dialog, so the notice appears only once.
        host.stack.get(0).pause().resume();
        assertEquals(null, Host.dialog());
    }
}
