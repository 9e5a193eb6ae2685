/*
 * Callback for a clicked item, given its view, position and title.
 */
package biz.welvatra.connectivity.sender;

import android.view.View;

public interface ClickListener {
    void itemClicked(View view, int position, String title);
}
