package biz.welvatra.connectivity.sender.ssdp;

import biz.welvatra.connectivity.sender.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends SSDP M-SEARCH requests and hands each reply to the callback. The search goes to the SSDP
 * group 239.255.255.250:1900, or to the host that the system property ssdp.address names.
 */
public class Ssdp {
    private static final String TAG = "Ssdp";
    public static final String GROUP_ADDRESS = "239.255.255.250";
    public static final int PORT = 1900;
    private static final int MX = 3;

    public interface SsdpCallback {
        void onSsdpMessageReceived(SsdpMessage ssdpMessage);
    }

    private final SsdpCallback mCallback;
    private DatagramSocket mSocket;

    public Ssdp(SsdpCallback callback) throws IOException {
        mCallback = callback;
    }

    /**
     * Opens the socket the replies come back to, on the given local address (any when null), and
     * starts reading it. Does nothing while already started.
     */
    public synchronized void start(InetAddress localAddress) throws IOException {
        if (mSocket != null && !mSocket.isClosed()) {
            return;
        }
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(localAddress, 0));
        mSocket = socket;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        break; // closed by stop()
                    }
                    mCallback.onSsdpMessageReceived(new SsdpMessage(
                            new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII)));
                }
            }
        }, "Ssdp");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends one M-SEARCH for the search target st.
     */
    public synchronized void search(String st) throws IOException {
        if (mSocket == null || mSocket.isClosed()) {
            throw new IOException("SSDP not started");
        }
        String host = System.getProperty("ssdp.address", GROUP_ADDRESS);
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + host + ":" + PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + MX + "\r\n"
                + "ST: " + st + "\r\n\r\n";
        byte[] data = request.getBytes(StandardCharsets.US_ASCII);
        mSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), PORT));
        Log.d(TAG, "M-SEARCH sent to " + host + " for " + st);
    }

    public synchronized void stop() throws IOException {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }
}
