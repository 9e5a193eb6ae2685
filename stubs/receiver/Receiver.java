/*
 * Imitates a mirroring receiver on the loopback interface. One SSDP socket, shared by every live
 * instance, answers searches for all of them, while each instance's own TCP port serves its
 * description and its control and AV connections, and every step is put on events.
 */
package receiver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for a screen-mirroring receiver, the display device the sender mirrors to; no real one
 * can be had here. It answers SSDP M-SEARCH for the receiver type on 127.0.0.1:1900, serves its
 * UPnP description over HTTP, and on the same TCP port takes the control connection and the video
 * and audio AV connections, answering as the sender expects. It prints each packet it gets.
 * Lines on standard input make it send a receiver command: sleep, wakeup, avreset, checkconn,
 * winnotify, disconnect, byebye; silent stops its keep-alives, as a receiver that hangs would.
 *
 * Usage: java stubs/receiver/Receiver.java NAME PORT [PIN]
 * A PIN of 4 digits is asked for in the legacy numeric form; any other PIN (4 or 6 characters)
 * in the string form.
 */
public class Receiver implements Closeable {
    public static final String TYPE = "urn:biz-edito:device:ConnectivityReceiver:1";
    static final int CONNECT = 0x0001c001, DISCONNECT = 0x0002c001, PAUSE = 0x0003c001, RESUME = 0x0004c001,
            SLEEP = 0x0005c001, WAKEUP = 0x0006c001, AVRESET = 0x000ac001, MACHINENAME = 0x000bc001,
            CHECKCONN = 0x000cc001, WINSTATE = 0x000dc001, WIN_NOTIFY = 0x000ec001, SENDERTYPE = 0x000fc001,
            SENDPIN = 0x0013c001, RESP = 0xa0000000;
    static final int VIDEO_CODEC = 0x0001f001, VIDEO_DATA = 0x0001f002, AUDIO_CODEC = 0x0002f001, AUDIO_DATA = 0x0002f002;
    static final int RECEIVER_TYPE_ANDROID = 0x1000;
    private static final int HEADER = 128;
    private static final List<Receiver> ANNOUNCED = new ArrayList<>();
    private static DatagramSocket ssdp;
    private static Thread ssdpThread;

    public final String name;
    public final String pin;
    public final String usn;
    /** What it got and did, one line each, for a test to wait on. */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final PrintStream out;
    private final ServerSocket server;
    private volatile Socket control;
    private volatile boolean closed;
    private volatile boolean silent;
    private int pinTries;

