/*
 * Shows one of three light-goal explanation screens, chosen by the goalType extra, and each
 * continue button opens the next one. Type 0 leads to 1, type 1 leads to 2, and type 2 leads to
 * OnboardingMyGoalsActivity. Each screen sets its title, body, label, goal colour and circle count
 * before its listener is attached.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.views.GoalView;
import uk.co.alverix.lys.views.ProgressCirclesLayout;

public class GoalExplanationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goal_explanation);

        // A missing extra defaults to 0, the first screen in the chain.
        final int goalType = getIntent().getIntExtra("goalType", 0);

        TextView goalTitle = (TextView) findViewById(R.id.goal_explanation_title);
        TextView goalBody = (TextView) findViewById(R.id.goal_explanation_body);
        GoalView goalView = (GoalView) findViewById(R.id.goal_explanation_light_goal);
        TextView goalLabel = (TextView) findViewById(R.id.goal_explanation_goal_label);
        Button continueBtn = (Button) findViewById(R.id.goal_explanation_continue_btn);
        ProgressCirclesLayout progressCircles = (ProgressCirclesLayout) findViewById(R.id.goalProgressCircles);

        View.OnClickListener continueClickListener = null;
        switch (goalType) {
            case 0: {
                // Circle counts 4, 5 and 6 continue the count across the three screens of the
                // chain.
                progressCircles.setNrOfFilledCircles(4);
                goalTitle.setText(R.string.intro_morninglight_goal_title);
                goalBody.setText(R.string.intro_morninglight_goal_body);
                // Each screen shows a sample progress of 60 in its own fill drawable, and
                // invalidate redraws the goal view with the new values.
                goalView.setProgress(60);
                goalView.setProgressFillColor(R.drawable.goal_view_progress_background_white);
                goalView.invalidate();
                goalLabel.setText(R.string.day_awakelight_goal_label);
                continueClickListener = (v) -> {
                    // Starts a new instance instead of reusing this one, so each screen stays on
                    // the back stack.
                    Intent intent = new Intent(this, GoalExplanationActivity.class);
                    intent.putExtra("goalType", 1);
                    startActivity(intent);
                };
                break;

            }
            case 1: {
                progressCircles.setNrOfFilledCircles(5);
                goalTitle.setText(R.string.intro_daylight_goal_title);
                goalBody.setText(R.string.intro_daylight_goal_body);
                goalView.setProgressFillColor(R.drawable.goal_view_progress_background_blue);
                goalView.setProgress(60);
                goalView.invalidate();
                goalLabel.setText(R.string.day_daylight_goal_label);
                continueClickListener = (v) -> {
                    Intent intent = new Intent(this, GoalExplanationActivity.class);
                    intent.putExtra("goalType", 2);
                    startActivity(intent);
                };
                break;
            }
            case 2: {
                progressCircles.setNrOfFilledCircles(6);
                goalTitle.setText(R.string.intro_nightlight_goal_title);
                goalBody.setText(R.string.intro_nightlight_goal_body);
                goalView.setProgressFillColor(R.drawable.goal_view_progress_background_pinkish);
                goalView.setProgress(60);
                goalView.invalidate();
                goalLabel.setText(R.string.day_sleep_ready_goal_label);
                // The last screen leaves the chain and opens the goals setup.
                continueClickListener = (v) -> startActivity(new Intent(this, OnboardingMyGoalsActivity.class));
                break;
            }
            default:
                // Any other type returns before a listener is set, leaving the layout's default
                // content and a continue button with no click listener from this code.
                return;
        }
        continueBtn.setOnClickListener(continueClickListener);

    }

}
