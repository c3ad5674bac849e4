/*
 * Builds a row of equal-width tabs with a sliding selection indicator behind them. setItems
 * creates one TextView per item and an indicator that is reused. Each measure pass then splits the
 * width evenly and places the tabs and the indicator at selectedIndex. Tapping a tab slides the
 * indicator from the old index to the new one and reports the index to the optional listener.
 * Nothing is shown until setItems has been called.
 */
package uk.co.alverix.lys.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.alverix.lys.R;

public class HorizontalSelectionView extends RelativeLayout {
    private ArrayList<TextView> tabViews;
    private int selectedIndex = 0;
    private View selectionIndicator;
    private SelectionListener listener;

    public interface SelectionListener {
        void onItemSelected(int index);
    }

    public HorizontalSelectionView(Context context) {
        super(context);
        initialize();
    }

    public HorizontalSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HorizontalSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        setBackgroundResource(R.drawable.button_rounded_background);

        // setPadding takes raw pixels, so this padding does not scale with screen density.
        setPadding(10, 10, 10, 10);
        tabViews = new ArrayList<>();

        // Created once and re-added on every setItems, so it keeps its LayoutParams across item
        // changes.
        selectionIndicator = new View(getContext());
        selectionIndicator.setBackgroundResource(R.drawable.selected_hsv_background);
    }

    /**
     * Animates only the indicator's left margin over 200 ms. With width 300 and three tabs,
     * tabWidth is 100, so moving from tab 0 to tab 2 animates the margin from 0 to 200.
     */
    private void animateSelection(int last, int next) {
        final int tabWidth = getMeasuredWidth() / tabViews.size();
        ValueAnimator animator = ValueAnimator.ofInt(last * tabWidth, next * tabWidth);
        animator.addUpdateListener(valueAnimator -> {
            // The cast holds because setItems added the indicator to this RelativeLayout, giving
            // it RelativeLayout params.
            RelativeLayout.LayoutParams params = (LayoutParams) selectionIndicator.getLayoutParams();
            params.leftMargin = (int)valueAnimator.getAnimatedValue();
            selectionIndicator.setLayoutParams(params);
        });
        animator.setDuration(200);
        animator.start();
    }

    private void layoutChildren() {
        // Nothing to lay out before the items have been set.
        if (tabViews.isEmpty())
            return;

        // Integer division leaves any remainder unused at the right edge: a width of 301 over 3
        // tabs gives 100 each.
        final int tabWidth = getMeasuredWidth() / tabViews.size();
        for (int i = 0; i < tabViews.size(); i++) {
            TextView tv = tabViews.get(i);
            RelativeLayout.LayoutParams params = (LayoutParams) tv.getLayoutParams();
            params.height = getMeasuredHeight();
            params.leftMargin = i * tabWidth;
            params.width = tabWidth;

            tv.setLayoutParams(params);
        }

        RelativeLayout.LayoutParams params = (LayoutParams) selectionIndicator.getLayoutParams();
        // The indicator is 4 px shorter than the tabs, which fill the full measured height.
        params.height = getMeasuredHeight() - 4;
        params.width = tabWidth;
        params.leftMargin = selectedIndex * tabWidth;
        selectionIndicator.setLayoutParams(params);
    }

    private void setSelectedItem(int selectedTab) {
        // The animation needs the previous index as its start, so it runs before selectedIndex is
        // overwritten.
        animateSelection(selectedIndex, selectedTab);
        selectedIndex = selectedTab;
    }

    public void setItems(SpannableStringBuilder[] items, int selectedIndex) {
        // This index is stored without animation; the next measure pass places the indicator there
        // directly.
        this.selectedIndex = selectedIndex;
        // New items replace any set before, indicator included.
        removeAllViews();
        tabViews.clear();

        // Added before the tabs so it is drawn beneath them, since RelativeLayout draws children
        // in the order they were added.
        addView(selectionIndicator);

        for (int i = 0; i < items.length; i++) {
            SpannableStringBuilder sp = items[i];

            TextView tv = new TextView(getContext());
            // A per-iteration copy of i for the click lambda to capture.
            final int pos = i;
            tv.setOnClickListener(view -> {
                setSelectedItem(pos);

                if (listener != null)
                    listener.onItemSelected(pos);
            });
            tv.setText(sp);
            // Tab ids run 0 to n-1 and are reassigned on each setItems.
            tv.setId(i);
            tv.setGravity(Gravity.CENTER);
            addView(tv);
            tabViews.add(tv);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Tab and indicator positions are recomputed on every measure pass, and measured again so
        // that they take effect in this pass rather than the next.
        layoutChildren();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }
}
