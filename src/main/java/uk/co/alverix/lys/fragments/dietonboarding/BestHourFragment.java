/*
 * Runs one five-choice question screen whose answer is stored in a UserProfile and then returned
 * to the host activity. onCreate reads the profile from the fragment arguments. onViewCreated
 * connects five option views and a disabled continue button. A tap on option N calls
 * changeWeight(N) and enables continue. Pressing continue passes the changed profile instance to
 * onProfileChanged. Only the most recent option tapped before continue stays in the profile.
 */
package uk.co.alverix.lys.fragments.dietonboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.listener.ProfileListener;

public class BestHourFragment extends Fragment {

    private Button continueButton;

    private ProfileListener listener;
    /**
     * This profile was deserialized from the arguments, and the option handlers change this copy.
     */
    private UserProfile answers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diet_onboarding_best_hour, container, false);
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
        continueButton = view.findViewById(R.id.continue_btn);
        continueButton.setOnClickListener((v) -> submitAnswer());
        // Continue stays disabled until some option is tapped, so changeWeight has run at least
        // once before submission.
        continueButton.setEnabled(false);

        if (getActivity() instanceof ProfileListener) {
            listener = (ProfileListener) getActivity();
        }

        // This screen has five options, and the values passed range from 1 for option1 to 5 for
        // option5.
        view.findViewById(R.id.option1).setOnClickListener(v -> selectOption(1));
        view.findViewById(R.id.option2).setOnClickListener(v -> selectOption(2));
        view.findViewById(R.id.option3).setOnClickListener(v -> selectOption(3));
        view.findViewById(R.id.option4).setOnClickListener(v -> selectOption(4));
        view.findViewById(R.id.option5).setOnClickListener(v -> selectOption(5));
    }

    private void submitAnswer() {
        listener.onProfileChanged(answers);
    }

    private void selectOption(int option) {
        continueButton.setEnabled(true);
        // The raw option number is stored with no scaling, so choosing option4 stores 4.
        answers.changeWeight(option);
    }
}
