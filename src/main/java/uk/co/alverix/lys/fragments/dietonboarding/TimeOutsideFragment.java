/*
 * Runs a screen with hour and minute pickers that records one time of day in the UserProfile from
 * the fragment arguments. onViewCreated limits the pickers to 0 to 23 hours and 0 to 59 minutes.
 * Continue turns the two picks into minutes since midnight, stores that with changeMorningMinutes,
 * and hands the profile to the host activity. Continue is never disabled, so whatever the pickers
 * show at that moment is submitted.
 */
package uk.co.alverix.lys.fragments.dietonboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.listener.ProfileListener;

public class TimeOutsideFragment extends Fragment {

    private NumberPicker minutePicker;
    private NumberPicker hourPicker;

    private ProfileListener listener;
    private UserProfile answers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diet_onboarding_time_outside, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Every question fragment in this package reads its profile under this same argument
            // key.
            answers = (UserProfile) getArguments().getSerializable("DIET_ONBOARDING_QUESTIONS_KEY");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button continueButton = view.findViewById(R.id.continue_btn);
        continueButton.setOnClickListener((v) -> submitTime());

        minutePicker = view.findViewById(R.id.minute_picker);
        minutePicker.setMinValue(0);
        // Together with the hour range below, this gives times from 0 up to 23 * 60 + 59 = 1439
        // minutes.
        minutePicker.setMaxValue(59);

        hourPicker = view.findViewById(R.id.hour_picker);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);

        if (getActivity() instanceof ProfileListener) {
            listener = (ProfileListener) getActivity();
        }
    }

    /**
     * The pickers are read only here, so scrolling them has no effect until continue is pressed.
     */
    private void submitTime() {
        // For example, 7 hours and 30 minutes give 7 * 60 + 30 = 450, and 23:59 gives 1439.
        int minutesOfDay = hourPicker.getValue()*60 + minutePicker.getValue();
        answers.changeMorningMinutes(minutesOfDay);
        listener.onProfileChanged(answers);
    }
}
