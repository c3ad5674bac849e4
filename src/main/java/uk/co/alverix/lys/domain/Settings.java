package uk.co.alverix.lys.domain;

import android.content.Context;
import android.content.res.Resources;

import java.util.Date;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.helpers.DietPeriod;

public class Settings {

    /**
     * Each constant carries an int value, which fromValue maps back, and a label string resource.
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
         * Takes a value, not an ordinal; anything other than 0 or 1 falls back to MORNING.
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
         * Any value other than 0 or 1 falls back to MALE.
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
         * Any value outside 0..2 falls back to ONE.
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

    public enum AppVariant {
        LYS,
        DEMO,
    }

    private String name;
    private String surname;
    private AgeRange ageRange;
    private AppVariant appVariant;
    private Chronotype chronotype;
    private Gender gender;
    private String photoUrl;
    private String timezone;
    private Date birthDate;
    private long lastSyncMillis;
    private boolean onboardingDone;
    private int morningGoalMinutes;
    private int dayGoalMinutes;
    private int nightGoalMinutes;
    private boolean remindersEnabled;
    private boolean notificationsOn;
    private boolean premium;
    private Date lastLoginDate;
    private DietPeriod syncStatus;
    private String deviceToken;

    /**
     * Defaults for a new user. photoUrl, birthDate, lastLoginDate and deviceToken stay null;
     * onboardingDone, remindersEnabled and premium stay false.
     */
    public Settings(Context context) {
        name = "";
        surname = "";
        ageRange = AgeRange.ONE;
        appVariant = AppVariant.LYS;
        chronotype = Chronotype.MORNING;
        gender = Gender.MALE;
        timezone = "";
        // Stays 0 until setLastSyncMillis is called.
        lastSyncMillis = 0;
        // Goals share the same resource defaults as DaySchedule.
        Resources res = context.getResources();
        morningGoalMinutes = res.getInteger(R.integer.recommended_minutes_of_morning_goal);
        dayGoalMinutes = res.getInteger(R.integer.recommended_minutes_of_day_goal);
        nightGoalMinutes = res.getInteger(R.integer.recommended_minutes_of_night_goal);
        notificationsOn = false;
        syncStatus = DietPeriod.NONE;
    }

    /**
     * Takes no onboardingDone, remindersEnabled or premium; these start false and must be set
     * afterwards through their setters.
     */
    public Settings(String name, String surname, String timezone,
                    AgeRange ageRange, AppVariant appVariant, Chronotype chronotype, Gender gender,
                    String photoUrl, long lastSyncMillis,
                    int morningGoalMinutes, int dayGoalMinutes, int nightGoalMinutes, boolean notificationsOn,
                    Date birthDate, DietPeriod syncStatus, Date lastLoginDate, String deviceToken) {
        this.name = name;
        this.surname = surname;
        this.timezone = timezone;
        this.ageRange = ageRange;
        this.appVariant = appVariant;
        this.chronotype = chronotype;
        this.gender = gender;
        this.photoUrl = photoUrl;
        this.lastSyncMillis = lastSyncMillis;
        this.morningGoalMinutes = morningGoalMinutes;
        this.dayGoalMinutes = dayGoalMinutes;
        this.nightGoalMinutes = nightGoalMinutes;
        this.notificationsOn = notificationsOn;
        this.birthDate = birthDate;
        this.syncStatus = syncStatus;
        this.lastLoginDate = lastLoginDate;
        this.deviceToken = deviceToken;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSurname(String surname) {
        this.surname = surname;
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

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setOnboardingDone(boolean onboardingDone) {
        this.onboardingDone = onboardingDone;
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

    public String getSurname() {
        return surname;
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

    public String getPhotoUrl() {
        return photoUrl;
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

    public boolean isOnboardingDone() {
        return onboardingDone;
    }

    public boolean isPremium() {
        return premium;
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

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public DietPeriod getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(DietPeriod syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setDeviceToken(String token) {
        this.deviceToken = token;
    }

    public String getDeviceToken() {
        return this.deviceToken;
    }

    /**
     * A null token and an empty token both count as no token.
     */
    public boolean hasDeviceToken() {
        return getDeviceToken() != null && !getDeviceToken().equals("");
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setLastSyncMillis(long lastSyncMillis) {
        this.lastSyncMillis = lastSyncMillis;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
