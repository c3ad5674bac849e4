/*
 * Saves the three goal values from the embedded MyGoalsFragment. They go into the settings, are
 * sent with those settings through Auth0Manager.updateUserMetadata, and are copied into today's
 * DaySchedule before the screen closes.
 */
package uk.co.alverix.lys.activities.menu;

import android.os.Bundle;

import java.util.Calendar;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.fragments.MyGoalsFragment;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.SleepTimePrefs;
import uk.co.alverix.lys.utils.LYSApplication;

public class MenuMyGoalsActivity extends MenuBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_my_goals);

        // The fragment is declared in the layout, so it can only be found after setContentView;
        // the click lambda captures it.
        MyGoalsFragment myGoalsFragment = (MyGoalsFragment) getSupportFragmentManager().findFragmentById(R.id.my_goals_fragment);

        findViewById(R.id.save_goals_btn).setOnClickListener(view -> {
            Settings settings = LYSApplication.getDataStore().getSettings();
            settings.setMorningGoalMinutes(myGoalsFragment.getMorningValue());
            settings.setDayGoalMinutes(myGoalsFragment.getDayValue());
            settings.setNightGoalMinutes(myGoalsFragment.getNightValue());
            Auth0Manager.updateUserMetadata(getApplicationContext(), settings);

            // Update store
            Calendar today = Calendar.getInstance();
            // Zeroing the time fields moves today to local midnight, so 14:35:12.250 becomes
            // 00:00:00.000 and every tap on the same day produces the same key.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            String key = DateHelper.formatDateMillis(today.getTime().getTime());
            DaySchedule s = LYSApplication.getDataStore().getDaySchedule(key);
            // If today has no schedule yet, one is built from the stored wake and bed slots plus
            // the new goals; an existing schedule keeps its slots and only has its goals replaced.
            if (s == null) {
                s = new DaySchedule(key, SleepTimePrefs.getWakeSlots(), SleepTimePrefs.getBedSlots(),
                        settings.getMorningGoalMinutes(), settings.getDayGoalMinutes(), settings.getNightGoalMinutes());
            } else {
                s.setMorningGoal(settings.getMorningGoalMinutes());
                s.setDayGoal(settings.getDayGoalMinutes());
                s.setNightGoal(settings.getNightGoalMinutes());
            }
            LYSApplication.getDataStore().saveDaySchedule(s);
            finish();
        });

        setupToolbarWithClose();
    }
}
