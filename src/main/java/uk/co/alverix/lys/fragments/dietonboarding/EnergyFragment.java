/*
 * Runs a screen with two CustomGoalView controls that collect two values into the UserProfile
 * passed in the fragment arguments. Both controls start at 5 each time the view is created.
 * Nothing is written to the profile while the controls are adjusted. Only continue reads both
 * values, stores them, and passes the profile to the host activity's onProfileChanged.
 */
package uk.co.alverix.lys.fragments.dietonboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.listener.ProfileListener;
import uk.co.alverix.lys.views.CustomGoalView;

public class EnergyFragment extends Fragment {

    /**
     * The first control's value is saved with changeAge and the second control's value with
     * changeWaist.
     */
    private CustomGoalView energyLevelOne;
    private CustomGoalView energyLevelTwo;

    private ProfileListener listener;
    private UserProfile answers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diet_onboarding_energy, container, false);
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
        // Continue is enabled from the start, unlike the option screens, because both controls
        // already hold default values.
        view.findViewById(R.id.continue_btn).setOnClickListener((v) -> submitEnergy());

        if (getActivity() instanceof ProfileListener) {
            listener = (ProfileListener) getActivity();
        }

        energyLevelOne = view.findViewById(R.id.energy_level1);
        // Both controls begin at 5 on each view creation, so submitting without changes stores 5
        // and 5.
        energyLevelOne.setCurrentGoalValue(5);
        energyLevelTwo = view.findViewById(R.id.energy_level2);
        energyLevelTwo.setCurrentGoalValue(5);
    }

    private void submitEnergy() {
        // Both values are written before the listener call, so the receiver always sees them
        // together.
        answers.changeAge(energyLevelOne.getGoalValue());
        answers.changeWaist(energyLevelTwo.getGoalValue());
        listener.onProfileChanged(answers);
    }
}
