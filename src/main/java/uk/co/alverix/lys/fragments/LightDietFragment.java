/*
 * Shows the light diet screen in one of three states chosen from DietNudgeHelper: not started, in
 * progress, or over but not yet submitted. onViewCreated picks the state and wires the buttons,
 * which open dialogs or activities with request codes. onActivityResult acts on confirmed results
 * of code 1004 (ending the diet) and code 1005 (submitting it). Both paths end in closeFragment,
 * which rebuilds the view so onViewCreated runs again and shows the state that now applies.
 */
package uk.co.alverix.lys.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.adapters.DietDaysAdapter;
import uk.co.alverix.lys.activities.DietOnboardingActivity;
import uk.co.alverix.lys.activities.QuestionNotificationActivity;
import uk.co.alverix.lys.backend.BackendClient;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.helpers.DialogLauncher;
import uk.co.alverix.lys.helpers.DietNudgeHelper;
import uk.co.alverix.lys.helpers.NotificationType;
import uk.co.alverix.lys.utils.AppLogger;
import uk.co.alverix.lys.utils.LYSApplication;

public class LightDietFragment extends Fragment implements DietDaysAdapter.DietDayListener {
    /**
     * Log tag passed to AppLogger in submitLightDiet.
     */
    public static final String TAG = "uk.co.alverix.lys.fragments.t";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_light_diet, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, and only codes 1004 and 1005 are acted on:
        // 1004 comes from showEndConfirmDialog and 1005 from checkAnswersAndSubmit.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1004:
                    // The stored start is cleared before closeFragment because the rebuilt view
                    // reads the diet state again when onViewCreated chooses what to show.
                    DietNudgeHelper.clearDietStart();
                    closeFragment();
                    break;
                case 1005:
                    submitLightDiet();
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isLightDietActive is checked before isLightDietStarted, so a running diet always gets
        // the in-progress view.
        if (DietNudgeHelper.isLightDietActive(getContext())) {
            setupInProgressView(view);
        } else if (DietNudgeHelper.isLightDietStarted()) {
            // Diet started but no longer active: offer submission.
            setupInProgressView(view);
            // Runs after setupInProgressView so it can override parts of it: it hides the restart
            // link, replaces the subtitle text and shows the submit button that
            // setupInProgressView hid.
            setupFinishedView(view);
        } else {
            // Show initial view
            setupStartView(view);
        }
    }

    private void openDietOnboarding() {
        // Code 1007 is not among the codes onActivityResult acts on. The slide-up transition is
        // applied only while the fragment has an activity.
        startActivityForResult(new Intent(getActivity(), DietOnboardingActivity.class), 1007);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation);
        }
    }

    private void showEndConfirmDialog() {
        // The confirmed result comes back as code 1004, which clears the diet start and rebuilds
        // the view.
        DialogLauncher.showFragmentDialogForResult(this
                , R.string.diet_end_confirm_title
                , R.string.diet_end_confirm_body
                , R.string.diet_end_confirm_yes
                , R.string.diet_end_confirm_no, 1004);
    }

    private void checkAnswersAndSubmit() {
        boolean allAnswered = true;
        // A day counts as answered only when both its sleep and today values are non-zero. With &=
        // a single zero makes the whole check false, while an empty day list leaves it true. For
        // example, three days where one has getDietToday() == 0 give false and show the
        // unanswered-questions dialog.
        for (DaySchedule day : DietNudgeHelper.getDietDays(getContext())) {
            allAnswered &= day.getDietSleep() != 0 && day.getDietToday() != 0;
        }

        if (allAnswered) {
            DialogLauncher.showFragmentDialogForResult(this
                    , R.string.diet_finished_popup_title
                    , R.string.diet_finished_popup_body
                    , R.string.diet_end_confirm_yes
                    , R.string.diet_end_confirm_no, 1005);
        } else {
            DialogLauncher.showDialog(getContext()
                    , R.string.diet_unanswered_questions_title
                    , R.string.diet_unanswered_questions_subtitle
                    , R.string.common_ok);
        }
    }

    private void submitLightDiet() {
        // The callback reports success as a boolean. Only on success is the diet start cleared and
        // the view rebuilt; a failure is just logged and the screen stays as it is.
        BackendClient.submitDiet(getContext(), successful -> {
            if (successful) {
                AppLogger.logDebug(TAG, "Successfully submitted light diet");
                DietNudgeHelper.clearDietStart();
                closeFragment();
            } else {
                AppLogger.logDebug(TAG, "Failed to submit light diet");
            }
        });

    }

    public static LightDietFragment newInstance() {
        return new LightDietFragment();
    }


    private void setupInProgressView(View v) {
        // Both action buttons start hidden; setupFinishedView shows submit again when the diet is
        // over.
        v.findViewById(R.id.continue_btn).setVisibility(View.GONE);
        v.findViewById(R.id.submit_btn).setVisibility(View.GONE);

        Button restart = v.findViewById(R.id.restart_btn);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the button's existing paint flags.
        restart.setPaintFlags(restart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        restart.setOnClickListener(view -> {
            showEndConfirmDialog();
        });
        TextView subtitle = v.findViewById(R.id.subtitle);
        // The literal "%1" is swapped in by plain string replace, so a resource reading "Day %1"
        // with 4 days since the start becomes "Day 4".
        subtitle.setText(getResources().getString(R.string.diet_info_days)
                .replace("%1", String.valueOf(DietNudgeHelper.getDaysSinceDietStart())));

        TextView subtitle2 = v.findViewById(R.id.subtitle2);
        subtitle2.setText(getResources().getString(R.string.diet_info_analytics)
                .replace("%1", String.valueOf(DietNudgeHelper.getDaysRemaining(getContext()))));

        // The day list stays empty when getContext() is null.
        if (getContext() != null) {
            // this is passed as the DietDayListener, so the adapter's day callbacks arrive in
            // openQuestion.
            DietDaysAdapter adapter = new DietDaysAdapter(getContext()
                    , DietNudgeHelper.getDietDays(getContext()), this);
            ListView daysList = v.findViewById(R.id.days_list);

            daysList.setAdapter(adapter);
        }
    }

    private void setupFinishedView(View v) {
        v.findViewById(R.id.restart_btn).setVisibility(View.GONE);
        TextView subtitle = v.findViewById(R.id.subtitle);
        subtitle.setText(R.string.diet_finished_body);
        Button submit = v.findViewById(R.id.submit_btn);
        submit.setVisibility(View.VISIBLE);
        submit.setOnClickListener(view -> {
            checkAnswersAndSubmit();
        });
    }

    private void setupStartView(View v) {
        v.findViewById(R.id.days_list_divider).setVisibility(View.GONE);
        v.findViewById(R.id.days_list_header).setVisibility(View.GONE);
        v.findViewById(R.id.restart_btn).setVisibility(View.GONE);
        v.findViewById(R.id.submit_btn).setVisibility(View.GONE);
        Button cont = v.findViewById(R.id.continue_btn);
        cont.setOnClickListener(view -> {
            openDietOnboarding();
        });
        // Without a stored device token the continue button is shown but disabled, so onboarding
        // can't be opened from here.
        if (!LYSApplication.getDataStore().getSettings().hasDeviceToken()) {
            cont.setEnabled(false);
        }
        TextView subtitle = v.findViewById(R.id.subtitle);
        subtitle.setText(getResources().getString(R.string.diet_body_top));
    }

    @Override
    public void openQuestion(DaySchedule day, NotificationType notificationType) {
        Intent questionIntent = new Intent(getContext(), QuestionNotificationActivity.class);
        // The Task carries an empty string, the chosen notification type and the day's date from
        // its base calendar. It is handed to QuestionNotificationActivity under the extra key
        // "LYS_NOTIFICATION_KEY".
        Task nt = new Task("", notificationType, day.getBaseCalendar().getTime());
        questionIntent.putExtra("LYS_NOTIFICATION_KEY", nt);

        startActivityForResult(questionIntent, 1006);
        if(getActivity() != null)
            getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation);
    }

    /**
     * Despite the name, this detaches and reattaches the fragment in one transaction, which
     * destroys and recreates its view so onViewCreated chooses the state anew. Nothing happens
     * when no FragmentManager is available.
     */
    public void closeFragment() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commit();
        }
    }
}
