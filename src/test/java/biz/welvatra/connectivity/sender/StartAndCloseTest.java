/*
 * Checks the first start and the close from the menu under Robolectric. Launch shows the tutorial
 * only on a first start. After that the main screen appears, with a scan progress that later
 * hides, and SenderService runs in the foreground with a ready notification. The close menu item
 * must destroy the main screen, stop the service and leave no activity on top. notificationTexts
 * is also used by SettingsTest to read what a notification shows.
 */
package biz.welvatra.connectivity.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Start, and close from the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartAndCloseTest {
    /**
     * Not final because the first test replaces it with a fresh Host to see a second start;
     * tearDown closes whichever Host is current.
     */
    private Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Inflates the expanded layout, or the normal one when there is none, into a throwaway
     * FrameLayout. It then collects the view's texts, so tests check the words a user would see.
     */
    static List<String> notificationTexts(Host host, Notification notification) {
        View view = (notification.bigContentView != null ? notification.bigContentView : notification.contentView)
                .apply(host.app, new FrameLayout(host.app));
        return Host.texts(view);
    }

    @Test
    public void startShowsTheListAndReadyNotificationAndTheTutorialOnTheFirstStartOnly() {
        host.launch();
        assertTrue("tutorial on a first start", host.top() instanceof HelpActivity);
        Host.click(host.top().getWindow().getDecorView(), "Skip");
        host.run(100);

        MainActivity main = (MainActivity) host.top();
        assertEquals("Connectivity Sender", main.getTitle().toString());
        assertEquals("Select a receiver to mirror your screen to",
                ((TextView) main.findViewById(R.id.text_view_select_receiver)).getText().toString());
        // The progress shows while scanning and must be invisible once host.run(3200) has let the
        // scan's time pass.
        assertEquals("progress while scanning", View.VISIBLE, main.findViewById(R.id.find_device_progress).getVisibility());
        host.run(3200);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.find_device_progress).getVisibility());

        SenderService service = host.service(SenderService.class);
        assertNotNull(service);
        Notification ready = shadowOf(service).getLastForegroundNotification();
        assertTrue(notificationTexts(host, ready).contains("Ready to mirror"));

        // The second Host, in the same test, keeps the app data that records the tutorial as seen,
        // so launch goes straight to MainActivity.
        host.close();
        host = new Host();
        assertTrue("no tutorial on the next start", host.launch() instanceof MainActivity);
    }

    @Test
    public void closeFromTheMenuFinishesTheAppAndStopsTheService() {
        host.launch();
        host.top().finish(); // the tutorial
        host.run(100);
        MainActivity main = (MainActivity) host.top();

        // The close item must end the whole app: the activity destroyed, the service gone and no
        // screen left on top.
        shadowOf(main).clickMenuItem(R.id.menu_close);
        host.run(200);

        assertTrue(main.isDestroyed());
        assertNull(host.service(SenderService.class));
        assertNull(host.top());
    }
}
