package uk.co.alverix.lys.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.helpers.DimensionHelper;

/**
 * Moves the fill view along a horizontal bar to show a stimulus level given on a 0 to 100 scale.
 */
public class BarStimulusView extends ConstraintLayout {

    private View fillBar;
    private View fillView;

    private Integer maxOffset = null;

    public BarStimulusView(Context context) {
        super(context);
        initViews();
    }

    public BarStimulusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public BarStimulusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.view_bar_stimulus, this);
        fillBar = findViewById(R.id.fill_bar);
        fillView = findViewById(R.id.fill_view);
    }

    public void setStimulus(int stimulus) {

        // maxOffset is measured once and cached, so later size changes of the bar are not picked
        // up.
        if (maxOffset == null) {
            // Until both are laid out the reading is dropped rather than placing the marker from a
            // partial width.
            if (fillBar.getWidth() > 0 && fillView.getWidth() > 0) {
                // Travel left for the marker, e.g. bar 300px, 4dp as 8px, fill view 20px gives
                // 272px.
                maxOffset = fillBar.getWidth() - (int) DimensionHelper.dpToPx(4f) - fillView.getWidth();
            }
            else {
                return;
            }
        }

        // stimulus is read as a percentage, e.g. 50 with maxOffset 272 gives a 136px margin; values
        // above 100 or below 0 push past either end.
        double percent = stimulus / 100d;
        // The fill view's parent in the layout must be a RelativeLayout, or this cast throws.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)fillView.getLayoutParams();
        params.setMarginStart((int)(percent * maxOffset));
        fillView.setLayoutParams(params);
    }
}
