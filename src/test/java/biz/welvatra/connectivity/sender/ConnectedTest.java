/*
 * Drives the app from a live session and checks what it sends, through the events each Receiver
 * records, when the connected screen's items, the notification's buttons, receiver commands,
 * screen broadcasts and settings changes occur. Each test connects first, then alternates an
 * action with await or waitFor, which step the main looper until the event or condition appears or
 * ten seconds pass. Since await drops the events it passes over, the order of the awaits is the
 * order the app must produce them in. The encoder test registers a throwing codec and clears it in
 * finally.
 */
package biz.welvatra.connectivity.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import biz.welvatra.connectivity.sender.util.NetworkUtils;
import biz.welvatra.connectivity.sender.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import receiver.Receiver;

import java.nio.ByteBuffer;

/** The connected screen's controls, the notification, receiver commands and settings while connected. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedTest extends MirroringTestBase {
    /**
     * The id the mirroring notification is looked up by in the shadow NotificationManager; it must
     * match the id the app posts under, or every notification() check finds nothing.
     */
    private static final int NOTIFICATION_ID = 1248;

    /**
     * Returns the RecyclerView child at that index among the laid-out rows; going by the events
     * each click produces, 0 hides, 1 pauses or resumes, 2 maximizes and 3 disconnects.
     */
    private static View item(ConnectedActivity connected, int position) {
        return ((RecyclerView) connected.findViewById(R.id.recycler_view)).getChildAt(position);
    }

    /**
     * Reads the notification anew on each call, so a check after a state change sees the latest
     * posted version rather than an earlier copy.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    /**
     * String.valueOf turns a missing EXTRA_TEXT into the text "null", so a mismatch fails as a
     * readable assertion instead of a NullPointerException.
     */
    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Each click is matched by the receiver command it must produce; pause must also close the
     * video stream and resume must reopen it, while the overlay and the button label show the
     * screen followed.
     */
    @Test
    public void pauseResumeMaximizeAndDisconnectReachTheReceiver() throws Exception {
        Receiver receiver = receiver("Meeting room", 0, null);
        ConnectedActivity connected = connect(receiver);
        View overlay = connected.findViewById(R.id.linear_layout_pause);
        // Gives the elapsed-time label time to render before the "under 1 min" check.
        host.run(200);
        assertShows(connected, "Mirroring time under 1 min");

        item(connected, 1).performClick();
        await(receiver, "PAUSE");
        // The overlay can change on a later looper step, so this polls instead of asserting once.
        waitFor("paused", () -> overlay.getVisibility() == View.VISIBLE);
        assertShows(connected, "Resume");
        // await drops every event it passes over, so this passes only if "video closed" is
        // reported after PAUSE.
        await(receiver, "video closed");

        item(connected, 1).performClick();
        await(receiver, "RESUME");
        waitFor("resumed", () -> overlay.getVisibility() == View.GONE);
        assertShows(connected, "Pause");
        await(receiver, "AV CONNECT video");

        item(connected, 2).performClick();
        await(receiver, "WINSTATE");

        item(connected, 0).performClick(); // hide: the screen goes to the back, the mirroring goes on
        assertTrue(NetworkUtils.isConnectedToReceiver());

        item(connected, 3).performClick();
        await(receiver, "DISCONNECT");
        // MainActivity is on top only once the host has removed the finishing connected screen in
        // a later step.
        waitFor("back to the list", () -> host.top() instanceof MainActivity);
    }

    @Test
    public void notificationShowsTheStateAndItsButtonsActThroughTheService() throws Exception {
        Receiver receiver = receiver("Meeting room", 0, null);
        connect(receiver);
        assertEquals("Mirroring", text(notification()));
        // Inflates the expanded layout into a throwaway FrameLayout so its buttons become views
        // that can be clicked like any other.
        View expanded = notification().bigContentView.apply(host.app, new FrameLayout(host.app));
        assertTrue(Host.texts(expanded).contains("Meeting room"));

        expanded.findViewById(R.id.image_view_notif_pause_resume).performClick();
        await(receiver, "PAUSE");
        expanded.findViewById(R.id.image_view_notif_maximize).performClick();
        await(receiver, "WINSTATE");

        // With the keyguard locked, a SCREEN_ON broadcast must leave only the collapsed
        // notification: the same text and no expanded layout.
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.run(100);
        assertEquals("Mirroring", text(notification()));
        assertEquals(null, notification().bigContentView);

        // The layout inflated earlier still holds the close button, so it is clicked there even
        // though the posted notification has dropped its expanded form.
        expanded.findViewById(R.id.image_view_notif_close).performClick();
        await(receiver, "DISCONNECT");
        // The notification stays posted with new text; the check polls because the update lands on
        // a later step.
        waitFor("closed", () -> "Mirroring closed".equals(text(notification())));
    }

    @Test
    public void receiverDisconnectIsAnsweredAndTheListSaysSo() throws Exception {
        Receiver receiver = receiver("Meeting room", 0, null);
        connect(receiver);
        receiver.command("disconnect");
        await(receiver, "DISCONNECT_RESP");
        waitFor("back to the list", () -> host.top() instanceof MainActivity);
        // ShadowToast.showedToast searches every toast shown so far in the test, so it holds even
        // if the toast came before the list returned.
        waitFor("notice", () -> ShadowToast.showedToast(host.app.getString(R.string.message_connection_was_disconnected)));
    }

    /**
     * Every command is answered with its _RESP event; sleep and avreset close the video, wakeup
     * and avreset reopen it, and checkconn and winnotify leave the connected screen on top.
     */
    @Test
    public void sleepStopsVideoWakeupAndAvresetRestartItAndKeepAlivesAreAnswered() throws Exception {
        Receiver receiver = receiver("Meeting room", 0, null);
        connect(receiver);
        receiver.command("sleep");
        await(receiver, "SLEEP_RESP");
        await(receiver, "video closed");
        // Lets a second pass in the sleep state before waking.
        host.run(1000);
        receiver.command("wakeup");
        await(receiver, "WAKEUP_RESP");
        await(receiver, "AV CONNECT video");

        receiver.command("avreset");
        await(receiver, "AVRESET_RESP");
        await(receiver, "video closed");
        await(receiver, "AV CONNECT video");

        receiver.command("checkconn");
        await(receiver, "CHECKCONN_RESP");
        receiver.command("winnotify");
        await(receiver, "WIN_NOTIFY_RESP");
        assertTrue(host.top() instanceof ConnectedActivity);
    }

    @Test
    public void sleepModeDisconnectAtOnceEndsTheMirroringWhenTheScreenGoesOff() throws Exception {
        Receiver receiver = receiver("Meeting room", 0, null);
        connect(receiver);
        // The sleep mode is stored before the broadcast, so it is already in force when the screen
        // goes off.
        SettingsUtil.putSleepMode(host.app, SettingsUtil.SLEEP_MODE_DISCONNECT);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(receiver, "DISCONNECT");
        waitFor("back to the list", () -> host.top() instanceof MainActivity);
    }

    @Test
    public void settingsWhileConnectedSendTheNewNameAndResetTheVideo() throws Exception {
        Receiver receiver = receiver("Meeting room", 0, null);
        shadowOf(connect(receiver)).clickMenuItem(R.id.menu_settings);
        host.run(100);

        // Host.click climbs from the "Sender name" text to its nearest clickable ancestor.
        Host.click(host.top().getWindow().getDecorView(), "Sender name");
        Dialog dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("Kitchen tablet");
        Host.click(dialog.getWindow().getDecorView(), "OK");
        // await returns the whole event line, so this checks that the new name follows MACHINENAME
        // and one space exactly.
        assertEquals("MACHINENAME Kitchen tablet", await(receiver, "MACHINENAME"));

        Host.click(host.top().getWindow().getDecorView(), "Quality");
        ListView list = Host.dialog().findViewById(R.id.list_view_quality);
        // populateItems lays out the list's rows; without it performItemClick has no child at
        // position 2.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2);
        Host.click(Host.dialog().getWindow().getDecorView(), "OK");
        // Choosing another quality while connected must restart the stream: a close, then a new
        // video connection.
        await(receiver, "video closed");
        await(receiver, "AV CONNECT video");
    }

    @Test
    public void aReceiverThatFallsSilentEndsTheMirroringAsALostConnection() throws Exception {
        Receiver receiver = receiver("Meeting room", 0, null);
        connect(receiver);
        receiver.command("silent");
        // Allows 20 s, twice waitFor's limit, for the app to treat a receiver that stops answering
        // as lost.
        host.runUntil("back to the list", 20000, () -> host.top() instanceof MainActivity);
        waitFor("notice", () -> ShadowToast.showedToast(host.app.getString(R.string.label_title_unknown_connection_lost)));
    }

    @Test
    public void anEncoderThatTakesNoSizeGivesTheErrorToastAndEndsTheMirroring() throws Exception {
        // Only onConfigured matters: it throws, so configuring the encoder fails; process is left
        // empty.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("unsupported size");
            }
        }));
        // The finally clears the registered codecs, so the throwing encoder does not stay
        // registered after this test.
        try {
            Receiver receiver = receiver("Meeting room", 0, null);
            MainActivity main = showList(1);
            tap(main, "Meeting room");
            // The video connection opens before configuring fails, so it is awaited ahead of the
            // error toast.
            await(receiver, "AV CONNECT video");
            waitFor("error toast", () -> ShadowToast.showedToast("Something went wrong. Please restart the app."));
            await(receiver, "DISCONNECT");
            // Compares by identity: the same list screen must come back, not a new one.
            waitFor("back to the list", () -> host.top() == main);
        } finally {
            ShadowMediaCodec.clearCodecs();
        }
    }

    @Test
    public void theServiceEndingWhileMirroringClosesTheAudioAndControlConnections() throws Exception {
        // Granting RECORD_AUDIO and picking mic output makes the session open an audio connection
        // as well, awaited as "audio AUDIO_CODEC".
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingsUtil.putAudioOutput(host.app, SettingsUtil.AUDIO_OUTPUT_MIC);
        Receiver receiver = receiver("Meeting room", 0, null);
        connect(receiver);
        await(receiver, "audio AUDIO_CODEC");
        // The controller is taken out of host.services before destroy, so neither a later stop
        // request in step nor close() destroys it a second time.
        host.services.remove(SenderService.class).destroy();
        await(receiver, "audio closed");
        await(receiver, "DISCONNECT");
    }
}
