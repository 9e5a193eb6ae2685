package biz.welvatra.connectivity.sender;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import biz.welvatra.connectivity.sender.util.Log;
import biz.welvatra.connectivity.sender.util.ThemeUtils;

import java.util.List;

/**
 * Lists searched receivers. Rows are bound from searchedDeviceList, and row clicks go to the
 * ClickListener.
 */
public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    private static final String TAG = "MyAdapter";
    private List<MainActivity.SearchedDevice> searchedDeviceList = null;
    private ClickListener clickListener = null;

    public MyAdapter(List<MainActivity.SearchedDevice> searchedDeviceList) {
        // The list is kept by reference, so later changes to it need a notify call before the view
        // updates.
        this.searchedDeviceList = searchedDeviceList;
    }

    /**
     * Sets the listener to listen for item click events.
     *
     * @param listener listener for item click events.
     */
    public void setClickListener(ClickListener listener) {
        // While no listener is set, row clicks are only logged.
        this.clickListener = listener;
    }

    /**
     * This method is called when the RecyclerView needs to create a ViewHolder.
     *
     * @param parent the RecyclerView to be bound to the ViewHolder.
     * @param viewType type of the View to be bound to the ViewHolder.
     * @return created ViewHolder.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A new View is created.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * This method is called when the RecyclerView needs to bind data to a ViewHolder.
     *
     * @param viewHolder ViewHolder to be bound to a View.
     * @param position indicates the position of the data.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Updates the View directly corresponding to ViewHolder based on data.
        Log.v(TAG, String.format("VIEW: %s %b", searchedDeviceList.get(position).name, searchedDeviceList.get(position).pinRequired));
        viewHolder.getTextView().setText(searchedDeviceList.get(position).name);
        viewHolder.imageViewReceiver.setImageResource(R.drawable.receiver_0_2);
        viewHolder.imageViewConnect.setImageResource(ThemeUtils.getConnectImage());
        if (searchedDeviceList.get(position).pinRequired) {
            viewHolder.imageViewPinRequired.setImageResource(R.drawable.key);
        } else {
            // Rows are recycled, so the key icon must be cleared here. Otherwise a row reused from
            // a PIN-protected device would keep showing the key.
            viewHolder.imageViewPinRequired.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * Returns the number of data items that this adapter manages.
     *
     * @return number of data items
     */
    @Override
    public int getItemCount() {
        // The list passed to the constructor must not be null.
        return searchedDeviceList.size();
    }

    /**
     * Inner (non-static) class so clicks can reach the adapter's clickListener and
     * searchedDeviceList.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageView imageViewReceiver;
        private ImageView imageViewConnect;
        private ImageView imageViewPinRequired;

        public ViewHolder(View itemView) {
            super(itemView);

            // Item click.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at click time, so it reflects inserts and
                    // removals made since the row was bound.
                    Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                    // A row tapped while the list is being rebound has no position yet.
                    if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        clickListener.itemClicked(view,
                                getAdapterPosition(), searchedDeviceList.get(getAdapterPosition()).name);
                    }
                }
            });

            textView = itemView.findViewById(R.id.receiver_name);
            imageViewReceiver = itemView.findViewById(R.id.image_receiver);
            imageViewConnect = itemView.findViewById(R.id.image_connect);
            imageViewPinRequired = itemView.findViewById(R.id.image_pin_required);
        }

        /**
         * Gets TextView in this ViewHolder.
         *
         * @return TextView in this ViewHolder
         */
        public TextView getTextView() {
            return textView;
        }
    }
}
