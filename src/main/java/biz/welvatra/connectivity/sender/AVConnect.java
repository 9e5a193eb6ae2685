/*
 * Opens a TCP socket to a receiver on a background thread and sends it little-endian binary
 * packets: a connect packet, codec-configuration packets followed by their codec bytes, and media
 * packets followed by encoded data. Each builder clears the shared writeBuffer and writes a fixed
 * 128-byte layout that starts with a common header. The send path then flips the buffer and copies
 * PACKET_SIZE bytes into the shared mByteBuffer before writing it and any payload to the socket. A
 * separate receive thread passes incoming bytes to the ClientCallback, which also hears of
 * connect, connect-error and I/O failures. setService must come before building a connect packet,
 * and createAVConnectionPacket must come before SendAVPacket.
 */
package biz.welvatra.connectivity.sender;

import biz.welvatra.connectivity.sender.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Audio/video stream connection to the receiver.
 * <p>
 * AVConnect.java
 */
public class AVConnect {
    /**
     * Logger tag
     */
    private static final String TAG = "AVConnect";
    /**
     * The IP address of the receiver
     */
    private final String ip;
    private final int port;
    /**
     * Reused holder for the common header. Each builder overwrites type and payloadSize, but only
     * the connect-packet builders refresh sendTime and recvTime, so later packets carry the times
     * of the last connect packet.
     */
    private final AVConnect.PacketHeader hdr;
    /**
     * Video codec settings, written by createCodecDataPacket. Audio codec packets also serialize
     * them unchanged, and they hold zeros until a video codec packet has been built.
     */
    private final AVConnect._video video;
    /**
     * Audio codec settings, filled by createAudioCodecDataPacket. Video codec packets also
     * serialize them, and they hold zeros until an audio codec packet has been built.
     */
    private final AVConnect._audio audio;
    private final AVConnect._avpacket avpacket;
    /**
     * Supplies sessionId for connect packets and the window size and orientation for video codec
     * packets. The connect builders need it set, while createCodecDataPacket falls back to
     * 1080x1920 portrait when it is null.
     */
    private SenderService mService;

    /**
     * Created and assigned on the connect thread, so it stays null until that thread runs;
     * isConnected checks for that.
     */
    private Socket socket;
    private OutputStream socketOutput;


    private Thread mThreadAVConnect;
    private Thread mThreadReceive;

    /**
     * Read only by ReceiveThread.
     */
    private BufferedInputStream bin;

    private ClientCallback listener;

