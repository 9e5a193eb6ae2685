/*
 * A WebView subclass with no added behavior; its three constructors only forward to WebView, and
 * layout inflation calls the two-argument one.
 */
package biz.welvatra.connectivity.sender;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LicenseWebView extends WebView {
    // Constructors

    public LicenseWebView(Context context) {
        super (context);
    }

    public LicenseWebView(Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public LicenseWebView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }
}
