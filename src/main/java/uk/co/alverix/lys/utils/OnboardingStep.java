package uk.co.alverix.lys.utils;

/**
 * Steps of the light diet questionnaire in the order they are shown. The value is the pager index
 * of the step and is what UserProfile stores.
 */
public enum OnboardingStep {
    INTRO(0),
    START(1),
    TIME_OUTSIDE(2),
    FEELING_AFTER_WAKEUP(3),
    INTO_BED(4),
    BEST_HOUR(5),
    MORNING_TYPE(6),
    ENERGY_LEVEL(7),
    DONE(8);

    private int value;

    OnboardingStep(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A value with no step maps to INTRO.
     */
    public static OnboardingStep fromValue(int value) {
        for (OnboardingStep step : values()) {
            if (step.value == value) {
                return step;
            }
        }
        return INTRO;
    }

    /**
     * The step after this one; DONE stays DONE.
     */
    public OnboardingStep next() {
        return this == DONE ? DONE : fromValue(value + 1);
    }
}
