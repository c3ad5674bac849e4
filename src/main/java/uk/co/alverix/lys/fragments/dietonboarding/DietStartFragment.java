/*
 * Runs the opening screen that greets the user by name and asks whether to begin. The name is read
 * from the application's stored Settings and put into the title string. Choosing yes signals the
 * host activity through ProfileListener with no profile attached. Choosing no triggers the
 * activity's back handling.
 */
package uk.co.alverix.lys.fragments.dietonboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Objects;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.listener.ProfileListener;
import uk.co.alverix.lys.utils.LYSApplication;

public class DietStartFragment extends Fragment {

    private ProfileListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diet_onboarding_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The %1 placeholder in the title resource is replaced by the stored settings name;
        // requireNonNull throws if the fragment has no context.
        Settings settings = LYSApplication.getDataStore().getSettings();
        ((TextView) view.findViewById(R.id.title)).setText(Objects.requireNonNull(getContext()).getString(R.string.diet_onboarding_start_title).replace("%1", settings.getName()));
        // The listener field is read only when the button is tapped, so the assignment after these
        // lines has already run.
        view.findViewById(R.id.yes_btn).setOnClickListener(v -> listener.onProfileChanged(null));
        // The activity null check lets a tap after the fragment has been detached do nothing.
        view.findViewById(R.id.no_btn).setOnClickListener(v -> { if (getActivity() != null) getActivity().onBackPressed(); });

        if (getActivity() instanceof ProfileListener) {
            listener = (ProfileListener) getActivity();
        }
    }
}
