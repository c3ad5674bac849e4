/*
 * Lets the user pick gender, age range and chronotype, either as a step of first-time setup or as
 * a standalone profile editor. The "isPartOfSetup" intent extra picks the mode: it sets the
 * toolbar and background, the button label, whether the progress circles show, and where the
 * button leads. Each HorizontalSelectionView starts from the stored Settings, and its listener
 * writes choices back into that same Settings object. The button then passes that object to
 * Auth0Manager and, for the LYS variant, saves it to the data store.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.menu.MenuBaseActivity;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.helpers.TextHelper;
import uk.co.alverix.lys.utils.LYSApplication;
import uk.co.alverix.lys.views.HorizontalSelectionView;

public class ProfileSetupActivity extends MenuBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setup);
        // A missing extra reads as false, so a plain launch opens the standalone editor with a
        // close toolbar and the background image.
        boolean isPartOfSetup = getIntent().getBooleanExtra("isPartOfSetup", false);
        if (!isPartOfSetup) {
            setupToolbarWithClose();
            View backgroundImage = findViewById(R.id.background);
            backgroundImage.setBackgroundResource(R.drawable.lys_background);
        }

        final Settings settings = LYSApplication.getDataStore().getSettings();

        //Setup the info view
        TextView infoTextView = (TextView) findViewById(R.id.forgot_password_text);
        infoTextView.setText(TextHelper.styleMatches(getString(R.string.setup_info), getString(R.string.setup_info_highlighted), new StyleSpan(Typeface.BOLD)));

        //Setup the Gender HorizontalSelectionView
        final HorizontalSelectionView genderHorizontalSelectionView = (HorizontalSelectionView) findViewById(R.id.gender_hsv);
        SpannableStringBuilder[] gender_options = new SpannableStringBuilder[] {
                new SpannableStringBuilder(getString(R.string.setup_gender_male)),
                new SpannableStringBuilder(getString(R.string.setup_gender_female))
        };
        // The selected position passed here is the enum's numeric value, and the listener turns
        // the chosen position back into an enum with fromValue, so the order of the options array
        // must match those values.
        genderHorizontalSelectionView.setItems(gender_options, settings.getGender().getValue());
        genderHorizontalSelectionView.setListener(index -> settings.setGender(Settings.Gender.fromValue(index)));

        //Setup the AgeRange HorizontalSelectionView
        final HorizontalSelectionView ageHorizontalSelectionView = (HorizontalSelectionView) findViewById(R.id.age_hsv);
        SpannableStringBuilder[] age_options = new SpannableStringBuilder[] {
                new SpannableStringBuilder(getString(R.string.setup_age_range_1)),
                new SpannableStringBuilder(getString(R.string.setup_age_range_2)),
                new SpannableStringBuilder(getString(R.string.setup_age_range_3))
        };
        // Same contract as gender, with three options, so AgeRange.fromValue must accept every
        // position this view can report.
        ageHorizontalSelectionView.setItems(age_options, settings.getAgeRange().getValue());
        ageHorizontalSelectionView.setListener(index -> settings.setAgeRange(Settings.AgeRange.fromValue(index)));

        //Setup the Chronotype HorizontalSelectionView
        Typeface lightTypeface = Typeface.createFromAsset(getAssets(),"fonts/simplon_bp_light.ttf");
        // One span instance, built on the light font loaded from assets, is passed with each
        // chronotype option's highlighted string, so both options share that typeface.
        TextHelper.CustomTypefaceSpan lightTypefaceSpan = new TextHelper.CustomTypefaceSpan("", lightTypeface);
        final HorizontalSelectionView chronotypeHorizontalSelectionView = (HorizontalSelectionView) findViewById(R.id.circadian_hsv);
        SpannableStringBuilder[] chronotype_options = new SpannableStringBuilder[] {
                TextHelper.applyTypefaceSpan(getString(R.string.setup_person_morning), getString(R.string.setup_person_morning_highlighted), lightTypefaceSpan),
                TextHelper.applyTypefaceSpan(getString(R.string.setup_person_evening), getString(R.string.setup_person_evening_highlighted), lightTypefaceSpan),
        };
        chronotypeHorizontalSelectionView.setItems(chronotype_options, settings.getChronotype().getValue());
        chronotypeHorizontalSelectionView.setListener(index -> settings.setChronotype(Settings.Chronotype.fromValue(index)));

        Button go_button = (Button)findViewById(R.id.go_btn);

        //If this activity is part of the setup - show the progress icons and change the button name
        if(isPartOfSetup) {
            go_button.setText(R.string.setup_continue);
            View progressIcons = findViewById(R.id.progressCirclesLayout);
            progressIcons.setVisibility(View.VISIBLE);
        } else {
            //Otherwise label the button for profile setup and remove the icons
            go_button.setText(R.string.setup_profile);
            View progressIcons = findViewById(R.id.progressCirclesLayout);
            progressIcons.setVisibility(View.GONE);
        }

        go_button.setOnClickListener(view -> {
            Auth0Manager.updateUserMetadata(getApplicationContext(), settings);
            // Remote metadata is updated for every variant, but the local copy of the settings is
            // saved only when the app variant is LYS.
            if(settings.getAppVariant() == Settings.AppVariant.LYS) LYSApplication.getDataStore().saveSettings(settings);

            // During setup the flow moves forward to GoalExplanationActivity with a goalType extra
            // of 0, and this screen stays on the back stack; outside setup the screen simply
            // closes back to its caller.
            if(isPartOfSetup) {
                Intent intent = new Intent(ProfileSetupActivity.this, GoalExplanationActivity.class);
                intent.putExtra("goalType", 0);
                startActivity(intent);
            } else {
                finish();
            }
        });
    }
}
