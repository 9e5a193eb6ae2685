/*
 * Drives the sender app against test receivers and checks what reaches them: the CONNECT handshake
 * and AV channels, a cancelled consent result, the PIN dialog for right, wrong and cancelled PINs,
 * manual connect by address, and a connect that never completes. The last test checks an AV
 * channel's framing on a raw socket. Each test first sets up its receivers, then walks the UI
 * through host, waiting on the receiver's recorded events or on toasts.
 */
package biz.welvatra.connectivity.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import biz.welvatra.connectivity.sender.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import receiver.Receiver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Connect, PIN and manual connect, with their refusals and failures. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends MirroringTestBase {
    /**
     * Appends the PIN one character at a time, as typing would, instead of setting the whole text,
     * then runs the host 400 ms so the dialog can react to the last character.
     */
    private void typePin(String pin) {
        EditText field = Host.dialog().findViewById(R.id.pin_code_text);
        for (char c : pin.toCharArray()) {
            field.append(String.valueOf(c));
        }
        host.run(400);
    }

    /**
     * Resolves the string resource to its text first, since ShadowToast matches on text, then
     * waits until a toast with that text has been shown.
     */
    private void waitForToast(int text) {
        String expected = host.app.getString(text);
        waitFor("toast " + expected, () -> ShadowToast.showedToast(expected));
    }

    @Test
    public void tapConnectsControlThenVideoAndAudio() throws Exception {
        // Granting RECORD_AUDIO and choosing the microphone output sets up the audio path, so the
        // receiver is expected to see an audio AV connect and its codec data below.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingsUtil.putAudioOutput(host.app, SettingsUtil.AUDIO_OUTPUT_MIC);
        Receiver receiver = receiver("Meeting room", 0, null);
        MainActivity main = showList(1);
        tap(main, "Meeting room");
        waitFor("connected screen", () -> host.top() instanceof ConnectedActivity);
        // The top is already ConnectedActivity, so the check searches every activity the host
        // started for a ConnectingActivity that showed the receiver's name.
        assertTrue(host.started.stream().anyMatch(a -> a instanceof ConnectingActivity
                && ((TextView) a.findViewById(R.id.receiver_name)).getText().toString().equals("Meeting room")));

        // The control CONNECT and both AV CONNECTs must carry the session id that the running
        // SenderService holds.
        int session = host.service(SenderService.class).sessionId;
        assertEquals("CONNECT session " + session, await(receiver, "CONNECT"));
        assertEquals("MACHINENAME " + SettingsUtil.getSenderName(host.app), await(receiver, "MACHINENAME"));
        assertEquals("SENDERTYPE 2", await(receiver, "SENDERTYPE"));
        assertEquals("Meeting room", ((TextView) host.top().findViewById(R.id.text_receiver_name)).getText().toString());
        assertEquals("AV CONNECT video session " + session, await(receiver, "AV CONNECT video"));
        assertEquals("AV CONNECT audio session " + session, await(receiver, "AV CONNECT audio"));
        await(receiver, "audio AUDIO_CODEC");
        // After another 1200 ms of run time, the connected screen's timer text still reads under
        // one minute.
        host.run(1200);
        assertShows(host.top(), "Mirroring time under 1 min");
    }

    @Test
    public void refusedConsentSendsNothingAndAnUnreachableReceiverGivesTheErrorToast() throws Exception {
        Receiver receiver = receiver("Meeting room", 0, null);
        MainActivity main = showList(1);
        // With consent cancelled, the tap must leave the list on top and send the receiver nothing
        // starting with CONNECT.
        host.consent = Activity.RESULT_CANCELED;
        tap(main, "Meeting room");
        host.run(500);
        assertEquals(main, host.top());
        assertTrue(receiver.events.stream().noneMatch(e -> e.startsWith("CONNECT")));

        // Closing the receiver makes the next attempt fail at the socket, which must end in the
        // connect error toast and a return to the list.
        receiver.close();
        host.consent = Activity.RESULT_OK;
        host.run(2000); // taps closer than 2 s apart are ignored
        tap(main, "Meeting room");
        waitForToast(R.string.sender_error_connect);
        waitFor("back to the list", () -> host.top() == main);
    }

    @Test
    public void legacyPinIsAskedAndTheRightOneConnects() throws Exception {
        // The receiver asks for the PIN 1234; the dialog shows one dash per expected character, so
        // four dashes here against six for the six-character PIN below.
        Receiver receiver = receiver("Board room", 0, "1234");
        tap(showList(1), "Board room");
        waitFor("PIN dialog", () -> Host.dialog() != null);
        assertEquals("----", ((TextView) Host.dialog().findViewById(R.id.pin_code_text)).getText().toString());
        typePin("1234");
        assertEquals("SENDPIN 1234", await(receiver, "SENDPIN"));
        waitFor("connected screen", () -> host.top() instanceof ConnectedActivity);
    }

    @Test
    public void cancelledPinEndsTheAttemptAndAWrongPinTwiceIsDenied() throws Exception {
        Receiver receiver = receiver("Lab", 0, "ab12cd");
        MainActivity main = showList(1);
        tap(main, "Lab");
        waitFor("PIN dialog", () -> Host.dialog() != null);
        // Cancelling the PIN dialog ends the attempt with the same connect error toast that an
        // unreachable receiver gives.
        Host.click(Host.dialog().getWindow().getDecorView(), "Cancel");
        waitForToast(R.string.sender_error_connect);
        waitFor("back to the list", () -> host.top() == main);

        // Same 2 s pause as in the consent test before tapping the same receiver again.
        host.run(2000);
        tap(main, "Lab");
        waitFor("PIN dialog", () -> Host.dialog() != null);
        assertEquals("------", ((TextView) Host.dialog().findViewById(R.id.pin_code_text)).getText().toString());
        typePin("zz99zz");
        assertEquals("SENDPIN zz99zz", await(receiver, "SENDPIN"));
        // The first wrong PIN brings the dialog back. The second is sent too, then the
        // maximum-attempts toast shows and the list returns.
        waitFor("PIN asked again", () -> Host.dialog() != null);
        typePin("zz99zz");
        await(receiver, "SENDPIN");
        waitForToast(R.string.error_message_exceeded_max_connection);
        waitFor("back to the list", () -> host.top() == main);
    }

    @Test
    public void manualConnectRejectsANonAddressAndRemembersAndConnectsToPort9500() throws Exception {
        // The receiver listens on port 9500 because the typed address carries no port.
        Receiver receiver = receiver("Desk", 9500, null);
        showList(1);
        shadowOf(host.top()).clickMenuItem(R.id.menu_manual_connect);
        host.run(100);
        Activity manual = host.top();
        EditText address = manual.findViewById(R.id.edit_text_input_ip);

        // Text that is not an address is refused with a toast before anything is saved as the last
        // used address.
        address.setText("not an address");
        shadowOf(manual).clickMenuItem(R.id.action_manual_connect);
        assertEquals(manual.getString(R.string.message_address_is_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("not remembered", "", SettingsUtil.getLastUsedManualIp(manual));

        address.setText("127.0.0.1");
        shadowOf(manual).clickMenuItem(R.id.action_manual_connect);
        // A valid address is saved as soon as connect is chosen; then the connect reaches the
        // receiver and the connected screen shows the address.
        assertEquals("127.0.0.1", SettingsUtil.getLastUsedManualIp(manual));
        await(receiver, "CONNECT");
        waitFor("connected screen", () -> host.top() instanceof ConnectedActivity);
        assertShows(host.top(), "127.0.0.1");
    }

    @Test
    public void aReceiverThatNeverAnswersTheConnectGivesTheErrorAfter15Seconds() throws Exception {
        try (ServerSocket full = new ServerSocket(9500, 1)) { // never accepts: once its queue is full, connects hang
            // Three connects with a 300 ms timeout each fill the backlog of one, whether each
            // lands in the queue or times out. After that, the sender's connect to port 9500 hangs
            // instead of failing.
            for (int i = 0; i < 3; i++) {
                try {
                    new Socket().connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9500), 300);
                } catch (IOException e) {
                    // the queue is full
                }
            }
            showList(0);
            shadowOf(host.top()).clickMenuItem(R.id.menu_manual_connect);
            host.run(100);
            ((EditText) host.top().findViewById(R.id.edit_text_input_ip)).setText("127.0.0.1");
            shadowOf(host.top()).clickMenuItem(R.id.action_manual_connect);
            // At 13 s the connecting screen must still be up, and the error toast must follow
            // within the next 5 s, so the timeout falls between 13 and 18 s.
            host.run(13000);
            assertTrue(host.top() instanceof ConnectingActivity);
            host.runUntil("timeout toast", 5000, () -> ShadowToast.showedToast(host.app.getString(R.string.sender_error_connect)));
        }
    }

    @Test
    public void anAvChannelAnnouncesItsCodecBytesAndHandsOnOnlyTheBytesEachReadGot() throws Exception {
        // A loopback server on a free port takes the receiver's side, so the test reads
        // AVConnect's raw bytes directly.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AVConnect audio = new AVConnect("127.0.0.1", server.getLocalPort());
            BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
            audio.setClientCallback(new AVConnect.ClientCallback() {
                public void onConnect(Socket socket) {
                }

                public void onConnectError(Socket socket, String msg) {
                }

                public void onDisconnect(Socket socket, String msg) {
                }

                public void onMessage(byte[] data) {
                    // Copies each message, so a queued array keeps the bytes it held when
                    // onMessage ran, whatever the caller later does with its own array.
                    messages.add(data.clone());
                }
            });
            audio.connect();
            try (Socket peer = server.accept()) {
                // The server's accept can return before AVConnect marks itself connected, so the
                // test polls every 10 ms before sending.
                while (!audio.isConnected()) {
                    Thread.sleep(10);
                }
                audio.SendAudioCodecDataPacket(new byte[]{1, 2, 3});
                // The codec packet is a 128-byte header plus the payload, 128 + 3 = 131 bytes. The
                // payload length 3 sits as a little-endian int at offset 4, and the bytes 1, 2, 3
                // sit at offsets 128 to 130.
                byte[] packet = new byte[131];
                new DataInputStream(peer.getInputStream()).readFully(packet);
                assertEquals(3, ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
                assertEquals("[1, 2, 3]", Arrays.toString(Arrays.copyOfRange(packet, 128, 131)));

                OutputStream out = peer.getOutputStream();
                // Writes of 6 and then 2 bytes must come out as messages of exactly those lengths,
                // so each onMessage gets only what its read returned. poll gives null after 5 s,
                // which fails the assertion.
                out.write(new byte[]{7, 7, 7, 7, 7, 7});
                assertEquals("[7, 7, 7, 7, 7, 7]", Arrays.toString(messages.poll(5, TimeUnit.SECONDS)));
                out.write(new byte[]{9, 9});
                assertEquals("[9, 9]", Arrays.toString(messages.poll(5, TimeUnit.SECONDS)));
            }
        }
    }
}
