/*
 * Final onboarding step. It copies the morning, day and night goals from MyGoalsFragment into the
 * settings and sends the settings to the Auth0 user metadata. It then applies the goals to today's
 * day schedule, opens MainActivity and closes the activities of the onboarding task.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.fragments.MyGoalsFragment;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.SleepTimePrefs;
import uk.co.alverix.lys.utils.LYSApplication;

public class OnboardingMyGoalsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_my_goals);

        MyGoalsFragment myGoalsFragment = (MyGoalsFragment) getSupportFragmentManager().findFragmentById(R.id.my_goals_fragment);
        Button startBtn = (Button) findViewById(R.id.save_goals_btn);

        startBtn.setOnClickListener(v -> {
            Settings settings = LYSApplication.getDataStore().getSettings();

            settings.setMorningGoalMinutes(myGoalsFragment.getMorningValue());
            settings.setDayGoalMinutes(myGoalsFragment.getDayValue());
            settings.setNightGoalMinutes(myGoalsFragment.getNightValue());

            Auth0Manager.updateUserMetadata(getApplicationContext(), settings);
            // Today's local midnight is turned into the date id used to look up the schedule.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date date = calendar.getTime();

            String dateId = DateHelper.formatDateMillis(date.getTime());

            DaySchedule daySchedule = LYSApplication.getDataStore().getDaySchedule(dateId);

            // A new schedule takes its wake and bed slots from SleepTimePrefs; an existing one
            // keeps its slots and only has its three goals replaced.
            if (daySchedule == null) {
                daySchedule = new DaySchedule(
                        dateId,
                        SleepTimePrefs.getWakeSlots(),
                        SleepTimePrefs.getBedSlots(),
                        settings.getMorningGoalMinutes(),
                        settings.getDayGoalMinutes(),
                        settings.getNightGoalMinutes()
                );
            } else {
                daySchedule.setMorningGoal(settings.getMorningGoalMinutes());
                daySchedule.setDayGoal(settings.getDayGoalMinutes());
                daySchedule.setNightGoal(settings.getNightGoalMinutes());
            }

            LYSApplication.getDataStore().saveDaySchedule(daySchedule);

            Intent i = new Intent(OnboardingMyGoalsActivity.this, MainActivity.class);
            startActivity(i);

            // Ends this activity and those below it in the task that share its affinity, so back
            // from MainActivity cannot return to onboarding.
            finishAffinity();
        });
    }
}
