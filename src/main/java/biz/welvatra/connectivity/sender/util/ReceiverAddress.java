package biz.welvatra.connectivity.sender.util;

import java.net.URI;

/**
 * Host and port of a receiver, read from its presentation URL such as "http://192.0.2.7:9500/".
 */
public class ReceiverAddress {
    private static final int DEFAULT_PORT = 9500;

    private String mAddress;
    private int mPort = DEFAULT_PORT;

    /**
     * A URL without a port keeps 9500; one that cannot be parsed leaves the address null.
     */
    public void parseServerUrl(String url) {
        if (url == null) {
            return;
        }
        try {
            URI uri = new URI(url.trim());
            mAddress = uri.getHost();
            if (uri.getPort() != -1) {
                mPort = uri.getPort();
            }
        } catch (Exception e) {
            Log.e("ReceiverAddress", "illegal presentation URL: " + url);
        }
    }

    public String getAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }
}
