/*
 * Draws a horizontal progress bar with a percentage label. The layout is inflated once, and styled
 * attributes supply the fill drawable and the text color. The fill view's width is recomputed from
 * the two stored values, progress and viewWidth, whenever either changes. Until onMeasure has
 * recorded a width, the fill stays zero wide.
 */
package uk.co.alverix.lys.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.alverix.lys.R;

public class GoalView extends RelativeLayout {
    private TextView percentageView;
    private View progressIndicator;
    private int progress;
    private int viewWidth;
    private int progressBackground;

    public GoalView(Context context) {
        super(context);
        initView(null, 0);
    }

    public GoalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public GoalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr);
    }

    /**
     * The label comes from replacing the literal "%1" in the string resource with the raw
     * progress. The fill width is viewWidth times progress capped at 100: with width 400 and
     * progress 37 it is 148, and progress 150 gives the full 400 while the label still reads 150.
     */
    private void updateProgress() {
        percentageView.setText(getContext().getString(R.string.day_goal_percentage_label).replace("%1", String.valueOf(progress)));

        ViewGroup.LayoutParams layoutParams = progressIndicator.getLayoutParams();
        layoutParams.width = (int)((viewWidth * (Math.min(100, progress) / (double)100)));
        progressIndicator.setLayoutParams(layoutParams);

        // INVISIBLE rather than GONE, so the zero-progress fill keeps its place in the layout.
        progressIndicator.setVisibility(progress == 0 ? INVISIBLE : VISIBLE);
    }

    private void initView(AttributeSet attrs, int defStyleAttr) {
        // The array is read only between here and recycle() below, since reading a recycled
        // TypedArray is not allowed.
        TypedArray stylables = getContext().obtainStyledAttributes(attrs, R.styleable.GoalView, defStyleAttr, 0);

        inflate(getContext(), R.layout.view_goal, this);

        // The indicator must be found before setProgressFillColor runs, because that method sets
        // the indicator's background.
        progressIndicator = findViewById(R.id.progress_indicator);
        progressBackground = stylables.getResourceId(R.styleable.GoalView_progressFill, R.drawable.goal_view_progress_background_white);
        setProgressFillColor(progressBackground);
        percentageView = findViewById(R.id.percentage);
        percentageView.setText(getContext().getString(R.string.day_goal_percentage_label).replace("%1", "0"));
        percentageView.setTextColor(stylables.getColor(R.styleable.GoalView_progressTextColor, getResources().getColor(R.color.white)));

        stylables.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // viewWidth starts at 0, so the first non-zero measure triggers an update, and later
        // passes at the same width skip the relayout.
        if (viewWidth != width) {
            viewWidth = width;
            updateProgress();
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        updateProgress();
    }

    /**
     * Despite the name, the argument is a drawable resource id, not a color, applied as the fill's
     * background.
     */
    public void setProgressFillColor(int drawable) {
        progressBackground = drawable;
        progressIndicator.setBackground(getResources().getDrawable(drawable));
    }

    public void setProgressTextColor(@ColorInt int color) {
        percentageView.setTextColor(color);
    }
}
