/*
 * Holds one diet reminder text and picks it at random from a pool built out of string resources.
 * pickRandomMessage fills the pool according to the requested period and a variant flag. The flag
 * selects one of two sets of three texts for each period. It then draws one entry uniformly, and
 * callers read the result back only through the title and body getters. Instances come only from
 * that factory.
 */
package uk.co.alverix.lys.helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

import uk.co.alverix.lys.R;

class DietNotificationText {
    /**
     * Localized title and body, resolved from resources when the candidate is built, so they
     * follow the context's locale at that moment.
     */
    private String title;
    private String body;
    /**
     * Period set and variant flag the text came from; set once by the constructor and not exposed
     * by any getter.
     */
    private DietPeriod period;
    private boolean variant;

    /**
     * Private so instances come only from pickRandomMessage; the arguments are stored as given.
     */
    private DietNotificationText(String title,String body,DietPeriod period,boolean variant)
    {
        this.title = title;
        this.body = body;
        this.period = period;
        this.variant = variant;
    }

    /**
     * Builds the candidate pool afresh on every call and returns one element; nothing is cached,
     * so each call resolves six to eighteen string resources.
     */
    static DietNotificationText pickRandomMessage(Context context, DietPeriod period, boolean variant)
    {
        // Pool sizes by period: DAY collects three day, three night and three morning texts (9),
        // NIGHT three night plus three morning (6), MORNING and NONE only the three morning texts
        // (3).
        ArrayList<DietNotificationText> notifications = new ArrayList<>();
        // DAY falls through to the night messages; the morning messages are always added below
        switch (period)
        {
            case DAY:
                // With variant set, DAY uses texts 4 to 6, otherwise texts 1 to 3.
                if(variant)
                {
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_day_4_title)
                            ,context.getString(R.string.diet_notification_day_4_body),
                            DietPeriod.DAY,true));
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_day_5_title)
                            ,context.getString(R.string.diet_notification_day_5_body),
                            DietPeriod.DAY,true));
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_day_6_title)
                            ,context.getString(R.string.diet_notification_day_6_body),
                            DietPeriod.DAY,true));
                }
                else
                {
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_day_1_title)
                            ,context.getString(R.string.diet_notification_day_1_body),
                            DietPeriod.DAY,false));
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_day_2_title)
                            ,context.getString(R.string.diet_notification_day_2_body),
                            DietPeriod.DAY,false));
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_day_3_title)
                            ,context.getString(R.string.diet_notification_day_3_body),
                            DietPeriod.DAY,false));
                }
            case NIGHT:
                // The night numbering runs the other way round: variant uses texts 1 to 3,
                // non-variant texts 4 to 6.
                if(variant)
                {
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_night_1_title)
                            ,context.getString(R.string.diet_notification_night_1_body),
                            DietPeriod.NIGHT,true));
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_night_2_title)
                            ,context.getString(R.string.diet_notification_night_2_body),
                            DietPeriod.NIGHT,true));
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_night_3_title)
                            ,context.getString(R.string.diet_notification_night_3_body),
                            DietPeriod.NIGHT,true));
                }
                else
                {
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_night_4_title)
                            ,context.getString(R.string.diet_notification_night_4_body),
                            DietPeriod.NIGHT,false));
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_night_5_title)
                            ,context.getString(R.string.diet_notification_night_5_body),
                            DietPeriod.NIGHT,false));
                    notifications.add(new DietNotificationText(context.getString(
                            R.string.diet_notification_night_6_title)
                            ,context.getString(R.string.diet_notification_night_6_body),
                            DietPeriod.NIGHT,false));
                }
                break;
            // MORNING and NONE land here and add nothing, leaving only the morning texts added
            // below.
            default:
                break;
        }
        // Added for every period, which keeps the pool at three entries or more so nextInt below
        // never receives zero; morning uses texts 4 to 6 with variant and 1 to 3 without.
        if(variant)
        {
            notifications.add(new DietNotificationText(context.getString(
                    R.string.diet_notification_morning_4_title)
                    ,context.getString(R.string.diet_notification_morning_4_body),
                    DietPeriod.MORNING,true));
            notifications.add(new DietNotificationText(context.getString(
                    R.string.diet_notification_morning_5_title)
                    ,context.getString(R.string.diet_notification_morning_5_body),
                    DietPeriod.MORNING,true));
            notifications.add(new DietNotificationText(context.getString(
                    R.string.diet_notification_morning_6_title)
                    ,context.getString(R.string.diet_notification_morning_6_body),
                    DietPeriod.MORNING,true));
        }
        else
        {
            notifications.add(new DietNotificationText(context.getString(
                    R.string.diet_notification_morning_1_title)
                    ,context.getString(R.string.diet_notification_morning_1_body),
                    DietPeriod.MORNING,false));
            notifications.add(new DietNotificationText(context.getString(
                    R.string.diet_notification_morning_2_title)
                    ,context.getString(R.string.diet_notification_morning_2_body),
                    DietPeriod.MORNING,false));
            notifications.add(new DietNotificationText(context.getString(
                    R.string.diet_notification_morning_3_title)
                    ,context.getString(R.string.diet_notification_morning_3_body),
                    DietPeriod.MORNING,false));
        }
        // A new Random per call; nextInt(size) gives 0 to size-1, e.g. 0 to 8 for DAY, with each
        // entry equally likely.
        int pick = new Random().nextInt(notifications.size());
        return  notifications.get(pick);
    }

    /**
     * Returns the resolved title string, not a resource id.
     */
    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
