/*
 * Lets the user pick a goal on a seek bar whose progress counts steps, turning progress into value
 * = progress × step + offset and showing that value as hours and minutes. Layout attributes set
 * the offset, the upper value, the step, a recommended minimum drawn as a marker, a tint and the
 * title texts. A plain style hides the titled labels and shows the bare number instead. The
 * marker's margin depends on the bar's laid-out width, so it is placed after the first global
 * layout and again whenever setGoalMax changes the scale.
 */
package uk.co.alverix.lys.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import uk.co.alverix.lys.R;

public class CustomGoalView extends ConstraintLayout implements SeekBar.OnSeekBarChangeListener {

    public static final String TAG = "uk.co.alverix.lys.views.CustomGoalView";
    private SeekBar goalSeekBar;
    /**
     * The goal value at progress 0. step, below, is the goal value added for each progress unit.
     */
    private int offset;
    private int maxValue;
    private View minimumRecommendedMarker;
    private int step;
    private float thumbOffsetPx;
    /**
     * The recommended-minimum goal value the marker points at, 10 by default.
     */
    private int markerScale;
    private TextView plainValueLabel;
    private Resources resources;
    private TextView currentValueLabel;
    private boolean plainStyle;

    public CustomGoalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public CustomGoalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomGoalView);

        resources = getResources();

        offset = typedArray.getInteger(R.styleable.CustomGoalView_offset, 0);
        maxValue = typedArray.getInteger(R.styleable.CustomGoalView_maxValue, 100);
        markerScale = typedArray.getInteger(R.styleable.CustomGoalView_recommendedMinimum, 10);
        step = typedArray.getInteger(R.styleable.CustomGoalView_goalStep, 5);

        // Inflating into this layout must come before the findViewById calls below.
        inflate(getContext(), R.layout.custom_goal_view, this);

        goalSeekBar = findViewById(R.id.seekBar);
        minimumRecommendedMarker = findViewById(R.id.minimumRecommended);
        currentValueLabel = findViewById(R.id.goalCurrentValue);
        plainValueLabel = findViewById(R.id.plainStyleValue);

        // Needs the views found just above.
        setTintAndStaticText(typedArray);

        // In plain style, the marker, its label, the title, the time label and the subtitle are
        // hidden, and the plain title is filled in.
        plainStyle = typedArray.getBoolean(R.styleable.CustomGoalView_plainStyle, false);
        if (plainStyle) {
            setupForPlainStyle(typedArray);
        }

        // Seek bar max is (max − offset) / step; the defaults give 20. The marker cannot be placed
        // yet, because the bar is not laid out.
        setGoalMax(maxValue);

        goalSeekBar.setOnSeekBarChangeListener(this);

        // 22dp converted to pixels for the current screen density
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // At 480 dpi this is 3 × 22 = 66 px.
        thumbOffsetPx = (metrics.densityDpi / 160f) * 22;

        // Place minimum recommended when layout has finished
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This runs once, because the listener removes itself. Later changes of scale
                // reach the marker through setGoalMax.
                positionMinimumMarker();

                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        typedArray.recycle();
    }

    private void positionMinimumMarker() {
        // Calls made before layout, such as the one from readAttributes through setGoalMax, do
        // nothing here; the global layout listener repeats the call.
        if (goalSeekBar.isLaidOut()) {
            // Pixels per progress unit, times (markerScale − offset) / step. Example: width 1066,
            // thumb offset 66 and max 20 give 50 px per unit; × 10 / 5 gives a 100 px start margin.
            int markerStart = (int) ((goalSeekBar.getWidth() - thumbOffsetPx) / goalSeekBar.getMax() * (markerScale - offset) / step);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) minimumRecommendedMarker.getLayoutParams();

            params.setMarginStart(markerStart);
            minimumRecommendedMarker.setLayoutParams(params);
        }
    }

    /**
     * Treats its argument as a goal value in minutes, not as raw progress: 95 gives "1h 35min", 45
     * gives "45min", and in plain style the plain label also shows "95".
     */
    private void setCurrentGoalValueLabel(int progress) {
        int minutes = progress % 60;
        int hours = (progress - minutes) / 60;

        String value;
        if (hours > 0) {
            value = String.format(Locale.getDefault(), "%dh %dmin", hours, minutes);
        } else {
            value = String.format(Locale.getDefault(), "%dmin", minutes);
        }

        currentValueLabel.setText(value);
        if (plainStyle) {
            plainValueLabel.setText(String.format(Locale.getDefault(), "%d", progress));
        }
    }

    private void setTintAndStaticText(TypedArray typedArray) {
        int tintColor = typedArray.getColor(R.styleable.CustomGoalView_tintColor, resources.getColor(R.color.white));

        // SRC_IN color filters tint the bar's track and thumb while keeping each drawable's shape.
        goalSeekBar.getProgressDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        goalSeekBar.getThumb().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // mutate gives this marker its own drawable state, so the filter does not reach other
        // drawables loaded from the same resource.
        minimumRecommendedMarker.getBackground().mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView minimumRecommendedLabel = findViewById(R.id.minimumRecommendedLabel);
        minimumRecommendedLabel.setTextColor(tintColor);

        TextView goalTitle = findViewById(R.id.goalTitle);
        goalTitle.setTextColor(tintColor);
        goalTitle.setText(typedArray.getText(R.styleable.CustomGoalView_goalTitle));

        currentValueLabel.setTextColor(tintColor);

        TextView goalSubtitle = findViewById(R.id.goalSubtitle);
        goalSubtitle.setTextColor(tintColor);
        goalSubtitle.setText(typedArray.getText(R.styleable.CustomGoalView_goalSubtitle));
    }

    private void setupForPlainStyle(TypedArray typedArray) {
        findViewById(R.id.minimumRecommended).setVisibility(GONE);
        findViewById(R.id.minimumRecommendedLabel).setVisibility(GONE);
        findViewById(R.id.goalTitle).setVisibility(GONE);
        findViewById(R.id.goalCurrentValue).setVisibility(GONE);
        findViewById(R.id.goalSubtitle).setVisibility(GONE);

        TextView plainStyleTitle = findViewById(R.id.plainStyleTitle);
        plainStyleTitle.setText(typedArray.getString(R.styleable.CustomGoalView_goalTitle));
    }

    /**
     * Progress 12 with step 5 and offset 0 gives 60.
     */
    public int getGoalValue() {
        return (goalSeekBar.getProgress() * step) + offset;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every progress change, whether from the user or from setProgress, refreshes the labels
        // with the goal value.
        setCurrentGoalValueLabel((progress * step) + offset);
    }

    /**
     * Nothing is done when a touch starts or ends; the labels follow onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setCurrentGoalValue(int currentGoalValue) {
        // The label shows the stepped value the seek bar keeps.
        setCurrentGoalValueLabel(currentGoalValue - (currentGoalValue - offset) % step);
        // Integer division snaps down: offset 0, step 5 and a value of 47 give progress 9, shown
        // as 45.
        goalSeekBar.setProgress((currentGoalValue - offset) / step);
    }

    public void setGoalMax(int max) {
        // Max 120 with offset 30 and step 5 gives 18 units. The marker is moved again because its
        // pixels per unit depend on this max.
        goalSeekBar.setMax((max - offset) / step);
        positionMinimumMarker();
    }
}
