package uk.co.alverix.lys.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.NotificationType;
import uk.co.alverix.lys.utils.LYSApplication;

/**
 * Activity that asks the user to rate their diet for the morning or afternoon of a
 * question notification.
 */
public class QuestionNotificationActivity extends ToolbarAppCompatActivity {
    /**
     * The class name is held as a string, so it must be updated by hand if the package or class is
     * renamed.
     */
    public static final String CLASS_NAME = "uk.co.alverix.lys.activities.QuestionNotificationActivity";
    private Task notification;

    private Button saveButton;
    private int selectedRating;

    /**
     * Stores the diet value in the DaySchedule keyed by the notification's date. A new schedule is
     * created if none is stored for that day.
     */
    private void recordAnswer(Task notification, int value) {
        String dateStringKey = DateHelper.formatDate(notification.readDate());
        DaySchedule daySchedule = LYSApplication.getDataStore().getDaySchedule(dateStringKey);
        if(daySchedule == null) daySchedule = new DaySchedule(getApplicationContext(), dateStringKey);
        daySchedule.setDietValue(value, notification.getGoalTypeEnum());
        LYSApplication.getDataStore().saveDaySchedule(daySchedule);

        //If the notification is not from today, move the last sync time to that day
        if(!DateHelper.isToday(notification.readDate())) {
            Settings settings = LYSApplication.getDataStore().getSettings();
            // Start of the notification's day, converted to epoch milliseconds.
            settings.setLastSyncMillis(DateHelper.getStartOfDay(notification.readDate()).getTime().getTime());
            LYSApplication.getDataStore().saveSettings(settings);
        }
    }

    /**
     * Keeps track of which option was selected and enables the save button. For example: if the
     * user selected the first option, then we know we have to store "1" in {@link DaySchedule}.
     */
    private void selectOption(int option) {
        // Save stays disabled until an option is chosen, so saveAndFinish always records a rating
        // from 1 to 4.
        saveButton.setEnabled(true);
        selectedRating = option;
    }


    /**
     * Use the left toolbar button as a 'Close' button
     */
    private void setupCloseButton() {
        getLeftItemButton().setImageDrawable(getDrawable(R.drawable.ic_close));
        getLeftItemButton().setOnClickListener(view -> dismiss());
    }


    /**
     * Setup the view based on whether it is a notification for the morning or for the afternoon
     */
    private void setupViews() {
        RadioButton option1 = (RadioButton) findViewById(R.id.option1);
        RadioButton option2 = (RadioButton) findViewById(R.id.option2);
        RadioButton option3 = (RadioButton) findViewById(R.id.option3);
        RadioButton option4 = (RadioButton) findViewById(R.id.option4);

        // Option order maps directly to ratings 1 to 4. A value of 0 means a dismissal.
        option1.setOnClickListener(view -> selectOption(1));
        option2.setOnClickListener(view -> selectOption(2));
        option3.setOnClickListener(view -> selectOption(3));
        option4.setOnClickListener(view -> selectOption(4));

        saveButton = (Button) findViewById(R.id.save_btn);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener((view) -> saveAndFinish());

        TextView title = (TextView) findViewById(R.id.title);
        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setText(DateHelper.formatDayLabel(notification.readDate()));
        // DIET_SLEEP gets the morning wording. Every other type gets the afternoon wording.
        if(notification.getGoalTypeEnum() == NotificationType.DIET_SLEEP) {
            title.setText(getResources().getString(R.string.diet_morning_rating_title));
            option1.setText(R.string.diet_morning_rating_1);
            option2.setText(R.string.diet_morning_rating_2);
            option3.setText(R.string.diet_morning_rating_3);
            option4.setText(R.string.diet_morning_rating_4);
        } else {
            title.setText(getResources().getString(R.string.diet_afternoon_rating_title));
            option1.setText(R.string.diet_afternoon_rating_1);
            option2.setText(R.string.diet_afternoon_rating_2);
            option3.setText(R.string.diet_afternoon_rating_3);
            option4.setText(R.string.diet_afternoon_rating_4);
        }
    }

    /**
     * Save the DaySchedule and finish
     */
    private void saveAndFinish() {
        // Unlike dismiss(), this path marks the task done and saves it before recording the
        // rating.
        notification.markDone(true);
        LYSApplication.getDataStore().saveTask(notification);
        recordAnswer(notification, selectedRating);
        this.setResult(RESULT_OK);
        finishAfterTransition();
    }

    /**
     * Save a '0' rating so we know the user didn't answer the notification
     */
    private void dismiss() {
        // The task is not marked done here, yet RESULT_OK is still returned to the caller.
        recordAnswer(notification, 0);
        this.setResult(RESULT_OK);
        finishAfterTransition();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the slide-down replaces the default exit animation.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_notification);
        setupToolbar();

        // The Task arrives serialized under "LYS_NOTIFICATION_KEY". Without it the screen closes
        // immediately and no views are set up.
        if(getIntent().getExtras() != null) {
            notification = (Task) getIntent().getExtras().getSerializable("LYS_NOTIFICATION_KEY");
        }

        if(notification == null) {
            finishAfterTransition();
        } else {
            setupCloseButton();
            setupViews();
        }
    }
}
