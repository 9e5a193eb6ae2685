/*
 * Binds the shared list of row titles to rows inflated from connected_item and picks each row's
 * icon by position from ThemeUtils. Row 1 shows a play or a pause icon depending on the
 * NetworkUtils pause flag. Row clicks go to the single registered ClickListener with the position
 * and the row's current text.
 */
package biz.welvatra.connectivity.sender;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import biz.welvatra.connectivity.sender.util.Log;
import biz.welvatra.connectivity.sender.util.NetworkUtils;
import biz.welvatra.connectivity.sender.util.ThemeUtils;

import java.util.List;

public class ConnectedAdapter extends RecyclerView.Adapter<MyViewHolder> {

    private static final String TAG = "ConnectedAdapter";
    private List<String> list;
    private ClickListener clickListener = null;

    public ConnectedAdapter(List<String> list) {
        // Keeps the caller's list itself. The owner mutates it and calls the notify methods to
        // redraw.
        this.list = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.connected_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        String text = list.get(position);
        holder.textView.setText(text);

        // Any position outside 0–3 keeps imageId at 0.
        int imageId = 0;
        switch (position) {
            case 0:  // hide
                imageId = ThemeUtils.getHideImage();
                break;
            case 1: // pause/resume
                if (NetworkUtils.getIsPauseState()) {
                    imageId = ThemeUtils.getPlayImageByTheme();
                } else {
                    imageId = ThemeUtils.getPauseImage();
                }
                break;
            case 2: // Fullscreen
                imageId = ThemeUtils.getMaximizeImage();
                break;
            case 3: // disconnect
                imageId = ThemeUtils.getDisconnectImageByTheme();
                break;
        }
        holder.imageView.setImageResource(imageId);

        // A new listener is attached on every bind and captures the bind-time position. The text
        // is read at click time, so it reflects later set() calls on the list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Element " + position + " clicked.");
                if (clickListener != null) {
                    String text = list.get(position);
                    clickListener.itemClicked(v, position, text);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }
}
