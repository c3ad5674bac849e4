/*
 * Holds the user's app settings: profile choices as enums, goal minutes, device address and token,
 * sync and nudge times, battery-warning flags and the diet period. Each of the three choice enums
 * pairs a stored int with a string resource id, and its fromValue maps an int back to a constant,
 * falling back to the first constant for an unknown int. The Context constructor fills in defaults
 * from resources, and the long constructor restores stored values. Fields change only through
 * setters, none of which validate.
 */
package uk.co.alverix.lys.domain;

import android.content.Context;
import android.content.res.Resources;

import java.util.Date;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.helpers.DietPeriod;

public class Settings {

    /**
     * value is the stored int; labelRes is a string resource id and has no getter here.
     */
    public enum Chronotype {
        MORNING(0, R.string.setup_person_morning),
        EVENING(1, R.string.setup_person_evening),;

        private int value;
        private int labelRes;

        Chronotype(int value, int labelRes) {
            this.value = value;
            this.labelRes = labelRes;
        }

        /**
         * Maps a stored int back to a constant: any int other than 0 or 1, such as 7 or -1, gives
         * MORNING, so this never returns null.
         */
        public static Chronotype fromValue(int value) {
            switch (value) {
                case 0: {
                    return MORNING;
                }
                case 1: {
                    return EVENING;
                }
            }
            return MORNING;
        }

        /**
         * getValue and fromValue round-trip for every constant in these enums; for example,
         * fromValue(EVENING.getValue()) is EVENING.
         */
        public int getValue() {
            return value;
        }
    }

    public enum Gender {
        MALE(0, R.string.setup_gender_male),
        FEMALE(1, R.string.setup_gender_female),
        ;

        private int value;
        private int labelRes;

        Gender(int value, int labelRes) {
            this.value = value;
            this.labelRes = labelRes;
        }

