package uk.co.alverix.lys.adapters;

import android.support.v4.app.FragmentManager;

/**
 * Pages of the diet onboarding. The host only appends pages, one per answered step, and calls
 * notifyDataSetChanged after each.
 */
public class QuestionPagerAdapter extends PagerAdapter {

    public QuestionPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
