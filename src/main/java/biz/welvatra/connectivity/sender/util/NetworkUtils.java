package biz.welvatra.connectivity.sender.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import biz.welvatra.connectivity.sender.ssdplib.SsdpDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Connection state shared by the screens and the service, and the network helpers they use.
 */
public class NetworkUtils {
    public enum ClosedType {
        CLOSED_TYPE_NOT_CONNECTED, CLOSED_TYPE_REMOTE, CLOSED_TYPE_USER
    }

    /**
     * Described receivers, keyed by the LOCATION of their SSDP reply.
     */
    public static final Map<String, SsdpDevice> mSsdpDevices = new ConcurrentHashMap<>();

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern HOST_NAME = Pattern.compile(
            "(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");

    private static volatile boolean mConnectedToReceiver;
    private static volatile boolean mUnexpectedDisconnect;
    private static volatile boolean mClosedByUser;
    private static volatile ClosedType mClosedType = ClosedType.CLOSED_TYPE_NOT_CONNECTED;
    private static volatile long mFinishedTime;
    private static volatile String mConnectedReceiverName;
    private static volatile boolean mPauseStateBySender;
    private static volatile boolean mSleepByReceiver;
    private static volatile long mConnectedTimeMillis;

    public static boolean isConnectedToReceiver() {
        return mConnectedToReceiver;
    }

    public static void setConnectedToReceiver(boolean connected) {
        mConnectedToReceiver = connected;
    }

    public static boolean isUnexpectedDisconnect() {
        return mUnexpectedDisconnect;
    }

    public static void setIsUnexpectedDisconnect(boolean unexpected) {
        mUnexpectedDisconnect = unexpected;
    }

    public static void setClosedByUser(boolean closedByUser) {
        mClosedByUser = closedByUser;
    }

    public static ClosedType getCloseType() {
        return mClosedType;
    }

    public static void setClosedType(ClosedType closedType) {
        mClosedType = closedType;
    }

    public static long getFinishedTime() {
        return mFinishedTime;
    }

    public static void setFinishedTime(long finishedTime) {
        mFinishedTime = finishedTime;
    }

    public static void setConnectedReceiverName(String name) {
        mConnectedReceiverName = name;
    }

    public static boolean getIsPauseState() {
        return mPauseStateBySender;
    }

    public static void setPauseStateBySender(boolean paused) {
        mPauseStateBySender = paused;
    }

    public static boolean getSleepStateByReceiver() {
        return mSleepByReceiver;
    }

    public static void setSleepByReceiver(boolean sleeping) {
        mSleepByReceiver = sleeping;
    }

    /**
     * Records now as the time the connection started.
     */
    public static void setConnectedTimeMillis() {
        mConnectedTimeMillis = System.currentTimeMillis();
    }

    public static long getConnectedTimeMillis() {
        return mConnectedTimeMillis;
    }

    /**
     * The IPv4 address of the joined Wi-Fi network, or null when there is none. WifiInfo gives it
     * as an int with the first octet in the lowest byte.
     */
    public static InetAddress getIpAddress(Context context) throws UnknownHostException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled()) {
            return null;
        }
        int ip = wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        byte[] bytes = {(byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24)};
        return InetAddress.getByAddress(bytes);
    }

    /**
     * True for a dotted IPv4 address or a host name. Text of digits and dots only must be a
     * valid IPv4 address.
     */
    public static boolean validate(String address) {
        if (address == null) {
            return false;
        }
        if (address.matches("[0-9.]+")) {
            return IPV4.matcher(address).matches();
        }
        return HOST_NAME.matcher(address).matches();
    }
}
