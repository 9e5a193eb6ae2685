/*
 * Runs a non-blocking TCP control session with a receiver. start() opens the channel and spawns a
 * thread whose selector loop connects, reads fixed 128-byte little-endian command headers and
 * writes queued ones, while a 15 s check reports a connection that never completes. Commands from
 * any thread go through makeCommandPacket into the locked sendQueue, and the loop sets write
 * interest while that queue has entries; header buffers come from a small pool and return to it
 * after being written or handled. After connecting, the sender sends CONNECT with a session id and
 * must see that id echoed in the response, then exchanges machine name and sender type before
 * reporting the channel connected. The session ends when isTerminated is set or, once connected,
 * after eleven quiet loop passes; it then notifies the service and closes the channel and
 * selector.
 */
package biz.welvatra.connectivity.sender;

import android.os.Handler;
import android.os.Looper;

import biz.welvatra.connectivity.sender.util.Log;
import biz.welvatra.connectivity.sender.util.NetworkUtils;
import biz.welvatra.connectivity.sender.util.SettingsUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class ControlConnect {
    private static final String TAG = "ControlConnect";

    /**
     * Capacity of payloadbuffer, which only drains incoming payload bytes, so a longer payload is
     * read in several chunks.
     */
    private static final int MAX_PAYLOAD_SIZE = 128;
    /**
     * Every header on the wire is exactly this many bytes in both directions, and each pooled
     * buffer has this capacity.
     */
    private static final int MAX_HEADER_SIZE = 128;

    /**
     * Result codes read from PARAM2 of a connect or PIN response; any other value denies the
     * connection.
     */
    private static final int CONN_RES_ACCEPTED = 0;
    private static final int CONN_RES_NEED_PIN = -2;

    private static final int SENDER_CAP_HANDLE_PIN = 0x01;
    private static final int SENDER_CAP_STRING_PIN = 0x02;

    /**
     * Milliseconds start() waits before reporting a TCP connection that has not completed.
     */
    private static final int CONNECTION_TIMEOUT = 15000;

    /**
     * Header layout: command type at byte 0, payload length at byte 4, then two 8-byte timestamps;
     * outgoing packets put this side's send time at byte 8 and echo the last byte-8 value received
     * at byte 16.
     */
    private static final int OFFSET_HEADER_TYPE = 0;
    private static final int OFFSET_HEADER_SIZE = 4;
    private static final int OFFSET_HEADER_RECV = 8;
    private static final int OFFSET_HEADER_SEND = 16;

    /**
     * Up to six 4-byte parameters follow the timestamps from byte 24; a CONNECT packet fills
     * PARAM0 and PARAM1 with 0 and the session id before its other params.
     */
    private static final int OFFSET_PARAM0 = 24;
    private static final int OFFSET_PARAM1 = 28;
    private static final int OFFSET_PARAM2 = 32;
    private static final int OFFSET_PARAM3 = 36;
    private static final int OFFSET_PARAM4 = 40;
    private static final int OFFSET_PARAM5 = 44;
 
    private static final int OFFSET_LPARAM = 0x40;
    /**
     * makeCommandPacket leaves the position here so flip() makes the whole 128-byte header the
     * written region, however many params were put.
     */
    private static final int OFFSET_EOP = 0x80;

    private final String receiverAddress;
    private final int receiverPort;

    private SenderService senderService = null;

    private SocketChannel socketChannel = null;
    private Selector selector;
    /**
     * Interest set re-registered on every loop pass: OP_CONNECT until the connection completes,
     * then OP_READ, with OP_WRITE added only while sendQueue has entries.
     */
    private int socketOps = 0;

    /**
     * Holds header buffers, each followed directly by its payload buffer when the header's length
     * field is positive; guarded by its own monitor because commands are queued from other
     * threads.
     */
    private Queue<ByteBuffer> sendQueue = new LinkedList<>();
    /**
     * Checked once per loop pass, so setting it from any thread ends the session when the current
     * select and key handling return.
     */
    private boolean isTerminated = false;
    /**
     * Set to the loop's own thread by processControlSession so sendDisconnectCommand's timer can
     * interrupt it; the local variable in start() is a different one.
     */
    private Thread controlThread = null;

    /**
     * Timestamps in microseconds; recvTime keeps the peer's byte-8 value from the last header read
     * and is echoed in every outgoing header.
     */
    private long sendTime;
    private long recvTime;

    /**
     * Scratch space that incoming payload bytes are read into and then dropped.
     */
    private ByteBuffer payloadbuffer = ByteBuffer.allocate(MAX_PAYLOAD_SIZE);

    /**
     * Set from the PIN method of a NEED_PIN response; true sends the PIN as a number in PARAM0,
     * false as a string payload.
     */
    private boolean useLegacyPin = false;

    /**
     * True while a MACHINENAME request sent outside the connect handshake awaits its response;
     * false makes the response finish the handshake.
     */
    private boolean mIsChangeMachineName = false;

    private int mCheckConnCount = 0;

    /**
     * Pool of free 128-byte direct header buffers; socketBufferCount is the number handed out,
     * whether queued, being read or being handled.
     */
    private List<ByteBuffer> socketBufferList = new ArrayList<>();
    private int socketBufferCount = 0;

    public ControlConnect(SenderService service, String address, int port) {
        senderService = service;
        receiverAddress = address;
        receiverPort = port;
        initializeSocketBuffer();
    }

    /**
     * Opens the channel on the caller's thread and only then runs the session loop on a new
     * thread; on failure the service gets the can't-connect error and no thread starts.
     */
    public void start() {
        boolean initialized = initializeControlSession() && socketChannel != null;

        if (initialized) {
            Thread controlThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    processControlSession();
                    destroyControlConnection(); // destroy the connection here if session exits
                }
            });
            controlThread.start();

            // Timeout if connection is not completed in 15 seconds
            new Handler().postDelayed(() -> {
                // Handler() binds to the calling thread's Looper, so start() must run on a Looper
                // thread. completeConnection sets the connected flag once TCP connects, so only a
                // connection still pending after 15 s triggers this, and it is skipped if the
                // session already ended.
                if (!isTerminated && socketChannel != null && !NetworkUtils.isConnectedToReceiver()) {
                    Log.e(TAG, "CONNECTION TIMEOUT");
                    senderService.sendControlMessage(SenderService.PACKET_ERROR_CAN_NOT_CONNECT_TO_RECEIVER);
                    isTerminated = true;
                }
            }, CONNECTION_TIMEOUT);
        } else {
            Log.e(TAG, "INIT FAILED");
            senderService.sendControlMessage(SenderService.PACKET_ERROR_CAN_NOT_CONNECT_TO_RECEIVER);
        }
    }

    /**
     * Queues DISCONNECT and gives the loop one second to write it before ending the session;
     * sendDisconnectCommand's own timer also interrupts the thread after two seconds if the loop
     * is still running. Does nothing when no channel is open.
     */
    public void stop() {
        if (socketChannel == null) {
            return;
        }

        sendDisconnectCommand();

        new Handler(Looper.getMainLooper()).postDelayed(() -> isTerminated = true, 1000);
    }

    /**
     * Runs on the control thread: starts the connect, then loops until termination or interrupt,
     * each pass re-registering the interest set, waiting up to 1 s in select and handling connect,
     * read and write readiness in that order.
     */
    public void processControlSession() {
        boolean connected = connectToReceiver();
        if (!connected) {
            Log.e(TAG, "CONNECT FAILED");
            senderService.sendControlMessage(SenderService.PACKET_ERROR_CAN_NOT_CONNECT_TO_RECEIVER);
            return;
        }

        // Cleared before the loop so any earlier setting does not stop this session at once.
        isTerminated = false;
        controlThread = Thread.currentThread();

        // Counts loop passes since the receiver last produced a connect or read event; drives the
        // keep-alive and no-response checks below.
        int socketChannelSelectCount = 0;
        Iterator<SelectionKey> selectedKeys = null;
        while (!isTerminated && !Thread.interrupted()) {
            // A connected socket is nearly always writable, so keeping OP_WRITE on with nothing
            // queued would make select return at once on every pass.
            if (!sendQueue.isEmpty()) {
                socketOps |= SelectionKey.OP_WRITE;
            } else {
                socketOps &= ~SelectionKey.OP_WRITE;
            }

            try {
                // register() on a channel already registered with this selector only replaces the
                // key's interest set, so calling it each pass applies the latest socketOps.
                socketChannel.register(selector, socketOps);
                selector.select(1000);
            } catch (IOException e) {
                Log.e(TAG, "SELECT FAILED: " + e);
                break;
            }
            socketChannelSelectCount++;
            selectedKeys = selector.selectedKeys().iterator();

            while (selectedKeys.hasNext()) {
                SelectionKey key = selectedKeys.next();
                // Selected keys stay in the set until removed, so each is dropped before handling
                // or it would be reported again.
                selectedKeys.remove();

                if (!key.isValid()) {
                    continue;
                }

                try {
                    if (key.isConnectable()) {
                        completeConnection();
                    }

                    if (key.isReadable()) {
                        receiveCommandPacket();
                    }

                    if (key.isWritable()) {
                        sendCommandPacket();
                    }
                    // Reset once the receiver is heard from; our own writes do not count.
                    if (key.isConnectable() || key.isReadable()) {
                        socketChannelSelectCount = 0;
                    }
                } catch (CancelledKeyException e) {
                    // A key cancelled while handling, such as after the channel closes, stops
                    // handling the rest of this pass's keys.
                    Log.e(TAG, "Key cancelled: " + e);
                    break;
                }
            }

            if (NetworkUtils.isConnectedToReceiver()) {
                // Counts 4 and 9 send an unprompted CHECKCONN_RESP, so the receiver hears from
                // this side while it is quiet.
                if ((socketChannelSelectCount % 5) == 4) {
                    makeCommandPacket(Constants.PACKET_CMD_CHECKCONN_RESP, null, 0, null);
                }

                // Eleven passes in a row with nothing read from the receiver end the session as an
                // unexpected disconnect.
                if (socketChannelSelectCount > 10) {
                    Log.e(TAG, "NO RESPONSE");
                    NetworkUtils.setIsUnexpectedDisconnect(true);
                    isTerminated = true;
                    break;
                }
            }
        }

        // Teardown runs however the loop ended: the service is told to close, the connected flag
        // cleared and the connected screen finished before the channel and selector are closed.
        sendCloseAction();

        NetworkUtils.setConnectedToReceiver(false);
        ConnectedActivity.finishConnectedActivity(senderService);

        destroyControlConnection();

        controlThread = null;

        Log.d(TAG, "ControlConnect thread exit");
    }


    /**
     * Opens a non-blocking channel with Nagle disabled so each small header goes out at once, and
     * picks a session id; an open failure closes anything partly created and returns false.
     */
    private boolean initializeControlSession() {
        try {
            socketChannel = SocketChannel.open();
            if (socketChannel == null) {
                return false;
            }
            socketChannel.configureBlocking(false);
            socketChannel.socket().setTcpNoDelay(true);
        } catch (IOException e) {
            Log.e(TAG, "SOCKET FAILED: " + e);
            destroyControlConnection();
            return false;
        }

        // The cast keeps the low 32 bits of the millisecond clock, so the id may be negative; e.g.
        // 0x1_0000_0005 ms gives 5. CONNECT carries it in PARAM1 and the response must echo it.
        senderService.sessionId = (int)System.currentTimeMillis();

        return true;
    }

    /**
     * Runs at the loop's end and again from the thread's runnable; the second time the null
     * channel skips the close, and closing an already closed selector has no effect.
     */
    private void destroyControlConnection() {
        if (socketChannel != null) {
            closeSocketChannel(socketChannel);
        }
        socketChannel = null;
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                Log.e(TAG, "selector close failed: " + e);
            }
        }
    }

    /**
     * Opens the selector and starts a non-blocking connect, which normally returns before the
     * connection is made; OP_CONNECT lets a later select report when finishConnect can complete
     * it. Returns false on a null channel or any exception, including an unresolvable address.
     */
    private boolean connectToReceiver() {
        if (socketChannel == null) {
            return false;
        }
        Log.d(TAG, String.format("CONNECTING: %s:%d", receiverAddress, receiverPort));

        try {
            selector = Selector.open();
            socketChannel.connect(new InetSocketAddress(receiverAddress, receiverPort));
            socketChannel.socket().setTrafficClass(0xa0);
            socketOps = SelectionKey.OP_CONNECT;
        } catch (Exception e) {
            Log.e(TAG, "connection failed: " + e);
            return false;
        }
        return true;
    }

    /**
     * If finishConnect reports the connection still pending, OP_CONNECT stays in socketOps and a
     * later pass retries. Once connected it switches interest to OP_READ, marks the receiver
     * connected with remote close as the default cause, and queues CONNECT whose params {0, 3}
     * land in PARAM2 and PARAM3.
     */
    private void completeConnection() {
        if (socketChannel == null) {
            return;
        }

        try {
            if (!socketChannel.finishConnect()) {
                Log.e(TAG, "connection failed");
                return;
            }
            Log.d(TAG, String.format("CONNECTED: %s:%d", receiverAddress, receiverPort));
            NetworkUtils.setConnectedToReceiver(true);
            NetworkUtils.setClosedType(NetworkUtils.ClosedType.CLOSED_TYPE_REMOTE);

            socketOps = SelectionKey.OP_READ;
            makeCommandPacket(Constants.PACKET_CMD_CONNECT, new int[]{0, 3}, 0, null);
        } catch (Exception e) {
            Log.d(TAG, "connection exception: " + e);
            // A failed connect ends the loop, and the service is told it could not connect.
            isTerminated = true;
            senderService.sendControlMessage(SenderService.PACKET_ERROR_CAN_NOT_CONNECT_TO_RECEIVER);
        }
    }


    /**
     * Fills a pooled header with type, payload length n, both timestamps and params, then queues
     * it and, when n > 0 and a payload is given, the payload right after it so sendCommandPacket
     * can pair them. Callable from any thread.
     */
    private void makeCommandPacket(int cmd, int[] params, int n, ByteBuffer payload) {
        ByteBuffer buffer = allocSocketBuffer();
        if (buffer == null) {
            return;
        }
        // clear() resets position and limit; the byte order was set to little-endian when the
        // buffer left the pool.
        buffer.clear();

        sendTime = System.currentTimeMillis() * 1000; // milliseconds to microseconds
        buffer.putInt(cmd);
        buffer.putInt(n);
        buffer.putLong(sendTime);
        buffer.putLong(recvTime);

        buffer.position(OFFSET_PARAM0);

        switch (cmd) {
        // No break: CONNECT writes 0 and the session id into PARAM0 and PARAM1, then falls into
        // default so its params follow from PARAM2; e.g. {0, 3} yields 0, id, 0, 3.
        case Constants.PACKET_CMD_CONNECT:
            buffer.putInt(0);
            buffer.putInt(senderService.sessionId);

        default:
            if (params != null) {
                for (int param : params) {
                    buffer.putInt(param);
                }
            }
            break;
        }
        buffer.position(OFFSET_EOP);

        synchronized (sendQueue) {
            sendQueue.add(buffer);
        }

        if (n > 0 && payload != null) {
            synchronized (sendQueue) {
                sendQueue.add(payload);
            }
        }
        if (selector != null) {
            selector.wakeup(); // the loop sets write interest on its next pass, not after select's 1 s
        }
    }

    /**
     * Runs when the channel is writable and drains the whole queue under its lock, writing each
     * header and, if its length field is positive, the next entry as its payload. Headers go back
     * to the pool after writing; payload buffers are not pooled.
     */
    private void sendCommandPacket() {
        synchronized (sendQueue) {
            while (!sendQueue.isEmpty()) {
                ByteBuffer buffer = sendQueue.poll();
                if (buffer == null) {
                    break;
                }

                int cmd = buffer.getInt(OFFSET_HEADER_TYPE);
                int len = buffer.getInt(OFFSET_HEADER_SIZE);
                Log.d(TAG, String.format(">>>> SEND: %s (0x%08X, %d)", commandToString(cmd), cmd, len));

                // flip() turns the filled region into the write region: a header at position 128
                // gets limit 128 and position 0, and a payload filled by put() covers exactly its
                // bytes.
                buffer.flip();
                writeSocketChannel(socketChannel, buffer);
                freeSocketBuffer(buffer);

                if (len > 0) {
                    ByteBuffer payload = sendQueue.poll();
                    if (payload == null) {
                        break;
                    }
                    payload.flip();
                    Log.d(TAG, String.format("#### Payload: %d, %d, %d", len, payload.remaining(), payload.position()));

                    writeSocketChannel(socketChannel, payload);
                }
            }
        }
    }

    /**
     * Reads one 128-byte header, waiting for the rest of one that arrives split over reads. A read
     * with no bytes is logged and dropped.
     */
    private void receiveCommandPacket() {
        ByteBuffer recvbuf = allocSocketBuffer();
        if (recvbuf == null) {
            return;
        }

        int len = readSocketChannel(socketChannel, recvbuf);
        // The first read gives a byte count; later values are replaced by the buffer position, so
        // len ends at 128 once full or -1 on failure. E.g. reads of 60, 0, 0 and 68 bytes give len
        // 60, 60, 60, then 128.
        while (len > 0 && recvbuf.hasRemaining()) {
            len = readSocketChannel(socketChannel, recvbuf) < 0 ? -1 : recvbuf.position();
        }
        // A negative length means the peer closed the stream or the read threw, so the session
        // ends.
        if (len < 0) {
            Log.e(TAG, "READ FAILED");
            isTerminated = true;
            freeSocketBuffer(recvbuf);
            return;
        } else if (len < MAX_HEADER_SIZE) {
            Log.e(TAG, "Illegal packet header: " + len);
            freeSocketBuffer(recvbuf);
            return;
        }
        recvbuf.flip();

        // Absolute gets read each field by offset, independent of the buffer position.
        int cmd = recvbuf.getInt(OFFSET_HEADER_TYPE);
        int n = recvbuf.getInt(OFFSET_HEADER_SIZE);
        if (n > 0) {
            // Read only this packet's payload
            int remaining = n;
            // Consumes the payload in chunks so the next read starts at a header; e.g. n = 300
            // reads 128, 128, 44. Waits for bytes not yet arrived, and stops if the read fails.
            while (remaining > 0) {
                payloadbuffer.clear();
                payloadbuffer.limit(Math.min(remaining, payloadbuffer.capacity()));
                int read = readSocketChannel(socketChannel, payloadbuffer);
                if (read < 0) {
                    break;
                }
                remaining -= read;
            }
        }

        // recvTime takes the peer's own timestamp from byte 8 so the next outgoing header echoes
        // it at byte 16.
        recvTime = recvbuf.getLong(OFFSET_HEADER_RECV);
        sendTime = recvbuf.getLong(OFFSET_HEADER_SEND);
        Log.d(TAG, String.format("<<<< RECV: %s (0x%08X, %d)", commandToString(cmd), cmd, n));

        switch (cmd) {
        case Constants.PACKET_CMD_CONNECT_RESP:
        case Constants.PACKET_CMD_SENDPIN_RESP:
            // A denied or mismatched response ends the session, and the service gets
            // EXCEEDED_MAX_COUNT one second later from a Timer thread.
            if (!receiveConnectResponse(cmd, recvbuf)) {
                isTerminated = true;
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        senderService.sendControlMessage(SenderService.PACKET_ERROR_EXCEEDED_MAX_COUNT);
                    }
                }, 1000);
            }
            break;

        // DISCONNECT_RESP answers this side's DISCONNECT, so the loop can end at once.
        case Constants.PACKET_CMD_DISCONNECT_RESP:
            isTerminated = true;
            break;

        case Constants.PACKET_CMD_PAUSE_RESP:
            senderService.sendControlMessage(SenderService.PACKET_CMD_PAUSE_RESP);
            break;

        case Constants.PACKET_CMD_RESUME_RESP:
            senderService.sendControlMessage(SenderService.PACKET_CMD_RESUME_RESP);
            break;

        case Constants.PACKET_CMD_TIMESYNC_RESP:
        case Constants.PACKET_CMD_SENDERTYPE_RESP:
            break;

        case Constants.PACKET_CMD_MACHINENAME_RESP:
            // A response to a name sent outside the handshake only clears the flag; otherwise it
            // answers the handshake's name, so the sender type goes out and the service learns the
            // channel is up.
            if (mIsChangeMachineName) {
                mIsChangeMachineName = false;
            } else {
                sendPlayerTypeCommand();
                senderService.sendControlMessage(SenderService.ACTION_CONTROL_CHANNEL_CONNECTED);
            }
            break;

        case Constants.PACKET_CMD_WINSTATE_RESP:
            senderService.sendControlMessage(SenderService.PACKET_CMD_WINSTATE_RESP);
            break;

        case Constants.PACKET_CMD_DISCONNECT: // disconnect request by receiver
            // Replies first, then ends the loop after one second so the reply can be written on a
            // following pass.
            makeCommandPacket(Constants.PACKET_CMD_DISCONNECT_RESP, null, 0, null);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    isTerminated = true;
                }
            }, 1000);
            break;

        case Constants.PACKET_CMD_SLEEP:
            senderService.sendControlMessage(SenderService.PACKET_CMD_SLEEP);
            makeCommandPacket(Constants.PACKET_CMD_SLEEP_RESP, null, 0, null);
            break;

        case Constants.PACKET_CMD_WAKEUP:
            senderService.sendControlMessage(SenderService.PACKET_CMD_WAKEUP);
            makeCommandPacket(Constants.PACKET_CMD_WAKEUP_RESP, null, 0, null);
            break;

        case Constants.PACKET_CMD_AVRESET:
            senderService.sendControlMessage(SenderService.PACKET_CMD_AVRESET);
            makeCommandPacket(Constants.PACKET_CMD_AVRESET_RESP, null, 0, null);
            break;

        case Constants.PACKET_CMD_CHECKCONN:
            receiveCheckConnectionRequest();
            break;

        case Constants.PACKET_CMD_WIN_NOTIFY:
            makeCommandPacket(Constants.PACKET_CMD_WIN_NOTIFY_RESP, null, 0, null);
            break;

        default:
            Log.w(TAG, "Received default !!!");
            break;
        }

        // The header buffer returns to the pool only after every handler has read from it.
        freeSocketBuffer(recvbuf);
    }

    /**
     * Checks that PARAM0 is 0 and PARAM1 echoes the session id CONNECT sent, then acts on the
     * result code in PARAM2; returns false for a mismatch or a code other than accepted or PIN
     * needed, which the caller treats as fatal.
     */
    private boolean receiveConnectResponse(int cmd, ByteBuffer buf) {
        int res = buf.getInt(OFFSET_PARAM0);
        int sid = buf.getInt(OFFSET_PARAM1);

        if (res != 0 || sid != senderService.sessionId) {
            Log.e(TAG, String.format("ILLEGAL RESPONSE: 0x%08x, 0x%08x", res, sid));
            return false;
        }
        
        int recv = buf.getInt(OFFSET_PARAM2);

        switch (recv) {
        case CONN_RES_ACCEPTED:
            // sendMachineNameCommand sets mIsChangeMachineName; clearing it here marks the coming
            // MACHINENAME_RESP as the handshake's, so that response sends the sender type and the
            // connected message.
            sendMachineNameCommand();
            mIsChangeMachineName = false;
            senderService.sendControlMessage(SenderService.PACKET_CMD_CONNECT_RESP);
            break;

        case CONN_RES_NEED_PIN:
            // The PIN method is at PARAM3 for PACKET_CMD_SENDPIN_RESP and at PARAM5 otherwise.
            // Method 0 selects the numeric PIN form.
            int param_index = cmd == Constants.PACKET_CMD_SENDPIN_RESP ? OFFSET_PARAM3 : OFFSET_PARAM5;
            int method = buf.getInt(param_index);
            useLegacyPin = method == 0;
            // The method goes to the service with the message; the PIN comes back through
            // sendPinCodeCommand.
            senderService.sendControlMessage(SenderService.PACKET_CMD_CONN_RES_NEED_PIN, method);
            break;

        default:
            Log.e(TAG, String.format("CONNECTION DENIED: 0x%08x", recv));
            return false;
        }

        return true;
    }

    /**
     * Answers the receiver's CHECKCONN with CHECKCONN_RESP, unless the sleep-mode rule below
     * disconnects instead, in which case no reply is sent.
     */
    private void receiveCheckConnectionRequest() {
        // Disconnect when the screen has been off for at least 60 seconds in sleep mode 2
        if (senderService.mIsScreenOff
                && SettingsUtil.getSleepMode(senderService.mContext) == SettingsUtil.SLEEP_MODE_DISCONNECT_AFTER_1MIN) {
            // Whole seconds since mSleepModeTimeMs; e.g. 59999 ms gives 59 and keeps the session,
            // 60000 ms gives 60 and disconnects.
            if (60 <= (System.currentTimeMillis() - senderService.mSleepModeTimeMs) / 1000) {
                sendDisconnectCommand();
                return;
            }
        }

        // The count is tested before incrementing, so the first message goes out on the 7th
        // request and, after the reset to 0 and increment to 1, on every 6th request after that.
        if (mCheckConnCount > 5) {
            senderService.sendControlMessage(SenderService.PACKET_CMD_CHECKCONN_50_TH);
            mCheckConnCount = 0;
        }
        mCheckConnCount++;

        makeCommandPacket(Constants.PACKET_CMD_CHECKCONN_RESP, null, 0, null);
    }

    /**
     * These public commands may run on any thread; they only queue a packet and wake the selector,
     * and the loop does the writing.
     */
    public void sendPauseCommand() {
        makeCommandPacket(Constants.PACKET_CMD_PAUSE, null, 0, null);
    }

    public void sendResumeCommand() {
        makeCommandPacket(Constants.PACKET_CMD_RESUME, null, 0, null);
    }

    public void sendWindowStateCommand() {
        makeCommandPacket(Constants.PACKET_CMD_WINSTATE, new int[]{0}, 0, null);
    }

    /**
     * Sends the sender name as a payload whose byte length, in the platform default charset, fills
     * the header's length field. The flag is set after queueing, so the response is handled as a
     * name change unless the caller clears it, as receiveConnectResponse does.
     */
    public void sendMachineNameCommand() {
        byte[] temp = SettingsUtil.getSenderName(null).getBytes();
        int n = temp.length;

        ByteBuffer buffer = ByteBuffer.allocate(n);
        buffer.clear();
        // put() leaves the position at n, and sendCommandPacket flips it so exactly n bytes are
        // written.
        buffer.put(temp);

        makeCommandPacket(Constants.PACKET_CMD_MACHINENAME, null, n, buffer);

        mIsChangeMachineName = true;
    }

    public void sendPlayerTypeCommand() {
        makeCommandPacket(Constants.PACKET_CMD_SENDERTYPE, new int[]{Constants.SENDER_CONNECTIVITY_ANDROID}, 0, null);
    }

    /**
     * Queues DISCONNECT and starts a two-second fallback: if the loop has not ended by then, it
     * sets the flag and interrupts the control thread, which wakes a blocked select and makes the
     * loop's Thread.interrupted() check true.
     */
    public void sendDisconnectCommand() {
        makeCommandPacket(Constants.PACKET_CMD_DISCONNECT, null, 0, null);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isTerminated) {
                    isTerminated = true;
                    if (controlThread != null) {
                        controlThread.interrupt();
                    }
                }
            }
        }, 2000);
    }

    /**
     * A null PIN means the user gave up: the close cause becomes user and the service gets the
     * can't-connect error with nothing sent. Otherwise the form follows useLegacyPin from the last
     * NEED_PIN response.
     */
    public void sendPinCodeCommand(String msg) {
        if (msg == null) {
            NetworkUtils.setClosedType(NetworkUtils.ClosedType.CLOSED_TYPE_USER);
            senderService.sendControlMessage(SenderService.PACKET_ERROR_CAN_NOT_CONNECT_TO_RECEIVER);
            return;
        }

        if (useLegacyPin) {
            int number;
            try {
                // Non-numeric input is sent as 0 rather than failing; e.g. "1234" gives PARAM0 =
                // 1234, "12a" gives 0.
                number = Integer.parseInt(msg);
            } catch (Exception e) {
                number = 0;
            }
            makeCommandPacket(Constants.PACKET_CMD_SENDPIN, new int[]{number}, 0, null);
        } else {
            // String form: PARAM0 is 0 and the PIN bytes, in the default charset, follow as a
            // payload whose length fills the header's length field; e.g. "1234" gives a 4-byte
            // payload.
            byte[] temp = msg.getBytes();
            int length = temp.length;
            ByteBuffer payload = ByteBuffer.allocate(length);
            payload.clear();
            payload.put(temp);
            makeCommandPacket(Constants.PACKET_CMD_SENDPIN, new int[]{0}, length, payload);
        }
    }



    /**
     * Returns the count from the last write call, or -1 if a write threw; on the non-blocking
     * channel the loop spins until the buffer is drained.
     */
    private int writeSocketChannel(SocketChannel channel, ByteBuffer buffer) {
        int len = -1;
        try {
            do {
                len = channel.write(buffer); // a full send buffer takes only part; the rest follows
            } while (buffer.hasRemaining());
        } catch (IOException e) {
            Log.e(TAG, "WRITE FAILED: " + e);
        }
        return len;
    }

    /**
     * Returns the bytes read, 0 when none are available on the non-blocking channel, or -1 at end
     * of stream or when the read throws.
     */
    private int readSocketChannel(SocketChannel channel, ByteBuffer buffer) {
        int len = -1;
        try {
            len = channel.read(buffer);
        } catch (IOException e) {
            Log.e(TAG, "READ FAILED: " + e);
        }
        return len;
    }

    private void closeSocketChannel(SocketChannel channel) {
        try {
            channel.close();
        } catch (IOException e) {
            Log.e(TAG, "socket close failed: " + e);
        }
    }

    private void sendCloseAction() {
        SenderService.sendActionToService(senderService, SenderService.ACTION_SEND_COMMAND_CLOSE);
    }

    /**
     * Seeds the pool with one header buffer; allocSocketBuffer adds more on demand.
     */
    private void initializeSocketBuffer() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(MAX_HEADER_SIZE);
        if (buffer != null) {
            socketBufferList.add(buffer);
        }
    }

    /**
     * Takes the first free buffer, creating a new 128-byte direct one when the pool is empty, and
     * hands it out cleared and little-endian. Synchronized on this object, apart from the
     * sendQueue lock, because headers are taken on other threads and returned on the control
     * thread.
     */
    private synchronized ByteBuffer allocSocketBuffer() {
        if (socketBufferList.isEmpty()) {
            Log.d(TAG, String.format("NEW ALLOC (%d)", socketBufferList.size()));
            ByteBuffer buffer = ByteBuffer.allocateDirect(MAX_HEADER_SIZE);
            if (buffer != null) {
                socketBufferList.add(buffer);
            }
        }

        ByteBuffer buffer = socketBufferList.get(0);
        if (buffer == null) {
            Log.e(TAG, "NULL socket buffer");
            return null;
        }

        socketBufferList.remove(buffer);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.clear();

        socketBufferCount++;
        // The count is only logged once ten or more buffers are out; nothing is refused. E.g. ten
        // commands queued before a writable pass take ten buffers and log the message.
        if (socketBufferCount >= 10) {
            Log.e(TAG, "Unexpected socket buffer size");
        }

        return buffer;
    }

    /**
     * Only header buffers come back here; payload buffers are never added to the pool.
     */
    private synchronized void freeSocketBuffer(ByteBuffer buffer) {
        if (buffer == null) {
            return;
        }

        socketBufferCount--;
        socketBufferList.add(buffer);
    }

    /**
     * Maps command codes to names for the send and receive logs; any code not listed, including
     * one from the receiver, logs as "Unknown Command".
     */
    private String commandToString(int cmd) {
        switch (cmd) {
        case Constants.PACKET_CMD_CONNECT:					return "PACKET_CMD_CONNECT";
        case Constants.PACKET_CMD_CONNECT_RESP:				return "PACKET_CMD_CONNECT_RESP";
        case Constants.PACKET_CMD_DISCONNECT:					return "PACKET_CMD_DISCONNECT";
        case Constants.PACKET_CMD_DISCONNECT_RESP:				return "PACKET_CMD_DISCONNECT_RESP";
        case Constants.PACKET_CMD_CHECKCONN:					return "PACKET_CMD_CHECKCONN";
        case Constants.PACKET_CMD_CHECKCONN_RESP:				return "PACKET_CMD_CHECKCONN_RESP";
        case Constants.PACKET_CMD_WINSTATE:					return "PACKET_CMD_WINSTATE";
        case Constants.PACKET_CMD_WINSTATE_RESP:				return "PACKET_CMD_WINSTATE_RESP";
        case Constants.PACKET_CMD_WIN_NOTIFY:					return "PACKET_CMD_WIN_NOTIFY";
        case Constants.PACKET_CMD_WIN_NOTIFY_RESP:				return "PACKET_CMD_WIN_NOTIFY_RESP";
        case Constants.PACKET_CMD_MACHINENAME:					return "PACKET_CMD_MACHINENAME";
        case Constants.PACKET_CMD_MACHINENAME_RESP:				return "PACKET_CMD_MACHINENAME_RESP";
        case Constants.PACKET_CMD_TRANSFER:					return "PACKET_CMD_TRANSFER";
        case Constants.PACKET_CMD_TRANSFER_RESP:				return "PACKET_CMD_TRANSFER_RESP";
        case Constants.PACKET_TRANSFER_INFO:					return "PACKET_TRANSFER_INFO";
        case Constants.PACKET_TRANSFER_INFO_RESP:				return "PACKET_TRANSFER_INFO_RESP";
        case Constants.PACKET_TRANSFER_DATA:					return "PACKET_TRANSFER_DATA";
        case Constants.PACKET_TRANSFER_DATA_RESP:				return "PACKET_TRANSFER_DATA_RESP";
        case Constants.PACKET_CMD_FILE_NOTIFY:					return "PACKET_CMD_FILE_NOTIFY";
        case Constants.PACKET_CMD_FILE_NOTIFY_RESP:				return "PACKET_CMD_FILE_NOTIFY_RESP";
        case Constants.PACKET_CMD_TIMESYNC:					return "PACKET_CMD_TIMESYNC";
        case Constants.PACKET_CMD_TIMESYNC_RESP:				return "PACKET_CMD_TIMESYNC_RESP";
        case Constants.PACKET_CMD_PAUSE:					return "PACKET_CMD_PAUSE";
        case Constants.PACKET_CMD_PAUSE_RESP:				return "PACKET_CMD_PAUSE_RESP";
        case Constants.PACKET_CMD_RESUME:					return "PACKET_CMD_RESUME";
        case Constants.PACKET_CMD_RESUME_RESP:				return "PACKET_CMD_RESUME_RESP";
        case Constants.PACKET_CMD_DISPMODE:					return "PACKET_CMD_DISPMODE";
        case Constants.PACKET_CMD_DISPMODE_RESP:				return "PACKET_CMD_DISPMODE_RESP";
        case Constants.PACKET_CMD_BCENABLE:					return "PACKET_CMD_BCENABLE";
        case Constants.PACKET_CMD_BCENABLE_RESP:				return "PACKET_CMD_BCENABLE_RESP";
        case Constants.PACKET_CMD_SENDERTYPE:					return "PACKET_CMD_SENDERTYPE";
        case Constants.PACKET_CMD_SENDERTYPE_RESP:				return "PACKET_CMD_SENDERTYPE_RESP";
        case Constants.PACKET_CMD_SLEEP:					return "PACKET_CMD_SLEEP";
        case Constants.PACKET_CMD_SLEEP_RESP:				return "PACKET_CMD_SLEEP_RESP";
        case Constants.PACKET_CMD_WAKEUP:					return "PACKET_CMD_WAKEUP";
        case Constants.PACKET_CMD_WAKEUP_RESP:				return "PACKET_CMD_WAKEUP_RESP";
        case Constants.PACKET_CMD_AVRESET:					return "PACKET_CMD_AVRESET";
        case Constants.PACKET_CMD_AVRESET_RESP:				return "PACKET_CMD_AVRESET_RESP";
        }
        return "Unknown Command";
    }
}
