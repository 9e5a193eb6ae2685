/*
 * Checks the receiver list against two Receiver peers: rows sorted by name, a key icon only on the
 * PIN receiver, rows kept through a rescan, a pull-to-refresh and a settings round trip, and
 * removed on bye-bye or after thirty seconds of silence. The steps share one test because each
 * starts from the list state the one before left.
 */
package biz.welvatra.connectivity.sender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import receiver.Receiver;

import java.util.Arrays;

/** Receivers found by SSDP, listed by name, kept by rescans and pull-to-refresh, removed by bye-bye or after 30 s. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest extends MirroringTestBase {
    /**
     * Returns the resource id the row's pin icon drawable was created from: R.drawable.key for a
     * PIN receiver, transparent for the other.
     */
    private int keyIcon(MainActivity main, int row) {
        ImageView key = list(main).getChildAt(row).findViewById(R.id.image_pin_required);
        return shadowOf(key.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void twoReceiversAreListedByNameWithTheKeyOnThePinOneAndLeaveOnByeByeOrSilence() throws Exception {
        Receiver zeta = receiver("Zeta room", 0, null);
        Receiver alpha = receiver("Alpha room", 0, "1234");
        MainActivity main = showList(2);
        // Alpha is listed first though made second, so rows are ordered by name.
        assertEquals(Arrays.asList("Alpha room", "Zeta room"), rows(main));
        assertEquals(R.drawable.key, keyIcon(main, 0));
        assertEquals(android.R.color.transparent, keyIcon(main, 1));

        host.run(6000); // a rescan
        assertEquals(Arrays.asList("Alpha room", "Zeta room"), rows(main));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_layout);
        // Clearing the events first makes the await below match only a search answered after the
        // refresh.
        alpha.events.clear();
        swipe.setRefreshing(true); // what a pull does
        main.onRefresh();
        await(alpha, "M-SEARCH answered");
        // The app must clear the spinner it did not set itself.
        waitFor("the refresh spinner stops", () -> !swipe.isRefreshing());

        zeta.byebye();
        waitFor("bye-bye", () -> rows(main).equals(Arrays.asList("Alpha room")));

        shadowOf(main).clickMenuItem(R.id.menu_settings); // a new name, a new theme: the list is rebuilt on return
        host.run(100);
        Host.click(host.top().getWindow().getDecorView(), "Sender name");
        ((EditText) Host.dialog().findViewById(R.id.editTextName)).setText("Kitchen tablet");
        Host.click(Host.dialog().getWindow().getDecorView(), "OK");
        host.run(200); // the settings screen comes back in the new theme
        host.top().finish();
        host.run(500);
        assertEquals(main, host.top());
        assertEquals(Arrays.asList("Alpha room"), rows(main));

        alpha.close();
        // run waits in real time, so this step keeps the test running for at least 30 s.
        host.run(30000);
        waitFor("row unseen for 30 s removed", () -> rows(main).isEmpty());
    }
}