        /**
         * Uses the same fallback as Chronotype, so 2 or any other unknown int gives MALE.
         */
        public static Gender fromValue(int value) {
            switch (value) {
                case 0: {
                    return MALE;
                }
                case 1: {
                    return FEMALE;
                }
            }
            return MALE;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AgeRange {
        ONE(0, R.string.setup_age_range_1),
        TWO(1, R.string.setup_age_range_2),
        THREE(2, R.string.setup_age_range_3);

        private int value;
        private int labelRes;

        AgeRange(int value, int labelRes) {
            this.value = value;
            this.labelRes = labelRes;
        }

        /**
         * Only 0, 1 and 2 map to ONE, TWO and THREE; any other int gives ONE.
         */
        public static AgeRange fromValue(int value) {
            switch (value) {
                case 0: {
                    return ONE;
                }
                case 1: {
                    return TWO;
                }
                case 2: {
                    return THREE;
                }
            }
            return ONE;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * AppVariant has no stored int or label, and the Context constructor sets it to LYS.
     */
    public enum AppVariant {
        LYS,
        DEMO,
    }

    private String name;
    private String email;
    private AgeRange ageRange;
    private AppVariant appVariant;
    private Chronotype chronotype;
    private Gender gender;
    private String deviceAddress;
    private String timezone;
    private Date lastNudgeDate;
    /**
     * Starts at 0 in the Context constructor.
     */
    private long lastSyncMillis;
    /**
     * These two flags are independent and change only through their setters; nothing here clears
     * them when the battery level rises.
     */
    private boolean lowBatteryWarned;
    private int morningGoalMinutes;
    private int dayGoalMinutes;
    private int nightGoalMinutes;
    private boolean remindersEnabled;
    private boolean notificationsOn;
    private boolean veryLowBatteryWarned;
    /**
     * dietStartDate and dietPeriod are set separately, and nothing here ties one to the other.
     */
    private Date dietStartDate;
    private DietPeriod dietPeriod;
    /**
     * A null or empty value counts as having no token, as hasDeviceToken checks.
     */
    private String deviceToken;

    /**
     * Defaults for a new user. deviceAddress, lastNudgeDate, dietStartDate and deviceToken stay
     * null; lowBatteryWarned, remindersEnabled and veryLowBatteryWarned stay false.
     */
    public Settings(Context context) {
        // Strings start empty rather than null, so the name, email and timezone getters return
        // non-null values for a new user.
        name = "";
        email = "";
        ageRange = AgeRange.ONE;
        appVariant = AppVariant.LYS;
        chronotype = Chronotype.MORNING;
        gender = Gender.MALE;
        timezone = "";
        lastSyncMillis = 0;
        // These are the same integer resources that DaySchedule reads, so settings and schedules
        // start from equal goal defaults.
        Resources res = context.getResources();
        morningGoalMinutes = res.getInteger(R.integer.recommended_minutes_of_morning_goal);
        dayGoalMinutes = res.getInteger(R.integer.recommended_minutes_of_day_goal);
        nightGoalMinutes = res.getInteger(R.integer.recommended_minutes_of_night_goal);
        notificationsOn = false;
        dietPeriod = DietPeriod.NONE;
    }

    /**
     * Takes no lowBatteryWarned, remindersEnabled or veryLowBatteryWarned; these start false and
     * must be set afterwards through their setters.
     */
    public Settings(String name, String email, String timezone,
                    AgeRange ageRange, AppVariant appVariant, Chronotype chronotype, Gender gender,
                    String deviceAddress, long lastSyncMillis,
                    int morningGoalMinutes, int dayGoalMinutes, int nightGoalMinutes, boolean notificationsOn,
                    Date lastNudgeDate, DietPeriod dietPeriod, Date dietStartDate, String deviceToken) {
        // Values are stored without null or range checks, so a null enum passed here comes back as
        // null from its getter.
        this.name = name;
        this.email = email;
        this.timezone = timezone;
        this.ageRange = ageRange;
        this.appVariant = appVariant;
        this.chronotype = chronotype;
        this.gender = gender;
        this.deviceAddress = deviceAddress;
        this.lastSyncMillis = lastSyncMillis;
        this.morningGoalMinutes = morningGoalMinutes;
        this.dayGoalMinutes = dayGoalMinutes;
        this.nightGoalMinutes = nightGoalMinutes;
        this.notificationsOn = notificationsOn;
        this.lastNudgeDate = lastNudgeDate;
        this.dietPeriod = dietPeriod;
        this.dietStartDate = dietStartDate;
        this.deviceToken = deviceToken;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAgeRange(AgeRange ageRange) {
        this.ageRange = ageRange;
    }

    public void setAppVariant(AppVariant appVariant) {
        this.appVariant = appVariant;
    }

    public void setChronotype(Chronotype chronotype) {
        this.chronotype = chronotype;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setLowBatteryWarned(boolean lowBatteryWarned) {
        this.lowBatteryWarned = lowBatteryWarned;
    }

    public void setMorningGoalMinutes(int minutes) {
        this.morningGoalMinutes = minutes;
    }

    public void setDayGoalMinutes(int minutes) {
        this.dayGoalMinutes = minutes;
    }

    public void setNightGoalMinutes(int minutes) {
        this.nightGoalMinutes = minutes;
    }

    public void setNotificationsOn(boolean turnOn) {
        this.notificationsOn = turnOn;
    }

    public void setRemindersEnabled(boolean remindersEnabled) {
        this.remindersEnabled = remindersEnabled;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public AgeRange getAgeRange() {
        return ageRange;
    }

    public AppVariant getAppVariant() {
        return appVariant;
    }

    public Chronotype getChronotype() {
        return chronotype;
    }

    public Gender getGender() {
        return gender;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public long getLastSyncMillis() {
        return lastSyncMillis;
    }

    public boolean isNotificationsOn() {
        return notificationsOn;
    }

    public boolean isRemindersEnabled() {
        return remindersEnabled;
    }

    public boolean isLowBatteryWarned() {
        return lowBatteryWarned;
    }

    public boolean isVeryLowBatteryWarned() {
        return veryLowBatteryWarned;
    }

    public int getMorningGoalMinutes() {
        return morningGoalMinutes;
    }

    public int getDayGoalMinutes() {
        return dayGoalMinutes;
    }

    public int getNightGoalMinutes() {
        return nightGoalMinutes;
    }

    public Date getLastNudgeDate() {
        return lastNudgeDate;
    }

    public void setLastNudgeDate(Date lastNudgeDate) {
        this.lastNudgeDate = lastNudgeDate;
    }

    public void setDietStartDate(Date dietStartDate) {
        this.dietStartDate = dietStartDate;
    }

    public Date getDietStartDate() {
        return dietStartDate;
    }

    public DietPeriod getDietPeriod() {
        return dietPeriod;
    }

    public void setDietPeriod(DietPeriod dietPeriod) {
        this.dietPeriod = dietPeriod;
    }

    public void setDeviceToken(String token) {
        this.deviceToken = token;
    }

    public String getDeviceToken() {
        return this.deviceToken;
    }

    /**
     * True only for a non-null, non-empty token; a token of spaces counts as present.
     */
    public boolean hasDeviceToken() {
        return getDeviceToken() != null && !getDeviceToken().equals("");
    }

    public void setVeryLowBatteryWarned(boolean veryLowBatteryWarned) {
        this.veryLowBatteryWarned = veryLowBatteryWarned;
    }

    public void setLastSyncMillis(long lastSyncMillis) {
        this.lastSyncMillis = lastSyncMillis;
    }

    public String getTimezone() {
        return timezone;
    }

    /**
     * Any string is accepted; no parsing or check happens here.
     */
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
