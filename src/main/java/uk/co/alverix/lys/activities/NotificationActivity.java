/*
 * Shows a task passed under "LYS_NOTIFICATION_KEY", with the task's parent id as the title and its
 * label as the subtitle. Closing the screen marks the task done, saves it to the data store and
 * finishes.
 */
package uk.co.alverix.lys.activities;

import android.os.Bundle;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.utils.LYSApplication;

public class NotificationActivity extends ToolbarAppCompatActivity {
    public static final String CLASS_NAME = "uk.co.alverix.lys.activities.NotificationActivity";

    private Task notification;

    private void setupCloseButton() {
        getLeftItemButton().setImageDrawable(getDrawable(R.drawable.ic_close));
        getLeftItemButton().setOnClickListener(view -> dismissNotification());
    }

    private void populateText() {
        TextView titleTextView = (TextView) findViewById(R.id.title);
        TextView subtitleTextView = (TextView) findViewById(R.id.subtitle);
        titleTextView.setText(notification.getParentIdOrEmpty());
        subtitleTextView.setText(notification.readLabel());
    }

    private void dismissNotification() {
        notification.markDone(true);
        LYSApplication.getDataStore().saveTask(notification);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setupToolbar();

        // Missing extras or a missing key both leave notification null, and the check below then
        // finishes the screen before any view is filled.
        if (getIntent().getExtras() != null) {
            notification = (Task) getIntent().getExtras().getSerializable("LYS_NOTIFICATION_KEY");
        }

        if (notification == null) {
            finish();
            return;
        }

        setupCloseButton();
        populateText();
    }
}
