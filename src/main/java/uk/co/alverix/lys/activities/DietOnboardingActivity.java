/*
 * Runs the diet onboarding questionnaire as a ViewPager that grows one question fragment at a
 * time. A single UserProfile holds the answers and the current OnboardingStep, and each fragment
 * receives it as a serialized argument. Fragments report back through onProfileChanged, which
 * advances the step, updates the progress circles and appends the next page. If a callback arrives
 * while the step is already DONE, the diet is started, the profile is saved and the activity
 * finishes with RESULT_OK.
 */
package uk.co.alverix.lys.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.adapters.QuestionPagerAdapter;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.listener.ProfileListener;
import uk.co.alverix.lys.fragments.dietonboarding.AwakeFeelingFragment;
import uk.co.alverix.lys.fragments.dietonboarding.BestHourFragment;
import uk.co.alverix.lys.fragments.dietonboarding.DietDoneFragment;
import uk.co.alverix.lys.fragments.dietonboarding.DietIntroFragment;
import uk.co.alverix.lys.fragments.dietonboarding.DietStartFragment;
import uk.co.alverix.lys.fragments.dietonboarding.EnergyFragment;
import uk.co.alverix.lys.fragments.dietonboarding.IntoBedFragment;
import uk.co.alverix.lys.fragments.dietonboarding.MorningTypeFragment;
import uk.co.alverix.lys.fragments.dietonboarding.TimeOutsideFragment;
import uk.co.alverix.lys.helpers.DietNudgeHelper;
import uk.co.alverix.lys.utils.AppLogger;
import uk.co.alverix.lys.utils.LYSApplication;
import uk.co.alverix.lys.utils.OnboardingStep;
import uk.co.alverix.lys.views.ProgressCirclesLayout;

public class DietOnboardingActivity extends ToolbarAppCompatActivity implements ProfileListener {

    private static final String TAG = DietOnboardingActivity.class.getName();
    /**
     * Pages are only ever appended, one for each step reached, starting with the step the profile
     * was created in.
     */
    private QuestionPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ProgressCirclesLayout progressCircles;

    /**
     * Holds the shared answers and the current step. It is replaced by the profile passed to
     * onProfileChanged whenever that profile is not null.
     */
    private UserProfile questions = new UserProfile();

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diet_onboarding);

        setupToolbar();

        Settings settings = LYSApplication.getDataStore().getSettings();
        // Passes the stored device token to changeLabel before the first fragment is built, so
        // that fragment's arguments already carry it.
        questions.changeLabel(settings.getDeviceToken());

        setupToolbarClose();
        setupViewPager();
        setupProgressCircles();
    }


    private void setupToolbarClose() {
        getLeftItemButton().setImageDrawable(getDrawable(R.drawable.ic_close));
        // The close button exits without setting a result or saving the answers.
        getLeftItemButton().setOnClickListener((v) -> finishAfterTransition());
    }


    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        this.pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        this.fragments.add(createQuestionFragment(questions.getPhase()));
        this.pagerAdapter.setFragments(fragments);
        this.viewPager.setAdapter(pagerAdapter);
    }


    private void setupProgressCircles() {
        progressCircles = (ProgressCirclesLayout) findViewById(R.id.progress_circles);
        // Stays hidden until a question step with a circle count is reached; see
        // updateProgressCircles.
        progressCircles.setVisibility(View.INVISIBLE);
    }


    /**
     * Maps a step to its fragment and attaches the current profile under
     * DIET_ONBOARDING_QUESTIONS_KEY. Each fragment gets the profile as it stands when the fragment
     * is created.
     */
    private Fragment createQuestionFragment(OnboardingStep questionsState) {
        Fragment fragment;
        switch (questionsState) {
            case INTRO:
                fragment = new DietIntroFragment();
                break;
            case START:
                fragment = new DietStartFragment();
                break;
            case TIME_OUTSIDE:
                fragment = new TimeOutsideFragment();
                break;
            case FEELING_AFTER_WAKEUP:
                fragment = new AwakeFeelingFragment();
                break;
            case INTO_BED:
                fragment = new IntoBedFragment();
                break;
            case BEST_HOUR:
                fragment = new BestHourFragment();
                break;
            case MORNING_TYPE:
                fragment = new MorningTypeFragment();
                break;
            case ENERGY_LEVEL:
                fragment = new EnergyFragment();
                break;
            case DONE:
                fragment = new DietDoneFragment();
                break;
            // An unknown step logs an error and still builds an intro fragment, so the method
            // always returns a page, and then triggers back navigation.
            default:
                AppLogger.logError(TAG, "Questions state is out of scope");
                fragment = new DietIntroFragment();
                onBackPressed();
        }

        final Bundle bundle = new Bundle();
        bundle.putSerializable("DIET_ONBOARDING_QUESTIONS_KEY", questions);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Only the six question steps show circles, from TIME_OUTSIDE filling 1 up to ENERGY_LEVEL
     * filling 6. Example: INTO_BED gives 3 filled circles and a visible row, while INTRO, START or
     * DONE leave 0 filled and the row invisible.
     */
    private void updateProgressCircles(OnboardingStep questionsState) {
        int progressCirclesVisibility = View.INVISIBLE;
        int filledCircleCount = 0;
        switch (questionsState) {
            case TIME_OUTSIDE:
                filledCircleCount = 1;
                break;
            case FEELING_AFTER_WAKEUP:
                filledCircleCount = 2;
                break;
            case INTO_BED:
                filledCircleCount = 3;
                break;
            case BEST_HOUR:
                filledCircleCount = 4;
                break;
            case MORNING_TYPE:
                filledCircleCount = 5;
                break;
            case ENERGY_LEVEL:
                filledCircleCount = 6;
                break;
            default:
                progressCirclesVisibility = View.INVISIBLE;
                break;
        }

        progressCircles.setNrOfFilledCircles(filledCircleCount);
        progressCircles.setVisibility(filledCircleCount == 0 ? progressCirclesVisibility : View.VISIBLE);
    }


    /**
     * Starts the diet nudges, marks the intro done and saves the profile through the data store,
     * then returns RESULT_OK to the caller.
     */
    private void finishOnboarding() {
        DietNudgeHelper.startDiet();
        questions.markIntroDone(true);
        LYSApplication.getDataStore().saveTask(questions);

        setResult(RESULT_OK);
        finishAfterTransition();
    }


    @Override
    public void onProfileChanged(UserProfile profile) {

        // The DONE check reads the stored profile before any replacement. So the callback from the
        // final page ends onboarding instead of adding another page.
        if (questions.getPhase() == OnboardingStep.DONE) {
            finishOnboarding();
        } else {
            if (profile != null) {
                questions = profile;
            }
            // The step advances first, so the circles and the new fragment both reflect the next
            // question.
            questions.updatePhase();
            updateProgressCircles(questions.getPhase());

            this.fragments.add(createQuestionFragment(questions.getPhase()));
            this.pagerAdapter.setFragments(fragments);
            this.pagerAdapter.notifyDataSetChanged();

            // Jumps to the index given by getValue() of the new step. This shows the page just
            // added only when that value equals the page's position in the fragment list.
            viewPager.setCurrentItem(questions.getPhase().getValue());
        }
    }

}
