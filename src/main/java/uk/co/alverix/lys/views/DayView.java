/*
 * Shows a day as a circle of 144 slots and reads out the time and the stimulus slot value at the
 * selected slot, while passing drags and taps on the wake and bed handles of the inner
 * CircleDayView on to a listener. The selection starts at the current time rounded down to ten
 * minutes, follows touches by their angle round the center, and resets to now whenever a schedule
 * is set. setSchedule rotates the schedule's slots before handing them on. When tooltip 500 is
 * active at creation, the awake or bed tooltip is placed beside its handle on each handle move or
 * tooltip change.
 */
package uk.co.alverix.lys.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.view.ContextThemeWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.Schedule;
import uk.co.alverix.lys.helpers.SleepTimePrefs;
import uk.co.alverix.lys.helpers.TooltipManager;
import uk.co.alverix.lys.utils.AppLogger;

public class DayView extends RelativeLayout {
    /**
     * Hours in 24-hour form and minutes, with US-locale digits; one format is shared by every
     * instance.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);
    private static final String TAG = "DayView";
    private TextView selectedTimeText;
    private TextView stimulusText;
    /**
     * A copy of the set schedule with its slots rotated by setSchedule. It is null until then,
     * which leaves the stimulus text unchanged.
     */
    private Schedule stimulusData;
    /**
     * Holds the time used for the next selection; updateSelectedIndex rounds its minute down in
     * place.
     */
    private Calendar calendar;
    private CircleDayView circleView;
    private TextView changeTimeText;
    private TextView changeTimeTypeText;
    private TextView awakeTooltip;
    private TextView bedTooltip;
    /**
     * Kept so that onDetachedFromWindow and the bed tap can unregister it. It stays null when
     * tooltips were not active at creation.
     */
    private TooltipManager.TooltipListener handlePosListener;

    public DayView(Context context) {
        super(context);

        // Set before setupViews, whose posted selection update reads it.
        calendar = Calendar.getInstance();

        setupViews();
    }

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        calendar = Calendar.getInstance();

