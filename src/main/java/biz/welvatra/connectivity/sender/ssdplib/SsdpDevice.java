package biz.welvatra.connectivity.sender.ssdplib;

import android.util.Xml;

import biz.welvatra.connectivity.sender.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * A receiver found by SSDP: the LOCATION and USN of its reply, and what its UPnP device
 * description says.
 */
public class SsdpDevice {
    private static final String TAG = "SsdpDevice";
    /** The USN header prefix in an SSDP datagram. */
    public static final String USN_TEXT = "USN: ";

    private final String mLocation;
    private final String mUsn;
    private String mFriendlyName;
    private String mUdn;
    private String mPresentationUrl;
    private String mRequiredPin;
    private boolean mActive;
    private long mSavedTime;

    public SsdpDevice(String location, String usn) {
        mLocation = location;
        mUsn = usn;
    }

    /**
     * Reads friendlyName, UDN, presentationURL and requiredPin from the description XML. A
     * malformed description keeps what was read before the fault.
     */
    public void update(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    String text = parser.getText().trim();
                    switch (tag) {
                        case "friendlyName":
                            mFriendlyName = text;
                            break;
                        case "UDN":
                            mUdn = text;
                            break;
                        case "presentationURL":
                            mPresentationUrl = text;
                            break;
                        case "requiredPin":
                            mRequiredPin = text;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "description parse failed: " + e);
        }
    }

    public String getLocation() {
        return mLocation;
    }

    public String getUSN() {
        return mUsn;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getUDN() {
        return mUdn;
    }

    public String getPresentationURL() {
        return mPresentationUrl;
    }

    /**
     * "true" when the receiver asks for a PIN.
     */
    public String getRequiredPin() {
        return mRequiredPin;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Records now as the time the device was last seen.
     */
    public void setSavedTime() {
        mSavedTime = System.currentTimeMillis();
    }

    public long getSavedTime() {
        return mSavedTime;
    }
}
