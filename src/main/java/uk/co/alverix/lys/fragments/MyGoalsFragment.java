package uk.co.alverix.lys.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.helpers.ActionCallback;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.SleepTimePrefs;
import uk.co.alverix.lys.utils.LYSApplication;
import uk.co.alverix.lys.views.CustomGoalView;

/**
 * Fragment asking for the user's goals
 */
public class MyGoalsFragment extends Fragment {
    private CustomGoalView morningView, dayView, nightView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_goals, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Settings settings = LYSApplication.getDataStore().getSettings();
        morningView = (CustomGoalView) view.findViewById(R.id.customGoalMorning);
        morningView.setCurrentGoalValue(settings.getMorningGoalMinutes());
        dayView = (CustomGoalView) view.findViewById(R.id.customGoalDay);

        // Clearing the time fields makes the key depend only on today's date, whatever the current
        // time of day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Key for today's date
        String dateKey = DateHelper.formatDateMillis(cal.getTime().getTime());

        // Get a best guess sleep window
        DaySchedule dayGoal = LYSApplication.getDataStore().getDaySchedule(dateKey);
        int bedTime, wakeTime;
        // With no stored schedule for today, fall back to the saved bed and wake minutes.
        // Otherwise convert the stored slot offsets to minutes.
        if(dayGoal == null) {
            bedTime = SleepTimePrefs.getBedMinutes();
            wakeTime = SleepTimePrefs.getWakeMinutes();
        } else {
            bedTime = SleepTimePrefs.slotsToMinutes(dayGoal.getNightOffset());
            wakeTime = SleepTimePrefs.slotsToMinutes(dayGoal.getMorningOffset());
        }

        // Example: bedTime 1380 and wakeTime 420 give 1380 - 90 - 600 = 690. A short window gives
        // zero or a negative value, and no lower bound is applied.
        int maxGoal = (int) (bedTime - 1.5f*60 - (wakeTime + 3.0f*60));
        dayView.setGoalMax(maxGoal);
        // Capping the saved goal keeps the shown value within the maximum just set.
        dayView.setCurrentGoalValue(Math.min(settings.getDayGoalMinutes(), maxGoal));

        nightView = (CustomGoalView) view.findViewById(R.id.customGoalNight);
        nightView.setCurrentGoalValue(settings.getNightGoalMinutes());
    }

    /**
     * These getters read views assigned in onViewCreated(View, Bundle), so calling them earlier throws a
     * NullPointerException.
     */
    public int getDayValue() {
        return dayView.getGoalValue();
    }
    public int getNightValue() {
        return nightView.getGoalValue();
    }
    public int getMorningValue() {
        return morningView.getGoalValue();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The callback fires only when getActivity() returns an ActionCallback. Otherwise nothing is
        // notified.
        if(getActivity() instanceof ActionCallback) {
            ((ActionCallback)getActivity()).onAction(this);
        }
    }
}
