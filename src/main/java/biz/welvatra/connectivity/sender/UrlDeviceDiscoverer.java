package biz.welvatra.connectivity.sender;

import biz.welvatra.connectivity.sender.ssdp.SsdpMessage;
import biz.welvatra.connectivity.sender.ssdplib.SsdpDevice;

/**
 * A way of finding receivers. Subclasses scan in startScanImpl and report each receiver they find
 * through reportUrlDevice.
 */
public abstract class UrlDeviceDiscoverer {
    public interface UrlDeviceDiscoveryCallback {
        void onUrlDeviceDiscovered(SsdpDevice ssdpDevice);
    }

    private UrlDeviceDiscoveryCallback mCallback;

    public void setCallback(UrlDeviceDiscoveryCallback callback) {
        mCallback = callback;
    }

    public void startScan() {
        startScanImpl();
    }

    public void stopScan() {
        stopScanImpl();
    }

    public abstract void startScanImpl();

    public abstract void stopScanImpl();

    protected void reportUrlDevice(SsdpDevice ssdpDevice) {
        if (mCallback != null) {
            mCallback.onUrlDeviceDiscovered(ssdpDevice);
        }
    }

    /**
     * A device known by the LOCATION and USN of an SSDP reply; its description is read later.
     */
    protected SsdpDevice createSsdpDevice(SsdpMessage ssdpMessage) {
        return new SsdpDevice(ssdpMessage.get("LOCATION"), ssdpMessage.get("USN"));
    }
}
