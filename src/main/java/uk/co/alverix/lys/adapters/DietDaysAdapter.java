/*
 * Binds each DaySchedule to a list row showing the day's number, its date and the two diet
 * questions. Answered questions are marked, and taps on unanswered ones go to the DietDayListener.
 */
package uk.co.alverix.lys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.NotificationType;

/**
 * One row per diet day with its two questions: DIET_SLEEP (dietSleep) and DIET_TODAY (dietToday).
 * A value of 0 means unanswered; only an unanswered question opens on tap.
 */
public class DietDaysAdapter extends BaseAdapter {

    /**
     * Receives the day and the question the user tapped.
     */
    public interface DietDayListener {
        void openQuestion(DaySchedule day, NotificationType notificationType);
    }

    private final Context context;
    private final ArrayList<DaySchedule> days;
    private final DietDayListener listener;

    public DietDaysAdapter(Context context, ArrayList<DaySchedule> days, DietDayListener listener) {
        this.context = context;
        this.days = days;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public DaySchedule getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than identifying the
        // days.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text, drawable, enabled state and listener, so every one of
        // them is set again below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_diet_day, parent, false);
        DaySchedule day = days.get(position);

        TextView label = row.findViewById(R.id.diet_day_label);
        // Days are numbered from 1: position 0 gives day 1, shown with its base calendar's date as
        // formatted by DateHelper.
        label.setText(context.getString(R.string.diet_day_label, position + 1,
                DateHelper.formatDayLabel(day.getBaseCalendar().getTime())));

        bindQuestion(row.findViewById(R.id.diet_day_sleep), day, NotificationType.DIET_SLEEP, day.getDietSleep());
        bindQuestion(row.findViewById(R.id.diet_day_today), day, NotificationType.DIET_TODAY, day.getDietToday());
        return row;
    }

    /**
     * An answered question shows a check mark and is disabled.
     */
    private void bindQuestion(TextView question, DaySchedule day, NotificationType type, int value) {
        boolean answered = value != 0;
        // A zero resource clears the end drawable, which removes a check mark left over on a
        // recycled row.
        question.setCompoundDrawablesWithIntrinsicBounds(0, 0, answered ? R.drawable.ic_check_green_24dp : 0, 0);
        // A disabled view does not fire its click listener, so only unanswered questions reach
        // openQuestion.
        question.setEnabled(!answered);
        // The lambda captures this row's day and type. Setting it on every bind replaces a
        // listener left from another day.
        question.setOnClickListener(v -> listener.openQuestion(day, type));
    }
}