    /**
     * Staging buffer for every packet header; the little-endian order applies to every putInt and
     * putLong. All builders share it without locking, so one packet must be built and copied out
     * before the next is started.
     */
    private ByteBuffer writeBuffer = ByteBuffer.allocateDirect(Constants.PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Holds the finished header bytes. The connect builders return this same array, so its
     * contents change when the next packet is built.
     */
    private byte[] mByteBuffer = new byte[Constants.PACKET_SIZE];

    /**
     * Zero bytes that pad codec packets: 24 header + 40 settings + 64 = 128 bytes.
     */
    private byte[] codecDataPacketPadding64 = new byte[64];
    /**
     * Zero bytes that pad media packets: 24 header + 8 timestamp + 4 delay + 92 = 128 bytes.
     */
    private byte[] avPacketPadding92 = new byte[92];


    /**
     * Decides TCP_NODELAY in connect(). It is set by setConnectionType or createAVConnectionPacket
     * and is read when the connect thread runs.
     */
    private int mConnectionType;
    private int mReceiverType;
    /**
     * Header type for media packets, chosen in createAVConnectionPacket; until then it is 0.
     */
    private int mPacketType;

    public AVConnect(String ip, int port) {
        this.listener = null;
        this.ip = ip;
        this.port = port;
        this.hdr = new AVConnect.PacketHeader();
        this.video = new AVConnect._video();
        this.audio = new AVConnect._audio();
        this.avpacket = new AVConnect._avpacket();
    }

    /**
     * Returns at once; the socket is created, connected and wired to the receive thread on a new
     * thread. The outcome reaches the listener as onConnect or onConnectError, and sends belong
     * after onConnect because socketOutput is assigned there.
     */
    public void connect() {
        mThreadAVConnect = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket();
                    // Disables Nagle's algorithm for audio connections, so small writes go out
                    // without waiting to be coalesced.
                    if (mConnectionType == Constants.CONNECTION_TYPE_AUDIO) {
                        socket.setTcpNoDelay(true);
                    }
                    InetSocketAddress clientAddress = new InetSocketAddress(ip, port);
                    // Blocks this background thread until the connection succeeds or fails with
                    // IOException.
                    socket.connect(clientAddress);
                    socket.setTrafficClass(0xa0);
                    socketOutput = socket.getOutputStream();
                    bin = new BufferedInputStream(socket.getInputStream());
                    mThreadReceive = new AVConnect.ReceiveThread(); //receive用のスレッドを作成
                    mThreadReceive.start(); //receiveスタート
                    // onConnect runs on this background thread, not on the thread that called
                    // connect().
                    if (listener != null) {
                        listener.onConnect(socket);
                    }
                } catch (IOException e) {
                    // The socket may be unconnected here; the message comes from the exception.
                    if (listener != null) {
                        listener.onConnectError(socket, e.getMessage());
                    }
                }
            }
        });
        mThreadAVConnect.start();
    }

    /**
     * False before the connect thread has created the socket. After that, Socket.isConnected stays
     * true once connected, even after close.
     */
    public boolean isConnected() {
        if (socket == null) {
            return false;
        }
        return socket.isConnected();
    }

    /**
     * Closing the socket makes a blocked read in ReceiveThread fail, and that thread reports
     * onDisconnect. This method calls the listener itself only if close throws.
     */
    public void disconnect() {
        try {
            socket.close();
        } catch (IOException e) {
            if (listener != null) {
                listener.onDisconnect(socket, e.getMessage());
            }
        }
    }

    /**
     * Write failures are not thrown to the caller; they are reported through onDisconnect instead.
     */
    public void send(byte[] data) {
        try {
            socketOutput.write(data, 0, data.length);
        } catch (IOException e) {
            if (listener != null) {
                listener.onDisconnect(socket, e.getMessage());
            }
        }
    }

    /**
     * Writes the header and then the whole payload as two writes on the same stream; a null
     * payload sends the header alone.
     */
    public void send(byte[] data, byte[] codecData) {
        try {
            socketOutput.write(data, 0, data.length);
            if (codecData != null) {
                socketOutput.write(codecData, 0, codecData.length);
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onDisconnect(socket, e.getMessage());
            }
        }
    }

    /**
     * Like the two-array send, but only the first size bytes of codecData are written, so size
     * must be between 0 and codecData.length.
     */
    public void send(byte[] data, byte[] codecData, int size) {
        try {
            socketOutput.write(data, 0, data.length);
            if (codecData != null) {
                socketOutput.write(codecData, 0, size);
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onDisconnect(socket, e.getMessage());
            }
        }
    }

    /**
     * Sets the listener.
     *
     * @param li the new client callback
     */
    public void setClientCallback(ClientCallback li) {
        listener = li;
    }

    /**
     * Removes the Listener.
     */
    public void removeClientCallback() {
        listener = null;
    }

    public void setService(SenderService service) {
        mService = service;
    }

    /**
     * Builds the 128-byte connect layout with first parameter 1 and the session id. Unlike
     * createAVConnectionPacket, it leaves mConnectionType and mPacketType unchanged.
     */
    public byte[] createVideoConnectionPacket() {
        Log.d(TAG, "createVideoConnectionPacket()");
        int[] videoConnectionPacketParam = new int[10];
        long[] videoConnectionPacketPadding = new long[6];
        byte[] videoConnectionPacketPadding16 = new byte[16];

        hdr.type = Constants.PACKET_CMD_CONNECT;
        hdr.payloadSize = 0;
        // Stamped once here and copied to recvTime; later codec and media packets reuse these
        // values.
        hdr.sendTime = getCurrentMicroTime();
        hdr.recvTime = hdr.sendTime;
        videoConnectionPacketParam[0] = 1;
        videoConnectionPacketParam[1] = mService.sessionId;

        ((Buffer) writeBuffer).clear();
        writeBuffer.putInt(hdr.type);
        writeBuffer.putInt(hdr.payloadSize);
        writeBuffer.putLong(hdr.sendTime);
        writeBuffer.putLong(hdr.recvTime);
        writeBuffer.putInt(videoConnectionPacketParam[0]);
        writeBuffer.putInt(videoConnectionPacketParam[1]);
        writeBuffer.putInt(videoConnectionPacketParam[2]); //未使用
        writeBuffer.putInt(videoConnectionPacketParam[3]); //未使用
        writeBuffer.putInt(videoConnectionPacketParam[4]); //未使用
        writeBuffer.putInt(videoConnectionPacketParam[5]); //未使用
        writeBuffer.putInt(videoConnectionPacketParam[6]); //未使用
        writeBuffer.putInt(videoConnectionPacketParam[7]); //未使用
        writeBuffer.putInt(videoConnectionPacketParam[8]); //未使用
        writeBuffer.putInt(videoConnectionPacketParam[9]); //未使用
        writeBuffer.putLong(videoConnectionPacketPadding[0]); //未使用
        writeBuffer.putLong(videoConnectionPacketPadding[1]); //未使用
        writeBuffer.putLong(videoConnectionPacketPadding[2]); //未使用
        writeBuffer.putLong(videoConnectionPacketPadding[3]); //未使用
        writeBuffer.putLong(videoConnectionPacketPadding[4]); //未使用
        writeBuffer.putLong(videoConnectionPacketPadding[5]); //未使用
        writeBuffer.put(videoConnectionPacketPadding16); //未使用

        ((Buffer) writeBuffer).flip();
        // get needs PACKET_SIZE bytes between position and limit or it throws
        // BufferUnderflowException; the layout above writes 128.
        writeBuffer.get(mByteBuffer, 0, mByteBuffer.length);
        ((Buffer) writeBuffer).clear();

        return mByteBuffer;

    }

    /**
     * Uses the same 128-byte connect layout as the video builder, but the first parameter is the
     * given type. It also records the connection type and picks the media packet type that
     * createAVPacket uses.
     */
    public byte[] createAVConnectionPacket(int type) {
        Log.d(TAG, "createAudioConnectionPacket()");
        int[] audioConnectionPacketParam = new int[10];
        long[] audioConnectionPacketPadding = new long[6];
        byte[] audioConnectionPacketPadding16 = new byte[16];

        hdr.type = Constants.PACKET_CMD_CONNECT;
        hdr.payloadSize = 0;
        hdr.sendTime = getCurrentMicroTime();
        hdr.recvTime = hdr.sendTime;

        mConnectionType = type;
        // Type 1 selects PACKET_VIDEO_DATA; any other value selects PACKET_AUDIO_DATA.
        if (type == Constants.CONNECTION_TYPE_VIDEO) {
            mPacketType = Constants.PACKET_VIDEO_DATA;
        } else {
            mPacketType = Constants.PACKET_AUDIO_DATA;
        }

        audioConnectionPacketParam[0] = type;
        audioConnectionPacketParam[1] = mService.sessionId;

        ((Buffer) writeBuffer).clear();
        writeBuffer.putInt(hdr.type);
        writeBuffer.putInt(hdr.payloadSize);
        writeBuffer.putLong(hdr.sendTime);
        writeBuffer.putLong(hdr.recvTime);
        writeBuffer.putInt(audioConnectionPacketParam[0]);
        writeBuffer.putInt(audioConnectionPacketParam[1]);
        writeBuffer.putInt(audioConnectionPacketParam[2]); //未使用
        writeBuffer.putInt(audioConnectionPacketParam[3]); //未使用
        writeBuffer.putInt(audioConnectionPacketParam[4]); //未使用
        writeBuffer.putInt(audioConnectionPacketParam[5]); //未使用
        writeBuffer.putInt(audioConnectionPacketParam[6]); //未使用
        writeBuffer.putInt(audioConnectionPacketParam[7]); //未使用
        writeBuffer.putInt(audioConnectionPacketParam[8]); //未使用
        writeBuffer.putInt(audioConnectionPacketParam[9]); //未使用
        writeBuffer.putLong(audioConnectionPacketPadding[0]); //未使用
        writeBuffer.putLong(audioConnectionPacketPadding[1]); //未使用
        writeBuffer.putLong(audioConnectionPacketPadding[2]); //未使用
        writeBuffer.putLong(audioConnectionPacketPadding[3]); //未使用
        writeBuffer.putLong(audioConnectionPacketPadding[4]); //未使用
        writeBuffer.putLong(audioConnectionPacketPadding[5]); //未使用
        writeBuffer.put(audioConnectionPacketPadding16); //未使用

        ((Buffer) writeBuffer).flip();
        writeBuffer.get(mByteBuffer, 0, mByteBuffer.length);
        ((Buffer) writeBuffer).clear();

        return mByteBuffer;

    }

    /**
     * Microseconds with millisecond resolution: 1,700 ms gives 1,700,000.
     */
    private long getCurrentMicroTime() {
        return System.currentTimeMillis() * 1000;
    }

    /**
     * createCodecDataPacket leaves the buffer in write mode, so flip makes the written bytes
     * readable for the copy into mByteBuffer.
     */
    public void SendVideoCodecDataPacket(byte[] codecData) {
        Log.d(TAG, "SendVideoCodecDataPacket(payload)");
        createCodecDataPacket(codecData);

        ((Buffer) writeBuffer).flip();
        writeBuffer.get(mByteBuffer, 0, mByteBuffer.length);

        send(mByteBuffer, codecData);
    }

    /**
     * Takes the video settings from the service's window size and orientation, then writes the
     * full codec layout, including the current audio settings.
     */
    private void createCodecDataPacket(byte[] codecData) {
        int width = 1080, height = 1920, rotation = 0;

        if (mService != null) {
            // Landscape is reported as 90 degrees and portrait as 0.
            rotation = !mService.mIsOrientationPortrait ? 90 : 0;
            width = mService.windowWidth;
            height = mService.windowHeight;
        }
        Log.d(TAG, "createCodecDataPacket(payload)");
        hdr.type = Constants.PACKET_VIDEO_CODEC;
        // The payload count is the length of the codec bytes sent after this header, so codecData
        // must be non-null here, unlike in the audio variant.
        hdr.payloadSize = codecData.length;

        video.codecType = Constants.VIDEO_CODEC_H264;
        video.width = width;
        video.height = height;
        video.framerate = 1;
        video.rotation = rotation;
        video.screenMagnification = 100;

        ((Buffer) writeBuffer).clear();
        writeBuffer.putInt(hdr.type);
        writeBuffer.putInt(hdr.payloadSize);
        writeBuffer.putLong(hdr.sendTime);
        writeBuffer.putLong(hdr.recvTime);
        writeBuffer.putInt(video.codecType);
        writeBuffer.putInt(video.width);
        writeBuffer.putInt(video.height);
        writeBuffer.putInt(video.framerate);
        writeBuffer.putInt(video.rotation);
        writeBuffer.putInt(video.screenMagnification);
        writeBuffer.putInt(audio.codecType);
        writeBuffer.putInt(audio.sampleRate);
        writeBuffer.putInt(audio.channels);
        writeBuffer.putInt(audio.frameSize);
        writeBuffer.put(codecDataPacketPadding64);
    }

    /**
     * Same send path as the video variant; a null codecData sends a header with payload size 0 and
     * nothing after it.
     */
    public void SendAudioCodecDataPacket(byte[] codecData) {
        Log.d(TAG, "SendVideoCodecDataPacket(payload)");
        createAudioCodecDataPacket(codecData);

        ((Buffer) writeBuffer).flip();
        writeBuffer.get(mByteBuffer, 0, mByteBuffer.length);

        send(mByteBuffer, codecData);
    }

    private void createAudioCodecDataPacket(byte[] codecData) {
        Log.d(TAG, "createAudioCodecDataPacket(payload)");
        hdr.type = Constants.PACKET_AUDIO_CODEC;

        // The codec bytes follow the header, so it announces their count; null sends none.
        hdr.payloadSize = codecData != null ? codecData.length : 0;

        // The audio settings are fixed: AAC, the service's channel count and sample rate, and
        // frameSize 1024.
        audio.codecType = Constants.AUDIO_CODEC_AAC;
        audio.channels = SenderService.AUDIO_NUM_CHANNELS;
        audio.sampleRate = SenderService.AUDIO_SAMPLE_RATE_HZ;
        audio.frameSize = 1024;

        ((Buffer) writeBuffer).clear();
        writeBuffer.putInt(hdr.type);
        writeBuffer.putInt(hdr.payloadSize);
        writeBuffer.putLong(hdr.sendTime);
        writeBuffer.putLong(hdr.recvTime);
        writeBuffer.putInt(video.codecType);
        writeBuffer.putInt(video.width);
        writeBuffer.putInt(video.height);
        writeBuffer.putInt(video.framerate);
        writeBuffer.putInt(video.rotation);
        writeBuffer.putInt(video.screenMagnification);
        writeBuffer.putInt(audio.codecType);
        writeBuffer.putInt(audio.sampleRate);
        writeBuffer.putInt(audio.channels);
        writeBuffer.putInt(audio.frameSize);
        writeBuffer.put(codecDataPacketPadding64);
    }

    /**
     * Sends a media header and then the first size bytes of avData; the header type comes from the
     * last createAVConnectionPacket call.
     */
    public void SendAVPacket(byte[] avData, int size, long timestamp) {
        Log.d(TAG, "SendAVPacket(payload)");
        createAVPacket(size, timestamp);

        ((Buffer) writeBuffer).flip();
        writeBuffer.get(mByteBuffer, 0, mByteBuffer.length);

        send(mByteBuffer, avData, size);
    }

    private void createAVPacket(int size, long timestamp) {
        hdr.type = mPacketType;

        hdr.payloadSize = size;

        avpacket.timestamp = timestamp;
        // Delay from the given timestamp to now, on the same microsecond scale: timestamp
        // 5,000,000 and now 5,020,000 give 20,000. The int cast keeps the low 32 bits, so it holds
        // differences only up to about 35 minutes.
        avpacket.encodingDelay = (int) (getCurrentMicroTime() - timestamp);

        ((Buffer) writeBuffer).clear();
        writeBuffer.putInt(hdr.type);
        writeBuffer.putInt(hdr.payloadSize);
        writeBuffer.putLong(hdr.sendTime);
        writeBuffer.putLong(hdr.recvTime);
        writeBuffer.putLong(avpacket.timestamp);
        writeBuffer.putInt(avpacket.encodingDelay);
        writeBuffer.put(avPacketPadding92);
    }

    /**
     * Closes only when isConnected is true, so nothing happens before the connect thread has
     * created the socket.
     */
    public void AVDisconnect() {
        if (isConnected()) {
            disconnect();
        }
    }

    public void setReceiverType(int type) {
        mReceiverType = type;
    }

    public void setConnectionType(int type) {
        mConnectionType = type;
    }

    /**
     * The listener interface for receiving client callbacks.
     * The class that is interested in processing a client
     * callback event implements this interface, and the object
     * created with that class is registered with a component
     * using the component's
     * {@link AVConnect#setClientCallback(AVConnect.ClientCallback)} method. When
     * the client callback event occurs, that object's appropriate
     * method is invoked.
     */
    public interface ClientCallback {

        /**
         * Called on the connect thread once the socket is connected and the receive thread has
         * started.
         */
        public void onConnect(Socket socket);

        /**
         * On connect error.
         *
         * @param socket the socket
         * @param msg    the msg
         */
        public void onConnectError(Socket socket, String msg);

        /**
         * On disconnect.
         *
         * @param socket the socket
         * @param msg    the msg
         */
        public void onDisconnect(Socket socket, String msg);

        /**
         * On message.
         *
         * @param data the data
         */
        public void onMessage(byte[] data);
    }

    /**
     * Fields of the 24-byte prefix that starts every packet: two ints and then two longs, in
     * little-endian order.
     */
    private class PacketHeader {
        private int type;
        private int payloadSize;
        private long sendTime;
        private long recvTime;
    }

    private class _video {
        private int codecType;
        private int width;
        private int height;
        private int framerate;
        private int rotation;
        private int screenMagnification;
    }

    class _audio {
        private int codecType;
        private int sampleRate;
        private int channels;
        private int frameSize;

    }

    /**
     * Fields that follow the header in media packets: an 8-byte timestamp and a 4-byte delay.
     */
    private class _avpacket {
        private long timestamp;
        private int encodingDelay;
    }

    /**
     * The Class ReceiveThread.
     */
    private class ReceiveThread extends Thread implements Runnable {

        @Override
        public void run() {
            // Each read fills at most 255 bytes, and the listener gets a copy of just the bytes
            // read. End of stream (-1) ends the loop with no callback.
            byte[] readBytes = new byte[255];
            int count;

            try {
                while ((count = bin.read(readBytes)) > 0) {
                    if (listener != null) {
                        listener.onMessage(Arrays.copyOf(readBytes, count));
                    }
                }
            } catch (IOException e) {
                // A read failure, including one caused by disconnect() closing the socket, ends
                // the thread with onDisconnect.
                if (listener != null) {
                    listener.onDisconnect(socket, e.getMessage());
                }
            }
        }
    }
}
