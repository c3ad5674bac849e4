/*
 * Tests the three goal explanation pages in turn, each built from the intent the page before it
 * started. Each page must show its title, 60% in black, a fill of 60% of the goal's width with its
 * own background, and one more filled progress circle than the page before. The last page
 * continues to My Goals.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.alverix.lys.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoalExplanationActivityTest {

    /** Morning, daylight and night in turn, each a goal at 60 % and one circle more, then my goals. */
    @Test
    public void explanationsInTurnThenMyGoals() {
        int[] titles = {R.string.intro_morninglight_goal_title, R.string.intro_daylight_goal_title,
                R.string.intro_nightlight_goal_title};
        int[] fills = {R.drawable.goal_view_progress_background_white,
                R.drawable.goal_view_progress_background_blue, R.drawable.goal_view_progress_background_pinkish};
        // Page 0 comes from this intent; each later page comes from the intent its predecessor
        // started.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoalExplanationActivity.class)
                .putExtra("goalType", 0);
        for (int page = 0; page < 3; page++) {
            // setup() lays the activity out, so the measured width below is known.
            GoalExplanationActivity activity = Robolectric.buildActivity(GoalExplanationActivity.class, intent)
                    .setup().get();
            assertEquals(activity.getString(titles[page]),
                    ((TextView) activity.findViewById(R.id.goal_explanation_title)).getText().toString());

            View goal = activity.findViewById(R.id.goal_explanation_light_goal);
            View fill = activity.findViewById(R.id.progress_indicator);
            TextView percentage = activity.findViewById(R.id.percentage);
            assertEquals("60%", percentage.getText().toString());
            assertEquals(Color.BLACK, percentage.getCurrentTextColor());
            // The fill width is the goal's width times 0.6, cut down to an int: a 301 px goal
            // gives 180 px.
            assertEquals((int) (goal.getMeasuredWidth() * 0.6), fill.getLayoutParams().width);
            assertEquals(fills[page], shadowOf(fill.getBackground()).getCreatedFromResId());

            ViewGroup circles = activity.findViewById(R.id.progress_circle_container);
            assertEquals(6, circles.getChildCount());
            // Pages 0, 1 and 2 fill 4, 5 and 6 of the six circles.
            assertEquals(page + 4, filled(circles));

            activity.findViewById(R.id.goal_explanation_continue_btn).performClick();
            // After the last page this is the intent to My Goals, which the check after the loop
            // reads.
            intent = shadowOf(activity).getNextStartedActivity();
            // Only the first two continues carry the next goal type.
            if (page < 2) {
                assertEquals(page + 1, intent.getIntExtra("goalType", -1));
            }
        }
        assertEquals(OnboardingMyGoalsActivity.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * Counts the circles drawn from progress_filled; every child must be an ImageView.
     */
    private static int filled(ViewGroup circles) {
        int count = 0;
        for (int i = 0; i < circles.getChildCount(); i++) {
            if (shadowOf(((ImageView) circles.getChildAt(i)).getDrawable()).getCreatedFromResId()
                    == R.drawable.progress_filled) {
                count++;
            }
        }
        return count;
    }
}
