package uk.co.alverix.lys;

/**
 * Attribute arrays of the custom views (res/values/attrs.xml), read by index.
 */
public class AppStyleables {

    public static class Styleables {
        public static final int[] GoalView = R.styleable.GoalView;
        public static final int[] ProgressCirclesLayout = R.styleable.ProgressCirclesLayout;
        public static final int[] CustomGoalView = R.styleable.CustomGoalView;
        public static final int[] CircleStimulusView = R.styleable.CircleStimulusView;
    }
}
