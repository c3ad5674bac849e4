/*
 * Names the light diet periods of a day with fixed integer codes 0 to 3. It converts codes back to
 * periods, draws a random active period and looks up each period's stimulus limit from integer
 * resources.
 */
package uk.co.alverix.lys.helpers;

import android.content.Context;
import android.content.res.Resources;

import java.util.Random;

import uk.co.alverix.lys.R;

public enum DietPeriod {
    NONE(0), MORNING(1), DAY(2), NIGHT(3);

    private int value;

    DietPeriod(int value){
        this.value = value;
    }

    public static DietPeriod randomPeriod()
    {
        // nextInt(3) gives 0 to 2, so the code is 1 to 3 and NONE is never drawn.
        int number = new Random().nextInt(3) + 1;
        return DietPeriod.fromValue(number);
    }

    public static DietPeriod fromValue(int value)
    {
        switch(value)
        {
            case 0:
                return NONE;
            case 1:
                return MORNING;
            case 2:
                return DAY;
            case 3:
                return NIGHT;
                // Any code outside 0 to 3 maps to NONE instead of failing.
                default:
                    return NONE;
        }
    }

    public int getStimulusLimit(Context context)
    {
        Resources resources = context.getResources();
        switch (this)
        {
            case MORNING:
                return resources.getInteger(R.integer.app_light_diet_morning_stimulus_limit);
            case DAY:
                return resources.getInteger(R.integer.app_light_diet_day_stimulus_limit);
            case NIGHT:
                return resources.getInteger(R.integer.app_light_diet_night_stimulus_limit);
        }
        // NONE has no resource and yields 0.
        return 0;
    }

    public int getValue() {
        return value;
    }
}
