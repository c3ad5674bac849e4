/*
 * Converts a list of GoalHolder entries into three lists for an upload payload: one sensor reading
 * per holder, one day-schedule entry per holder, and one profile answer set for each holder that
 * has questions. All conversion happens in the constructor. Each nested class copies domain
 * getters into final fields, formatting times through DateHelper and, for schedules, turning
 * numbers into strings. No getters are exposed, and nothing changes after construction.
 */
package uk.co.alverix.lys.backend.requests;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.GoalHolder;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.helpers.DateHelper;

public class PostSensorDataRequest {

    private final List<Reading> readings;
    private final List<AwakeAsleep> awakeAsleep;
    private final List<UploadDietOnboardingQuestions> dietOnboardingQuestions;

    /**
     * An empty goalHolders list gives three empty lists, and a null one throws
     * NullPointerException at the for-each. The record and day goal are read from every holder, so
     * the first two lists always match the input in length and order.
     */
    public PostSensorDataRequest(List<GoalHolder> goalHolders) {

        final List<Reading> readingList = new ArrayList<>();
        final List<AwakeAsleep> awakeAsleepList = new ArrayList<>();
        final List<UploadDietOnboardingQuestions> userProfileList = new ArrayList<>();

        for (GoalHolder holder : goalHolders) {
            readingList.add(new Reading(holder.getRecord()));
            awakeAsleepList.add(new AwakeAsleep(holder.getDayGoal()));
            // Holders without questions are skipped only here, so this list can be shorter than
            // the other two and its positions need not match theirs.
            if (holder.getQuestions() != null) {
                userProfileList.add(new UploadDietOnboardingQuestions(holder.getQuestions()));
            }
        }

        // The local lists are built in full first and then assigned, because the fields are final
        // and can be set only once in the constructor.
        readings = readingList;
        awakeAsleep = awakeAsleepList;
        dietOnboardingQuestions = userProfileList;
    }

    /**
     * Non-static, like the other two nested classes, so each instance is created only inside this
     * constructor. The creation date is the only text field; the other seven are copied from the
     * profile as ints without change.
     */
    private class UploadDietOnboardingQuestions {

        private final String dateStarted;
        private final int timeOutside;
        private final int feelingAfterWakeup;
        private final int intoBed;
        private final int bestHour;
        private final int morningType;
        private final int energyLevel;
        private final int sleepLevel;

        UploadDietOnboardingQuestions(UserProfile userProfile) {
            dateStarted = DateHelper.formatDateTime(userProfile.readCreatedAt());
            timeOutside = userProfile.readMorningMinutes();
            feelingAfterWakeup = userProfile.readDayMinutes();
            intoBed = userProfile.readNightMinutes();
            bestHour = userProfile.readWeightKg();
            morningType = userProfile.readHeightCm();
            energyLevel = userProfile.readAgeYears();
            sleepLevel = userProfile.readWaistCm();
        }
    }

    private class AwakeAsleep {

        private final String date;
        private final String awakeAt;
        private final String asleepAt;
        private final String latitude;
        private final String longitude;
        private final String minutesOfAwakeLightGoal;
        private final String minutesOfDayLightGoal;
        private final String minutesOfBedtimeLightGoal;
        private final String sleepRating;
        private final String todayRating;

        /**
         * The label is passed through unformatted, while the morning and night start times go
         * through DateHelper. Numeric goals and ratings become strings through String.valueOf, so
         * a morning goal of 30 is sent as "30".
         */
        AwakeAsleep(DaySchedule daySchedule) {
            date = daySchedule.getLabel();
            awakeAt = DateHelper.formatDateTime(daySchedule.getMorningStartTime());
            asleepAt = DateHelper.formatDateTime(daySchedule.getNightStartTime());
            // Both coordinates are fixed to the string "0" for every schedule, whatever the input.
            latitude = "0";
            longitude = "0";
            minutesOfAwakeLightGoal = String.valueOf(daySchedule.getMorningGoal());
            minutesOfDayLightGoal = String.valueOf(daySchedule.getDayGoal());
            minutesOfBedtimeLightGoal = String.valueOf(daySchedule.getNightGoal());
            sleepRating = String.valueOf(daySchedule.getDietSleep());
            todayRating = String.valueOf(daySchedule.getDietToday());
        }
    }

    private class Reading {

        private final String timestamp;
        private final long lux;
        private final long kelvin;
        private final int r;
        private final int g;
        private final int b;
        private final int ir;
        private final int movement;

        Reading(SleepRecord record) {
            // Date(long) treats the record's timestamp as milliseconds since the epoch, so a value
            // of 0 is formatted as the epoch itself.
            timestamp = DateHelper.formatDateTime(new Date(record.getTimestamp()));
            lux = record.getCompositeScore();
            kelvin = record.getSecondaryScore();
            r = record.getActivity();
            g = record.getIntensity();
            b = record.getDuration();
            ir = record.getSequence();
            movement = record.getFlags();
        }
    }
}
