package biz.welvatra.connectivity.sender.ssdp;

import java.util.HashMap;
import java.util.Map;

/**
 * The headers of one SSDP datagram, whose names are matched case-insensitively.
 */
public class SsdpMessage {
    private final Map<String, String> mHeaders = new HashMap<>();

    public SsdpMessage(String text) {
        String[] lines = text.split("\r?\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                mHeaders.put(lines[i].substring(0, colon).trim().toUpperCase(),
                        lines[i].substring(colon + 1).trim());
            }
        }
    }

    /**
     * The value of the named header, or null when the message has none.
     */
    public String get(String name) {
        return mHeaders.get(name.toUpperCase());
    }
}
