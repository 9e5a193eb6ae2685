/*
 * Drives the About screen and the help tutorial through the Robolectric Host. The About test taps
 * entries by their visible text and checks which asset each WebView loaded, including a privacy
 * policy that follows the language setting. The tutorial test pages through the help pager and
 * checks which controls show on each page. Each test starts the app with host.launch, and tearDown
 * closes the host afterwards.
 */
package biz.welvatra.connectivity.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import biz.welvatra.connectivity.sender.util.SettingsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** About, legal information, license and privacy policy; the help tutorial. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndHelpTest {
    /**
     * JUnit builds a new test instance for each method, so each test gets its own host.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Clicks the view showing the given text in the top activity's window, then runs the host 100
     * ms so the activity it starts comes to the top.
     */
    private void tap(String text) {
        Host.click(host.top().getWindow().getDecorView(), text);
        host.run(100);
    }

    private String loaded(int webView) throws Exception {
        String url = shadowOf((WebView) host.top().findViewById(webView)).getLastLoadedUrl();
        try (InputStream page = host.app.getAssets().open(url.replace("file:///android_asset/", ""))) {
            assertTrue(url, page.read() > 0);
        }
        return url;
    }

    @Test
    public void aboutShowsTheVersionAndLeadsToTutorialLicensesAndPrivacyPolicy() throws Exception {
        host.launch();
        // A first launch puts the tutorial on top; finishing it uncovers the screen whose menu
        // holds About.
        host.top().finish(); // the tutorial
        host.run(100);
        shadowOf(host.top()).clickMenuItem(R.id.menu_about);
        host.run(100);
        assertEquals("1.2.13.2", ((TextView) host.top().findViewById(R.id.text_view_about_version)).getText().toString());

        tap("Getting started");
        assertTrue(host.top() instanceof HelpActivity);
        host.top().finish();
        host.run(100);

        // Legal information opens a screen from which License leads on; the license screen loads
        // three pages into three WebViews.
        tap("Legal information");
        tap("License");
        assertTrue(loaded(R.id.web_view_1st).endsWith("license/ANDROID-OPEN-SOURCE-PROJECT-LICENSE.html"));
        assertTrue(loaded(R.id.web_view_2nd).endsWith("license/APACHE-LICENSE-2.0.html"));
        assertTrue(loaded(R.id.web_view_3rd).endsWith("license/Android-uPnP-Discovery-MIT-LICENSE.html"));
        host.top().finish();
        host.run(100);

        tap("Privacy policy");
        assertTrue(loaded(R.id.web_view_privacy_policy).endsWith("privacy_policy_en.htm"));
        host.top().finish();
        host.run(100);

        // Switching the language setting to ko makes the next privacy policy screen load the
        // Korean page instead of the English one.
        SettingsUtil.putLanguage(host.app, "ko");
        tap("Privacy policy");
        assertTrue(loaded(R.id.web_view_privacy_policy).endsWith("privacy_policy_ko.htm"));
    }

    @Test
    public void tutorialPagesThroughThreePagesWithNextPreviousAndDone() {
        HelpActivity help = (HelpActivity) host.launch();
        ViewPager pager = help.findViewById(R.id.view_pager_help);
        View previous = help.findViewById(R.id.linear_layout_previous);
        View skip = help.findViewById(R.id.text_view_skip);
        TextView next = help.findViewById(R.id.text_view_next);
        // Three indicator circles for three pages; on the first page Previous is hidden entirely.
        assertEquals(3, ((android.view.ViewGroup) help.findViewById(R.id.circles)).getChildCount());
        assertEquals(View.GONE, previous.getVisibility());

        help.findViewById(R.id.linear_layout_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals("Next", next.getText().toString());

        help.findViewById(R.id.linear_layout_next).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Done", next.getText().toString());
        // On the last page Next reads Done and Skip turns invisible, keeping its space; going back
        // one page restores both.
        assertEquals(View.INVISIBLE, skip.getVisibility());

        previous.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Next", next.getText().toString());
        assertEquals(View.VISIBLE, skip.getVisibility());

        help.findViewById(R.id.linear_layout_next).performClick();
        // Here Next reads Done, so this click finishes the tutorial.
        help.findViewById(R.id.linear_layout_next).performClick(); // Done
        assertTrue(help.isFinishing());
    }
}
