/*
 * Supplies the help pages to the pager, building a HelpFragment with a fixed layout for each
 * position.
 */
package biz.welvatra.connectivity.sender;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class HelpPagerAdapter extends FragmentPagerAdapter {
    /**
     * Number of pages the pager offers, so it requests positions 0 to 2.
     */
    private static int NUM_ITEMS = 3;

    public HelpPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment for the position is held yet;
     * positions outside the switch get null.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = HelpFragment.newInstance(R.layout.fragment_help1);
                break;
            case 1:
                fragment = HelpFragment.newInstance(R.layout.fragment_help2);
                break;
            case 2:
                fragment = HelpFragment.newInstance(R.layout.fragment_help3);
                break;
            case 3:
                fragment = HelpFragment.newInstance(R.layout.fragment_help4);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }
}
