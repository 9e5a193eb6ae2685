/*
 * Drives the settings screen under Robolectric. Each test launches the app through Host, closes
 * the tutorial and opens settings from the main menu. It then changes one setting through its row
 * and dialog and checks three things together: the value stored through SettingsUtil, the text the
 * row shows, and any side effect such as the theme, a permission request, or relabelled screens
 * and notification. The helpers find rows and choices by their visible labels, so the tests depend
 * on the strings the layouts show.
 */
package biz.welvatra.connectivity.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import biz.welvatra.connectivity.sender.util.SenderColor;
import biz.welvatra.connectivity.sender.util.SettingsUtil;
import biz.welvatra.connectivity.sender.util.ThemeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, opened from the receiver list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Host, and
     * tearDown closes it.
     */
    private final Host host = new Host();
    private Activity settings;

    @Before
    public void openSettings() {
        host.launch();
        // On a first start the top screen after launch is the tutorial; finishing it uncovers the
        // main screen, whose menu holds the settings item.
        host.top().finish(); // the tutorial
        host.run(100);
        shadowOf(host.top()).clickMenuItem(R.id.menu_settings);
        host.run(100);
        settings = host.top();
        // Precondition for every test: if the menu click did nothing, the main screen would still
        // be on top and this fails here rather than in a later assert.
        assertTrue(settings instanceof SettingsActivity);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Reads from whichever activity is on top rather than from the settings field, so it sees the
     * screen as it stands after a change.
     */
    private String row(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /**
     * Opens a setting by clicking its row label. The quality and audio-output dialogs hold a
     * ListView, whose item is picked by the index of choice among its texts; any other dialog,
     * such as sleep mode or language, has choice clicked by its label. OK then confirms the pick.
     */
    private void choose(String rowLabel, String choice) {
        Host.click(host.top().getWindow().getDecorView(), rowLabel);
        Dialog dialog = Host.dialog();
        ListView list = dialog.findViewById(R.id.list_view_quality) != null
                ? dialog.findViewById(R.id.list_view_quality) : dialog.findViewById(R.id.list_view_audio_output);
        if (list != null) {
            // The shadow list lays out no item views until populateItems is called, so without it
            // the texts would be empty and indexOf would find nothing.
            shadowOf(list).populateItems();
            shadowOf(list).performItemClick(Host.texts(list).indexOf(choice));
        } else {
            Host.click(dialog.getWindow().getDecorView(), choice);
        }
        Host.click(dialog.getWindow().getDecorView(), "OK");
        host.run(100);
    }

    @Test
    public void senderNameIsSavedAndSetsTheThemeColourAndAnUnchangedNameCancels() {
        String before = SettingsUtil.getSenderName(settings);
        assertEquals(before, row(R.id.text_view_phone_name));

        Host.click(settings.getWindow().getDecorView(), "Sender name");
        Dialog dialog = Host.dialog();
        // OK is pressed with the name as it was, and it must act as a cancel.
        Host.click(dialog.getWindow().getDecorView(), "OK"); // unchanged: a cancel
        // No dialog may remain after OK, and the stored name must not change.
        assertNull(Host.dialog());
        assertEquals(before, SettingsUtil.getSenderName(settings));

        Host.click(host.top().getWindow().getDecorView(), "Sender name");
        dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("Kitchen tablet");
        Host.click(dialog.getWindow().getDecorView(), "OK");
        host.run(100);

        assertEquals("Kitchen tablet", SettingsUtil.getSenderName(settings));
        // The theme follows the name: the colour index SenderColor derives from the new name must
        // be the theme id ThemeUtils now holds.
        assertEquals(SenderColor.GetColorsIndex("Kitchen tablet"), ThemeUtils.getThemeId());
        assertEquals("Kitchen tablet", row(R.id.text_view_phone_name));
    }

    @Test
    public void qualityAndSleepModeAreSavedAndShown() {
        // The defaults are Full HD high quality and stay connected. Each pick must reach both the
        // value SettingsUtil stores and the row's text.
        assertEquals("Full HD, high quality", row(R.id.text_view_quality));
        choose("Quality", "HD, low quality");
        assertEquals(SettingsUtil.QUALITY_HD_LOW, SettingsUtil.getQuality(settings));
        assertEquals("HD, low quality", row(R.id.text_view_quality));

        assertEquals("Stay connected", row(R.id.text_view_sleep_mode));
        choose("Sleep mode", "Disconnect after 1 minute");
        assertEquals(SettingsUtil.SLEEP_MODE_DISCONNECT_AFTER_1MIN, SettingsUtil.getSleepMode(settings));
        assertEquals("Disconnect after 1 minute", row(R.id.text_view_sleep_mode));
    }

    @Test
    public void microphoneNeedsRecordAudioAndARefusalTurnsItOff() {
        // Without RECORD_AUDIO, choosing Microphone makes the screen request that permission
        // first. The test answers with a denial by calling onRequestPermissionsResult directly
        // with the activity's request code.
        choose("Audio output", "Microphone");
        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        settings.onRequestPermissionsResult(SettingsActivity.AUDIO_RECORD_PERMISSION_REQUEST_CODE, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal stores AUDIO_OUTPUT_DISABLE, and the row shows Off rather than Microphone.
        assertEquals(SettingsUtil.AUDIO_OUTPUT_DISABLE, SettingsUtil.getAudioOutput(settings));
        assertEquals("Off", row(R.id.text_view_audio_output));

        // Once the permission is granted, the same pick is stored at once as AUDIO_OUTPUT_MIC,
        // with no request left to answer.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        choose("Audio output", "Microphone");
        assertEquals(SettingsUtil.AUDIO_OUTPUT_MIC, SettingsUtil.getAudioOutput(settings));
        assertEquals("Microphone", row(R.id.text_view_audio_output));
    }

    @Test
    public void koreanRelabelsTheScreensAndTheNotification() {
        // Korean is stored as the code ko and relabels the settings screen itself, which the
        // Korean quality label shows.
        choose("Language", "한국어");
        assertEquals("ko", SettingsUtil.getLanguage(settings));
        assertEquals("한국어", row(R.id.text_view_language));
        assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains("화질"));

        Host.click(host.top().getWindow().getDecorView(), "언어"); // the dialog labels its system row in the system's language
        Dialog dialog = Host.dialog();
        assertEquals("System language", ((TextView) dialog.findViewById(R.id.text_view_system_language)).getText().toString());
        assertEquals("the app keeps its language", "화질", host.top().getString(R.string.label_settings_quality));
        Host.click(dialog.getWindow().getDecorView(), "취소");

        // The notification must be rebuilt in Korean too; its texts are read through
        // StartAndCloseTest's helper.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(StartAndCloseTest.notificationTexts(host, shadowOf(notifications).getAllNotifications().get(0))
                .contains("미러링 준비됨"));

        // Going back must show the main screen already in Korean, both in its title and in its
        // prompt.
        host.top().finish();
        host.run(100);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("커넥티비티 센더", host.top().getTitle().toString());
        assertEquals("화면을 미러링할 수신기를 선택하세요", ((TextView) host.top().findViewById(R.id.text_view_select_receiver)).getText().toString());
    }
}
