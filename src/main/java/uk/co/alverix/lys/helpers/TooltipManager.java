/*
 * Keeps the app-wide position in a fixed tooltip sequence 100, 200, ... 600, stored in
 * SharedPreferences under currentTooltipToShow, with 0 meaning the sequence is finished. Views
 * fade out through fadeOutAndAdvance, whose animation end hides the view and advances the step.
 * Each advance is saved and pushed to registered listeners. Screens query isTooltipActive to
 * decide what to show.
 */
package uk.co.alverix.lys.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.ArrayList;

import uk.co.alverix.lys.utils.LYSApplication;

public class TooltipManager {

    // Singleton
    private static final TooltipManager INSTANCE_HOLDER = new TooltipManager();
    // Private constructor prevents instantiation from other classes
    private TooltipManager() {
    }

    private int animationDuration = 500;
    private int currentTooltip;
    private ArrayList<TooltipListener> listeners = new ArrayList<>();
    private final SharedPreferences preferences = LYSApplication.getContext().getSharedPreferences("defaultPreference", Context.MODE_PRIVATE);
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    public static TooltipManager getInstance() {
        return INSTANCE_HOLDER;
    }

    {
        // Must stay below the preferences field, since initializers run in textual order; a first
        // run starts at 100.
        currentTooltip = preferences.getInt("currentTooltipToShow", 100);
    }

    private void advanceTooltip(final int passedTooltip) {
        // Only the current tooltip can advance, so a repeated or stale call does nothing.
        if (currentTooltip != passedTooltip) return;

        int nextTooltip = 0;
        // this is to ensure tooltips are fixed in an order.
        switch (passedTooltip) {
            case 100:
                nextTooltip = 200;
                break;
            case 200:
                nextTooltip = 300;
                break;
            case 300:
                nextTooltip = 400;
                break;
            case 400:
                nextTooltip = 500;
                break;
            case 500:
                nextTooltip = 600;
                break;
            // 600, the last step, also lands here and stores 0, ending the sequence.
            default:
                // default is set to 0 but the code shouldn't be able to get a passed tooltip value
                // that isn't listed in the switch statement
                break;
        }
        // Persisted with asynchronous apply before listeners hear of the change.
        preferences.edit().putInt("currentTooltipToShow", nextTooltip).apply();
        currentTooltip = nextTooltip;
        notifyListeners();
    }

    private void notifyListeners() {
        for (TooltipListener listener : listeners) {
            listener.onTooltipChanged(currentTooltip);
        }
    }

    public interface TooltipListener {
        void onTooltipChanged(final int tooltip);
    }

    public void fadeOutAndAdvance(final View view, final int nextTooltip) {

        if (fadeOutAnimation == null) {
            fadeOutAnimation = new AlphaAnimation(1, 0);
            fadeOutAnimation.setDuration(animationDuration);
        }
        // The animation object is shared, so this replaces the listener of any earlier call; the
        // view and tooltip captured here are the ones used at the end.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                advanceTooltip(nextTooltip);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(fadeOutAnimation);
    }

    public void fadeOut(View view) {
        if (fadeOutAnimation == null) {
            fadeOutAnimation = new AlphaAnimation(1, 0);
            fadeOutAnimation.setDuration(animationDuration);
        }
        view.startAnimation(fadeOutAnimation);
    }

    public void fadeIn(View view) {
        if (fadeInAnimation == null) {
            fadeInAnimation = new AlphaAnimation(0, 1);
            fadeInAnimation.setDuration(animationDuration);
        }
        view.startAnimation(fadeInAnimation);
        // Made visible right away; the animation fades it from transparent to opaque over 500 ms.
        view.setVisibility(View.VISIBLE);
    }

    public void reset() {
        preferences.edit().putInt("currentTooltipToShow", 100).apply();
        // Listeners are not notified of a reset.
        currentTooltip = 100;
    }

    public void addListener(TooltipListener listener) {
        listeners.add(listener);
    }

    public boolean isTooltipActive(final int tooltip) {
        // 0 means finished; otherwise a tooltip counts as active until passed, e.g. with 300
        // current, 300 and 400 are active but 200 is not.
        return currentTooltip != 0 && currentTooltip <= tooltip;
    }
    public int getCurrentTooltip() {
        return currentTooltip;
    }

    public void removeListener(TooltipListener listener) {
        listeners.remove(listener);
    }
}
