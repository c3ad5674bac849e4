/*
 * Runs a closing screen whose start button tells the host activity, through ProfileListener, that
 * this step is finished, without sending a profile.
 */
package uk.co.alverix.lys.fragments.dietonboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.listener.ProfileListener;

public class DietDoneFragment extends Fragment {

    private ProfileListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diet_onboarding_done, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lambda reads the listener field only when tapped, so the assignment below still
        // applies; null is sent because this screen holds no profile.
        view.findViewById(R.id.start_btn).setOnClickListener(v -> listener.onProfileChanged(null));

        if (getActivity() instanceof ProfileListener) {
            listener = (ProfileListener) getActivity();
        }
    }
}
