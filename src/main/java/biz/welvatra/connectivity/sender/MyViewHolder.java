/*
 * Finds the row's text view and image view once, when the holder is built, so RecyclerView binding
 * code can fill them through the public fields without another view lookup.
 */
package biz.welvatra.connectivity.sender;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one connected_item row of ConnectedActivity's list.
 */
public class MyViewHolder extends RecyclerView.ViewHolder {
    public TextView textView;
    public ImageView imageView;

    public MyViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.text_view_connected_item);
        imageView = itemView.findViewById(R.id.image_view_connected_item);
    }
}
