/*
 * A ViewPager that ignores touch input, so pages change only through code, and whose page
 * animations run for a fixed time. Both constructors install that timing by reflection right after
 * the parent setup.
 */
package uk.co.alverix.lys.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager which can't be changed by user scroll
 */
public class NonSwipeableViewPager extends ViewPager {


    public NonSwipeableViewPager(Context context) {
        super(context);
        installScroller();
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    private class FixedDurationScroller extends Scroller {

        FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is discarded, so every scroll, including programmatic page
            // changes, lasts 350 ms with deceleration.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }

    private void installScroller() {
        try {
            // The scroller is a private field of ViewPager, so it is reached by reflection; if
            // this fails, the trace is printed and the default scroller stays.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            // Replace the pager's scroller with one of fixed duration
            NonSwipeableViewPager.FixedDurationScroller scroller =
                    new NonSwipeableViewPager.FixedDurationScroller(getContext());
            mScroller.set(this, scroller);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting leaves touches to child views instead of starting a drag.
        return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // Consuming no touch here means a swipe cannot move pages.
        return false;
    }


}
