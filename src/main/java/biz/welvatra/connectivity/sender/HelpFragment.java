/*
 * Provides one help page: a fragment that inflates whichever layout resource id it was created
 * with.
 */
package biz.welvatra.connectivity.sender;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HelpFragment extends Fragment {

	static final String LAYOUT_ID = "layoutid";

	/**
	 * Stores the layout id in the arguments bundle, which the framework keeps when it recreates
	 * the fragment through the no-argument constructor.
	 */
	public static HelpFragment newInstance(int layoutId) {
		HelpFragment pane = new HelpFragment();
		Bundle args = new Bundle();
		args.putInt(LAYOUT_ID, layoutId);
		pane.setArguments(args);
		return pane;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
		// attachToRoot is false because the pager adds the returned view itself; -1 is the
		// fallback when no id was stored.
		return inflater.inflate(
				getArguments().getInt(LAYOUT_ID, -1),
				parent, false);
	}
}
