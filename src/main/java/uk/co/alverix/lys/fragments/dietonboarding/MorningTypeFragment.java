/*
 * Runs a four-choice question screen that stores its answer in a UserProfile from the fragment
 * arguments and passes it to the host activity. Each tap on option N calls changeHeight(N) and
 * enables continue, which starts disabled. Continue sends the same profile instance, with the last
 * choice made, to onProfileChanged. As a result, the profile always has an answer from this screen
 * before it leaves.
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

public class MorningTypeFragment extends Fragment {

    private Button continueButton;

    private ProfileListener listener;
    /**
     * This profile is deserialized from the arguments and changed directly by the option handlers.
     */
    private UserProfile answers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diet_onboarding_morning_type, container, false);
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
        // Continue is disabled until the first option tap, so changeHeight has always run before
        // submission.
        continueButton.setEnabled(false);

        if (getActivity() instanceof ProfileListener) {
            listener = (ProfileListener) getActivity();
        }

        // The option numbers 1 to 4 are passed unchanged, so tapping option3 stores 3.
        view.findViewById(R.id.option1).setOnClickListener(v -> selectOption(1));
        view.findViewById(R.id.option2).setOnClickListener(v -> selectOption(2));
        view.findViewById(R.id.option3).setOnClickListener(v -> selectOption(3));
        view.findViewById(R.id.option4).setOnClickListener(v -> selectOption(4));
    }

    private void submitAnswer() {
        listener.onProfileChanged(answers);
    }

    private void selectOption(int option) {
        continueButton.setEnabled(true);
        answers.changeHeight(option);
    }
}