    public Receiver(String name, int port, String pin, PrintStream out) throws IOException {
        this.name = name;
        this.pin = pin;
        this.out = out;
        this.usn = "uuid:" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)) + "::" + TYPE;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread("accept", () -> {
            while (!closed) {
                Socket socket = server.accept();
                thread("connection", () -> serve(socket));
            }
        });
        thread("checkconn", () -> {
            while (!closed) {
                Thread.sleep(3000);
                if (control != null && !silent) {
                    send(CHECKCONN);
                }
            }
        });
        announce(this);
    }

    public int port() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        Receiver receiver = new Receiver(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : null, System.out);
        System.out.println("receiver \"" + receiver.name + "\" on 127.0.0.1:" + receiver.port()
                + (receiver.pin != null ? " with PIN " + receiver.pin : ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            receiver.command(line.trim());
        }
        Thread.sleep(Long.MAX_VALUE); // without standard input it runs until it is stopped
    }

    /** sleep, wakeup, avreset, checkconn, winnotify, disconnect, byebye or silent. */
    public void command(String command) throws IOException {
        switch (command) {
            case "sleep": send(SLEEP); break;
            case "wakeup": send(WAKEUP); break;
            case "avreset": send(AVRESET); break;
            case "checkconn": send(CHECKCONN); break;
            case "winnotify": send(WIN_NOTIFY); break;
            case "disconnect": send(DISCONNECT); break;
            case "byebye": byebye(); break;
            case "silent": silent = true; break;
            default: out.println("commands: sleep wakeup avreset checkconn winnotify disconnect byebye silent");
        }
    }

    private void event(String text) {
        out.println("[" + name + "] " + text);
        events.add(text);
    }

    // ---- SSDP ----

    private static synchronized void announce(Receiver receiver) throws IOException {
        ANNOUNCED.add(receiver);
        if (ssdp == null) {
            openSsdp();
        }
    }

    private static void openSsdp() throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1900));
        ssdp = socket;
        ssdpThread = thread("ssdp", () -> {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                String text = new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII);
                // Matches the ST header as exact text, upper case and one space included. It
                // replies at once, without the random delay of up to MX seconds that SSDP asks of
                // a device.
                if (text.startsWith("M-SEARCH") && (text.contains("ST: " + TYPE) || text.contains("ST: ssdp:all"))) {
                    List<Receiver> receivers;
                    synchronized (Receiver.class) {
                        receivers = new ArrayList<>(ANNOUNCED);
                    }
                    for (Receiver r : receivers) {
                        byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=30\r\nST: " + TYPE + "\r\nUSN: " + r.usn
                                + "\r\nLOCATION: http://127.0.0.1:" + r.port() + "/description.xml\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII);
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                        r.event("M-SEARCH answered");
                    }
                }
            }
        });
    }

    /**
     * Stops answering and sends an ssdp:byebye NOTIFY to 127.0.0.1:1900. The SSDP socket is
     * closed first so that the sender, bound there on all addresses, gets it.
     */
    public void byebye() throws IOException {
        synchronized (Receiver.class) {
            ANNOUNCED.remove(this);
            if (ssdp != null) {
                ssdp.close();
                ssdp = null;
                try {
                    ssdpThread.join(2000); // the port is free only once its blocked receive has ended
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] notify = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + TYPE + "\r\nNTS: ssdp:byebye\r\nUSN: "
                    + usn + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(notify, notify.length, InetAddress.getLoopbackAddress(), 1900));
            }
            event("byebye sent");
            if (!ANNOUNCED.isEmpty()) {
                openSsdp();
            }
        }
    }

    // ---- TCP: description, control and AV ----

    private void serve(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] first = new byte[4];
        in.readFully(first);
        if (new String(first, StandardCharsets.US_ASCII).equals("GET ")) {
            describe(socket);
            return;
        }
        byte[] header = new byte[HEADER];
        System.arraycopy(first, 0, header, 0, 4);
        in.readFully(header, 4, HEADER - 4);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (h.getInt(0) != CONNECT) {
            event("unexpected first packet " + hex(h.getInt(0)));
            socket.close();
            return;
        }
        int kind = h.getInt(24);
        int session = h.getInt(28);
        if (kind == 0) {
            event("CONNECT session " + session);
            control = socket;
            controlLoop(socket, in, session);
        } else {
            String channel = kind == 1 ? "video" : "audio";
            event("AV CONNECT " + channel + " session " + session);
            write(socket, packet(CONNECT | RESP, 0, kind, 0, 0, RECEIVER_TYPE_ANDROID), null);
            avLoop(channel, in);
        }
    }

    private void describe(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
            // request headers are not needed
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
                + "<deviceType>" + TYPE + "</deviceType>\n"
                + "<friendlyName>" + name.replace("&", "&amp;").replace("<", "&lt;") + "</friendlyName>\n"
                + "<UDN>" + usn.substring(0, usn.indexOf("::")) + "</UDN>\n"
                + "<presentationURL>http://127.0.0.1:" + port() + "/</presentationURL>\n"
                + "<requiredPin>" + (pin != null) + "</requiredPin>\n</device>\n</root>\n";
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        OutputStream o = socket.getOutputStream();
        o.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        o.write(body);
        o.flush();
        socket.close();
        event("description served");
    }

    private void controlLoop(Socket socket, DataInputStream in, int session) throws IOException {
        if (pin == null) {
            send(packet(CONNECT | RESP, 0, 0, session, 0, 0, 0, 0));
        } else {
            send(packet(CONNECT | RESP, 0, 0, session, -2, 0, 0, pinMethod()));
        }
        byte[] header = new byte[HEADER];
        try {
            while (true) {
                byte[] payload = read(in, header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int type = h.getInt(0);
                String text = new String(payload, StandardCharsets.UTF_8);
                switch (type) {
                    case MACHINENAME:
                        event("MACHINENAME " + text);
                        send(MACHINENAME | RESP);
                        break;
                    case SENDERTYPE:
                        event("SENDERTYPE " + h.getInt(24));
                        send(SENDERTYPE | RESP);
                        break;
                    case SENDPIN:
                        String given = payload.length > 0 ? text : String.format("%04d", h.getInt(24));
                        event("SENDPIN " + given);
                        int result = given.equals(pin) ? 0 : ++pinTries < 2 ? -2 : -1;
                        send(packet(SENDPIN | RESP, 0, 0, session, result, pinMethod()));
                        break;
                    case PAUSE:
                    case RESUME:
                    case WINSTATE:
                        event(name(type));
                        send(type | RESP);
                        break;
                    case DISCONNECT:
                        event("DISCONNECT");
                        send(DISCONNECT | RESP);
                        break;
                    default:
                        event(name(type));
                        break;
                }
            }
        } catch (IOException e) {
            event("control closed");
        } finally {
            control = null;
            socket.close();
        }
    }

    private void avLoop(String channel, DataInputStream in) {
        byte[] header = new byte[HEADER];
        try {
            while (true) {
                byte[] payload = read(in, header);
                int type = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                event(channel + " " + name(type) + " " + payload.length + " bytes");
            }
        } catch (IOException e) {
            event(channel + " closed");
        }
    }

    /** Reads one packet's 128-byte header into header and returns the payload that follows it. */
    private static byte[] read(DataInputStream in, byte[] header) throws IOException {
        in.readFully(header);
        byte[] payload = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(4)];
        in.readFully(payload);
        return payload;
    }

    /** 0 asks for the legacy numeric PIN; otherwise the PIN's length for the string form. */
    private int pinMethod() {
        return pin.matches("\\d{4}") ? 0 : pin.length();
    }

    private static final int[] TYPES = {CONNECT, DISCONNECT, PAUSE, RESUME, SLEEP, WAKEUP, AVRESET, MACHINENAME,
            CHECKCONN, WINSTATE, WIN_NOTIFY, SENDERTYPE, SENDPIN, VIDEO_CODEC, VIDEO_DATA, AUDIO_CODEC, AUDIO_DATA};
    private static final String[] NAMES = {"CONNECT", "DISCONNECT", "PAUSE", "RESUME", "SLEEP", "WAKEUP", "AVRESET",
            "MACHINENAME", "CHECKCONN", "WINSTATE", "WIN_NOTIFY", "SENDERTYPE", "SENDPIN", "VIDEO_CODEC", "VIDEO_DATA",
            "AUDIO_CODEC", "AUDIO_DATA"};

    /** A packet type's name; a response is its request's name with _RESP. */
    private static String name(int type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (type == TYPES[i]) {
                return NAMES[i];
            }
            if (type == (TYPES[i] | RESP)) {
                return NAMES[i] + "_RESP";
            }
        }
        return hex(type);
    }

    private static String hex(int type) {
        return String.format("0x%08x", type);
    }

    /** A 128-byte little-endian header: type, payload size, two times, then the params. */
    private static byte[] packet(int type, int size, int... params) {
        ByteBuffer b = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
        long now = System.currentTimeMillis() * 1000;
        b.putInt(type).putInt(size).putLong(now).putLong(now);
        for (int p : params) {
            b.putInt(p);
        }
        return b.array();
    }

    private void send(int type) throws IOException {
        send(packet(type, 0));
    }

    private void send(byte[] packet) throws IOException {
        Socket socket = control;
        if (socket == null) {
            event("no control connection");
            return;
        }
        write(socket, packet, name(ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getInt(0)));
    }

    private void write(Socket socket, byte[] packet, String what) throws IOException {
        synchronized (socket) {
            socket.getOutputStream().write(packet);
            socket.getOutputStream().flush();
        }
        if (what != null) {
            out.println("[" + name + "] sent " + what);
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        synchronized (Receiver.class) {
            ANNOUNCED.remove(this);
            if (ANNOUNCED.isEmpty() && ssdp != null) {
                ssdp.close();
                ssdp = null;
            }
        }
        server.close();
        Socket socket = control;
        if (socket != null) {
            socket.close();
        }
    }

    private interface Body {
        void run() throws Exception;
    }

    private static Thread thread(String name, Body body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // a closed socket ends the thread
            }
        }, "receiver-" + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
