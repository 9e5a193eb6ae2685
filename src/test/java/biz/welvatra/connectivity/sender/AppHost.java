package biz.welvatra.connectivity.sender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher activity on the Robolectric host for host.seconds
 * seconds and prints what the screen shows as it changes. Like a user, it taps Skip on the
 * tutorial of a first start so that the receiver list shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() {
        Host host = new Host();
        host.screen = System.out;
        host.launch();
        host.run(1000);
        if (host.top() instanceof HelpActivity) {
            host.top().findViewById(R.id.text_view_skip).performClick();
        }
        host.run(Long.getLong("host.seconds", 60) * 1000);
        host.close();
    }
}
