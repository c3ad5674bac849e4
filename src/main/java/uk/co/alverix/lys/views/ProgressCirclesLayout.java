package uk.co.alverix.lys.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import uk.co.alverix.lys.R;

/**
 * Displays a row of filled and empty circles to indicate progress.
 */
public class ProgressCirclesLayout extends LinearLayout {
    private int totalCount;
    private int filledCount;
    private LinearLayout circleContainer;

    /**
     * Only XML constructors exist, because the counts come from attributes.
     */
    public ProgressCirclesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ProgressCirclesLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * The row is rebuilt from scratch each time, with filled circles first and then empty ones,
     * left to right.
     */
    private void populateCircles() {
        // Remove the existing ones.
        circleContainer.removeAllViews();

        // Populate new ones
        for (int i = 0 ; i < filledCount; i++) {
            ImageView img = new ImageView(getContext());
            img.setImageResource(R.drawable.progress_filled);
            circleContainer.addView(img);
        }

        // If filledCount exceeds totalCount, this loop does not run. For example, total 3 and
        // filled 5 shows 5 filled circles.
        for (int i = 0 ; i < (totalCount - filledCount); i++) {
            ImageView img = new ImageView(getContext());
            img.setImageResource(R.drawable.progress_empty);
            circleContainer.addView(img);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray stylables = context.obtainStyledAttributes(attrs, R.styleable.ProgressCirclesLayout);

        // Read the total and filled circle counts
        this.totalCount = stylables.getInteger(R.styleable.ProgressCirclesLayout_circleCount, 3);
        // Without attributes, this shows 3 circles with 1 filled.
        this.filledCount = stylables.getInteger(R.styleable.ProgressCirclesLayout_filledCount, 1);

        // 'totalCount' circles are shown, 'filledCount' of which are filled
        inflate(getContext(), R.layout.progress_circles, this);
        // Must follow the inflate call, or the container lookup returns null.
        circleContainer = findViewById(R.id.progress_circle_container);

        populateCircles();

        stylables.recycle();
    }

    /**
     * Set how many of the circles are shown filled.
     */
    public void setNrOfFilledCircles(int filledCount) {
        // The total stays as read from the attributes.
        this.filledCount = filledCount;
        populateCircles();
    }
}
