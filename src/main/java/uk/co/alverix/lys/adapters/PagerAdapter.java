/*
 * Supplies a ViewPager's pages from a list of fragments that the host replaces through
 * setFragments; the page count and each page come straight from that list.
 */
package uk.co.alverix.lys.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the main screen, one per fragment, in the order setFragments receives them.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments = new ArrayList<>();

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(ArrayList<Fragment> fragments) {
        // The list is kept as given, so the pager sees later changes to it once
        // notifyDataSetChanged is called.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
