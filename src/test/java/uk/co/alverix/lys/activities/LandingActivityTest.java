/*
 * Tests the landing screen's three-page intro and its two links. Moving the pager one page at a
 * time must fill one more progress circle each time. Pages are found by the fragment tag the pager
 * adapter gives them, and each link click is checked against the intent it started.
 */
package uk.co.alverix.lys.activities;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.alverix.lys.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    /** Three intro pages, the circles follow the page, the links open their screens. */
    @Test
    public void introPagesCirclesAndLinks() {
        LandingActivity activity = Robolectric.setupActivity(LandingActivity.class);
        ViewPager pager = activity.findViewById(R.id.introPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.intro_start_1_title), pageTitle(activity, 0));

        ViewGroup circles = activity.findViewById(R.id.progress_circle_container);
        assertEquals(1, filled(circles));
        for (int page = 1; page < 3; page++) {
            // setCurrentItem only posts the page change; idling the main looper lets the circles
            // update before they are counted.
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page + 1, filled(circles));
        }
        assertEquals(activity.getString(R.string.intro_start_3_title), pageTitle(activity, 2));

        activity.findViewById(R.id.sign_up_tv).performClick();
        // Each read consumes the started intent, so each check sees only the click just before it.
        assertEquals(SignUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.sign_in_tv).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String pageTitle(LandingActivity activity, int position) {
        // Uses the tag that a fragment pager adapter gives each page: the pager's id and the
        // position.
        View page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.introPager + ":" + position).getView();
        return ((TextView) page.findViewById(R.id.introTitle)).getText().toString();
    }

    /**
     * Counts the circles whose drawable came from progress_filled, where one is filled on page 0
     * and one more on each later page.
     */
    private static int filled(ViewGroup circles) {
        int count = 0;
        for (int i = 0; i < circles.getChildCount(); i++) {
            Integer res = shadowOf(((ImageView) circles.getChildAt(i)).getDrawable()).getCreatedFromResId();
            if (res == R.drawable.progress_filled) {
                count++;
            }
        }
        return count;
    }
}
