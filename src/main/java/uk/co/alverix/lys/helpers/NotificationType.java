/*
 * Assigns each notification kind a fixed integer id and turns a kind plus a date into a Task
 * carrying its localized title and message.
 */
package uk.co.alverix.lys.helpers;

import android.content.Context;

import java.util.Date;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.Task;

public enum NotificationType {
    NONE(100000),
    REMOTE(100001),
    MOTIVATIONAL(100002),
    GOOD_MORNING(100003),
    SLEEP_WELL(100004),
    DIET_NUDGE(100005),
    BATTERY(100006),
    DIET_SLEEP(200000),
    DIET_TODAY(210000);

    private int id;
    NotificationType(int id) {
        this.id = id;
    }

    public static NotificationType fromId(int id) {
        // Linear scan over all constants; an id matching none yields NONE.
        for(NotificationType t : values()) {
            if (t.getId() == id) return t;
        }
        return NONE;
    }

    public int getId() {
        return id;
    }

    public Task toNotification(Context context, Date date) {
        // GOOD_MORNING, SLEEP_WELL, DIET_TODAY and DIET_SLEEP get resource texts; every other kind
        // falls out of the switch into a Task with empty title and message.
        switch(this){

            case GOOD_MORNING:
                return new Task(context.getString(R.string.diet_good_morning_title),context.getString(R.string.diet_good_morning_message), this, date);
            case SLEEP_WELL:
                return new Task(context.getString(R.string.diet_sleep_well_title),context.getString(R.string.diet_sleep_well_message), this, date);

            case DIET_TODAY:
                return new Task(context.getString(R.string.diet_question_today_title), context.getString(R.string.diet_question_today_body), this, date);
            case DIET_SLEEP:
                return new Task(context.getString(R.string.diet_question_sleep_title), context.getString(R.string.diet_question_sleep_body), this, date);
        }
        return new Task ("","", this, date);
    }
}