        setupViews();
    }

    public DayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        calendar = Calendar.getInstance();

        setupViews();
    }

    /**
     * Used by touch. It moves the circle's selection, then shows the slot's time and the slot's
     * getIndex() value, or 0 for a null slot.
     */
    private void updateSelection(int selectedIndex) {
        circleView.setSelectedIndex(selectedIndex);
        selectedTimeText.setText(formatTime(selectedIndex));
        if (stimulusData != null && stimulusData.getSlots().length >= selectedIndex) {
            stimulusText.setText(String.valueOf(stimulusData.getSlots()[selectedIndex] != null ? stimulusData.getSlots()[selectedIndex].getIndex() : 0));
        }
    }

    private String formatTime(int selectedIndex) {
        // Starts from today's midnight and adds the slot's minutes, so only the clock part is
        // shown.
        Calendar newTime = Calendar.getInstance();
        newTime.set(Calendar.HOUR_OF_DAY, 0);
        newTime.set(Calendar.MINUTE, 0);
        newTime.set(Calendar.SECOND, 0);
        newTime.set(Calendar.MILLISECOND, 0);
        newTime.add(Calendar.MINUTE, SleepTimePrefs.slotsToMinutes(selectedIndex));

        return TIME_FORMAT.format(newTime.getTime());
    }

    private void setupViews() {
        inflate(getContext(), R.layout.day_view, this);

        circleView = findViewById(R.id.circle_day_view);

        selectedTimeText = findViewById(R.id.selected_time);
        stimulusText = findViewById(R.id.light_stimulus);
        changeTimeText = findViewById(R.id.change_time);
        changeTimeTypeText = findViewById(R.id.change_time_type);

        // Its work is posted to the main looper, so it runs later and not inside this constructor
        // call.
        updateSelectedIndex();

        // Setup tooltips
        TooltipManager tooltipManager = TooltipManager.getInstance();
        // Listeners are registered only while the manager reports tooltip 500 active; otherwise
        // this view never places a tooltip.
        if (tooltipManager.isTooltipActive(500)) {
            // Both a handle move and a change of tooltip place the tooltips again.
            circleView.setOnHandlePosChangeListener(() -> updateTooltips());

            handlePosListener = (tooltip) -> updateTooltips();

            tooltipManager.addListener(handlePosListener);
        }
    }

    private void updateSelectedIndex() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                // Rounds the minute down to a multiple of ten, then counts six slots per hour:
                // 14:37 becomes 14:30 and slot 6 × 14 + 3 = 87.
                int minute = calendar.get(Calendar.MINUTE) / 10 * 10;
                calendar.set(Calendar.MINUTE, minute);

                int selectedIndex = (6 * calendar.get(Calendar.HOUR_OF_DAY)) +
                    (int) Math.floor(calendar.get(Calendar.MINUTE) / 10f);

                circleView.setSelectedIndex(selectedIndex);
                selectedTimeText.setText(formatTime(selectedIndex));

                if (stimulusData != null && stimulusData.getSlots().length >= selectedIndex) {
                    stimulusText.setText(String.valueOf(stimulusData.getSlots()[selectedIndex] != null ? stimulusData.getSlots()[selectedIndex].getIndex() : 0));
                }
            } catch (Exception e) {
                // Any exception is logged, and the labels keep their previous text.
                AppLogger.logError(TAG, "updateSelectedIndex() called, failed to update due to error " + e.getMessage());
            }
        });
    }

    private void updateTooltips() {
        TooltipManager tooltipManager = TooltipManager.getInstance();
        // Each call handles at most one of the two tooltips, chosen by the manager's current
        // tooltip id; any other id does nothing.
        if (tooltipManager.getCurrentTooltip() == 400) {
            // An earlier tooltip is faded out and removed first, so at most one awake tooltip is
            // attached at a time.
            if (awakeTooltip != null) {
                TooltipManager.getInstance().fadeOut(awakeTooltip);
                removeView(awakeTooltip);
                awakeTooltip = null;
            }

            float[] wakeHandlePos = circleView.getAwakeHandlePos();

            if (wakeHandlePos[0] == 0 && wakeHandlePos[1] == 0) { // Exit if handle positions have not been created yet
                return;
            }

            // The tooltip's look comes from the wrapped theme.
            awakeTooltip = new TextView(new ContextThemeWrapper(getContext(), R.style.Tooltip));
            awakeTooltip.setText(R.string.tooltip_awake);
            awakeTooltip.setVisibility(VISIBLE);

            // Placing the tooltip needs its measured size, so this waits for its first layout and
            // then removes itself.
            awakeTooltip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    float[] wakeHandlePos = circleView.getAwakeHandlePos();
                    // The tooltip sits above the handle by its height plus the bottom margin, with
                    // 62% of its width left of the handle: a tooltip 200 px wide starts 124 px to
                    // the left.
                    int xOffset = (int) (awakeTooltip.getWidth() * 0.62);
                    int yOffset = (int) getResources().getDimension(R.dimen.tooltip_bottom_margin);

                    awakeTooltip.setTranslationX(wakeHandlePos[0] - xOffset);
                    awakeTooltip.setTranslationY(wakeHandlePos[1] - awakeTooltip.getHeight() - yOffset);
                    // Hidden again before the manager's fadeIn takes over showing it.
                    awakeTooltip.setVisibility(GONE);

                    tooltipManager.fadeIn(awakeTooltip);

                    awakeTooltip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            addView(awakeTooltip);
        } else if (tooltipManager.getCurrentTooltip() == 500) {
            // The same steps as for the awake tooltip, placed at the bed handle.
            if (bedTooltip != null) {
                TooltipManager.getInstance().fadeOut(bedTooltip);
                removeView(bedTooltip);
                bedTooltip = null;
            }

            float[] sleepHandlePos = circleView.getBedHandlePos();

            if (sleepHandlePos[0] == 0 && sleepHandlePos[1] == 0) { // Exit if handle positions have not been created yet
                return;
            }

            bedTooltip = new TextView(new ContextThemeWrapper(getContext(), R.style.Tooltip));
            bedTooltip.setText(R.string.tooltip_bedtime);
            bedTooltip.setVisibility(VISIBLE);

            bedTooltip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    float[] sleepHandlePos = circleView.getBedHandlePos();
                    int xOffset = (int) (bedTooltip.getWidth() * 0.62);
                    int yOffset = (int) getResources().getDimension(R.dimen.tooltip_bottom_margin);

                    bedTooltip.setTranslationX(sleepHandlePos[0] - xOffset);
                    bedTooltip.setTranslationY(sleepHandlePos[1] - bedTooltip.getHeight() - yOffset);
                    bedTooltip.setVisibility(GONE);

                    tooltipManager.fadeIn(bedTooltip);

                    bedTooltip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            addView(bedTooltip);
        }

    }

    public void showTimeLabels() {
        // Undoes showChangeLabel and clears the circle's drag state.
        changeTimeText.setVisibility(INVISIBLE);
        changeTimeTypeText.setVisibility(INVISIBLE);

        stimulusText.setVisibility(VISIBLE);
        selectedTimeText.setVisibility(VISIBLE);

        circleView.clearDragState();
    }

    public void setSchedule(Schedule schedule, CircleDayView.ScheduleListener listener) {
        // A null schedule leaves everything as it was.
        if (schedule != null) {
            // Copy the slots into a new array, writing from the morning offset and wrapping round
            int shift = SleepTimePrefs.secondsToSlots(schedule.getMorningSeconds());
            Schedule.Slot[] shiftedSlots = new Schedule.Slot[144];
            // Each destination index is its source index modulo 144, with sources read from shift
            // to shift + 143, so the source needs at least shift + 144 slots. With shift 42,
            // sources 42 to 143 stay in place and sources 144 to 185 fill slots 0 to 41.
            for (int from = shift, to = 0; to < shiftedSlots.length; ++from, ++to) {
                if (from >= shiftedSlots.length) from = 0;
                shiftedSlots[from] = schedule.getSlots()[shift + to];
            }
            // Only the slots change; every other field is copied as it is.
            stimulusData = new Schedule(
                shiftedSlots,
                schedule.getStart(),
                schedule.getEnd(),
                schedule.getMorningSeconds(),
                schedule.getNightSeconds(),
                schedule.getMorningProgress(),
                schedule.getNightProgress(),
                schedule.getDayProgress());

            // A fresh calendar makes the selection jump back to the current time.
            calendar = Calendar.getInstance();

            updateSelectedIndex();

            // Drags pass straight through. Each tap first dismisses its own tooltip through
            // fadeOutAndAdvance with that tooltip's id.
            circleView.setSchedule(stimulusData, new CircleDayView.ScheduleListener() {
                @Override
                public void onWakeDragged(int selectedIndex) {
                    listener.onWakeDragged(selectedIndex);
                }

                @Override
                public void onSleepDragged(int selectedIndex) {
                    listener.onSleepDragged(selectedIndex);
                }

                @Override
                public void onWakeTapped(int selectedIndex) {
                    if (awakeTooltip != null) {
                        TooltipManager.getInstance().fadeOutAndAdvance(awakeTooltip, 400);
                        removeView(awakeTooltip);
                        awakeTooltip = null;
                    }

                    listener.onWakeTapped(selectedIndex);
                }

                @Override
                public void onSleepTapped(int selectedIndex) {
                    // Dismissing the bed tooltip also unregisters both tooltip listeners, so this
                    // view places no more tooltips.
                    if (bedTooltip != null) {
                        TooltipManager.getInstance().fadeOutAndAdvance(bedTooltip, 500);
                        removeView(bedTooltip);
                        bedTooltip = null;

                        TooltipManager.getInstance().removeListener(handlePosListener);
                        circleView.setOnHandlePosChangeListener(null);
                    }

                    listener.onSleepTapped(selectedIndex);
                }
            });
        }
    }

    public void showChangeLabel(CircleDayView.DragTarget target, int selectedIndex) {
        // Swaps the time and stimulus labels for the change labels, which show the given slot's
        // time.
        changeTimeText.setVisibility(VISIBLE);
        changeTimeTypeText.setVisibility(VISIBLE);

        // WAKE_ICON picks the awake label; any other target, null included, picks the bedtime
        // label.
        changeTimeTypeText.setText(getContext().getString(CircleDayView.DragTarget.WAKE_ICON.equals(target) ?
            R.string.day_awake_label : R.string.day_bedtime_label));
        changeTimeText.setText(formatTime(selectedIndex));

        stimulusText.setVisibility(INVISIBLE);
        selectedTimeText.setVisibility(INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The two packed measure specs are compared as plain ints, the smaller one is used for
        // both axes, and the result is cut to its shorter side.
        if (widthMeasureSpec > heightMeasureSpec) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int minDimen = width < height ? width : height;

        setMeasuredDimension(minDimen, minDimen); // Width = height, square.
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The tooltip manager outlives the screen, so the listener added in setupViews goes with
        // the view.
        TooltipManager.getInstance().removeListener(handlePosListener);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Asks every ancestor not to intercept this gesture, so that move events keep arriving
        // here.
        getParent().requestDisallowInterceptTouchEvent(true);

        // Touches that the circle view does not handle move the selection by their angle.
        if (!circleView.handleTouch(event)) {
            int midX = getWidth() / 2;
            int midY = getHeight() / 2;
            int inputX = (int) event.getX();
            int inputY = (int) event.getY();

            // With y growing downward, atan2 gives 0 to the right and grows clockwise; the shift
            // below moves the zero point to the top.
            double angle = Math.atan2(inputY - midY, inputX - midX);
            if (angle < 0) {
                angle += 2 * Math.PI;
            }
            // Slightly less than PI / 2
            angle += 1.570796314870016;
            if (angle > 2 * Math.PI) {
                angle -= 2 * Math.PI;
            }

            // Traced: a touch straight to the right gives 1.570796314870016 / 2π × 144 ≈
            // 35.9999997, which is slot 35; a touch straight up gives just under 2π, which is slot
            // 143.
            int selectedIndex = (int) ((angle / (2 * Math.PI)) * 144);

            updateSelection(selectedIndex);
        }

        // Returns true on every path, so the event is consumed whether or not the selection moved.
        return true;
    }
}
