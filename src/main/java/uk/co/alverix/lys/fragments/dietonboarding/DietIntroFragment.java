/*
 * Runs an introductory screen whose start button signals the host activity through ProfileListener
 * to move on, with no profile attached.
 */
package uk.co.alverix.lys.fragments.dietonboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.listener.ProfileListener;

public class DietIntroFragment extends Fragment {

    private ProfileListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diet_onboarding_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener field is read only when the button is tapped, after the assignment below
        // has run; null is passed because this screen collects no answers.
        view.findViewById(R.id.start_btn).setOnClickListener(v -> listener.onProfileChanged(null));

        if (getActivity() instanceof ProfileListener) {
            listener = (ProfileListener) getActivity();
        }
    }
}
