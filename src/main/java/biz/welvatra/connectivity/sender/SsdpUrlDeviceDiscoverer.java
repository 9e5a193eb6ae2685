/*
 * Finds receivers on the local network over SSDP and reports each one to the base discoverer. A
 * scan start opens the Ssdp instance and searches for the receiver service type. Replies of that
 * type that carry a LOCATION are turned into devices and reported on a new thread. Starts and
 * stops run in order on one static single-thread executor, shared by every instance. getSsdp
 * creates the Ssdp lazily, once per discoverer.
 */
package biz.welvatra.connectivity.sender;

import android.content.Context;

import biz.welvatra.connectivity.sender.ssdp.Ssdp;
import biz.welvatra.connectivity.sender.ssdp.SsdpMessage;
import biz.welvatra.connectivity.sender.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SsdpUrlDeviceDiscoverer extends UrlDeviceDiscoverer implements Ssdp.SsdpCallback {
    private static final String TAG = SsdpUrlDeviceDiscoverer.class.getSimpleName();
    /**
     * Search target sent in each query; only replies whose ST equals it exactly are reported.
     */
    private static final String CONNECTIVITY_RECEIVER_SSDP_TYPE = "urn:biz-edito:device:ConnectivityReceiver:1";
    /**
     * Starts and stops run here one at a time, in the order they are asked for.
     */
    private static final ExecutorService SCAN_THREAD = Executors.newSingleThreadExecutor();
    private Thread mThread;
    private Ssdp mSsdp;
    private Context mContext;

    public SsdpUrlDeviceDiscoverer(Context context) {
        mContext = context;
    }

    @Override
    public void startScanImpl() {
        SCAN_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The start and the search run in this order, 200 ms apart. Any failure,
                    // including an interruption during the sleep, is only logged, so the scan then
                    // goes on without a search.
                    getSsdp().start(null);
                    Thread.sleep(200);
                    getSsdp().search(CONNECTIVITY_RECEIVER_SSDP_TYPE);
                }
                catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        });
    }

    @Override
    public void stopScanImpl() {
        SCAN_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the same executor as the start, so a stop asked for right after a
                    // start always runs after it.
                    getSsdp().stop();
                }
                catch (IOException ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        });
    }

    /**
     * Synchronized so that callers on different threads share one Ssdp instance; this discoverer
     * is passed in as its callback.
     */
    public synchronized Ssdp getSsdp() throws IOException {
        if (mSsdp == null) {
            mSsdp = new Ssdp(this);
        }

        return mSsdp;
    }

    @Override
    public void onSsdpMessageReceived(final SsdpMessage ssdpMessage) {

        String url = ssdpMessage.get("LOCATION");
        String ssdpType = ssdpMessage.get("ST");
        String uuid = ssdpMessage.get("USN");

        // Replies without a LOCATION header, or with any other ST value, are ignored.
        if (url != null && CONNECTIVITY_RECEIVER_SSDP_TYPE.equals(ssdpType)) {
            Log.d(TAG, "SSDP url received: " + url);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // createSsdpDevice and reportUrlDevice run on their own new thread, not on the
                    // thread that delivered the message.
                    SsdpUrlDeviceDiscoverer.this.reportUrlDevice(createSsdpDevice(ssdpMessage));
                }
            }).start();
        }
    }
}
