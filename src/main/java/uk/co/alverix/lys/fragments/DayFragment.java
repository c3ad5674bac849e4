/*
 * Shows one day of sensor records as slots on a day view, with three goal gauges, and lets the
 * user step between days and move the wake and bed markers. loadDay does most of the work. It sets
 * a calendar to midnight, then either reuses a cached Schedule or loads two days of records from
 * the data store, works out goal progress and ten-minute slots, caches the result by formatted
 * date, and updates the views only if that day is still selected. Tapping a marker stores
 * pendingSlot and opens a confirmation dialog; onActivityResult receives the answer, saves the
 * day's schedule, drops its cache entry and reloads. A single network location fix and each
 * null-data notification from the data store both empty the cache and reload the selected day.
 */
package uk.co.alverix.lys.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solar.times.SunCalculator;
import com.solar.times.model.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Schedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.DietPeriod;
import uk.co.alverix.lys.helpers.DietTimeResolver;
import uk.co.alverix.lys.helpers.DialogLauncher;
import uk.co.alverix.lys.helpers.NotificationHelper;
import uk.co.alverix.lys.helpers.SensorDataHelper;
import uk.co.alverix.lys.helpers.SleepTimePrefs;
import uk.co.alverix.lys.helpers.TooltipManager;
import uk.co.alverix.lys.utils.AppLogger;
import uk.co.alverix.lys.utils.LYSApplication;
import uk.co.alverix.lys.views.CircleDayView;
import uk.co.alverix.lys.views.DayView;
import uk.co.alverix.lys.views.GoalView;

/**
 * Observes the data store from onViewCreated until onDestroyView; update reloads on its
 * notifications.
 */
public class DayFragment extends Fragment implements Observer {

    private static final String TAG = "uk.co.alverix.lys.fragments.a";

    /**
     * The day on screen, shared and changed in place by shiftDay and loadDay. loadDay resets it to
     * midnight when passed in directly, so the checks that compare it with a loaded day's start
     * time can match.
     */
    private final Calendar selectedDay = Calendar.getInstance();

    /**
     * Used only for the cache log messages.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM", Locale.US);

    private GoalView morningLightGoal, daylightGoal, sleepGoal;

    private TextView morningLabel, daylightLabel, sleepLabel;

    private TextView dateView;

    private TextView downloadProgress;

    private DayView dayView;

    /**
     * Last network fix; null until requestLocation's listener fires, and sun times are not
     * computed before then.
     */
    private Location lastLocation;

    /**
     * Sun times from the last updateSunTimes call, handed to each Schedule built afterwards; null
     * until a location is known.
     */
    private Calendar sunrise, sunset;

    private View nextButton;

    /**
     * Slot waiting for the dialog's answer; null when no wake or bed change is pending.
     */
    private Integer pendingSlot;
    private TooltipManager.TooltipListener tooltipListener;

    /**
     * Schedules keyed by DateHelper's formatted date of each day's midnight. It fills as days are
     * visited, is emptied whole on a location fix or a store update, and single days are removed
     * after a schedule edit.
     */
    private final HashMap<String, Schedule> dayCache = new HashMap<>();

    /**
     * Linear interpolation: f = 0 gives a, f = 1 gives b, e.g. lerp(0, 10, 0.25) = 2.5.
     */
    private float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    /**
     * Interpolates hue, saturation and value one by one, so ratio 0 yields color1 and ratio 1
     * yields color2. Hue is blended as a plain number of degrees, so hues 350 and 10 at ratio 0.5
     * give 180.
     */
    private int blendColor(int color1, int color2, float ratio) {
        float[] hsv1 = new float[3];
        float[] hsv2 = new float[3];
        Color.colorToHSV(color1, hsv1);
        Color.colorToHSV(color2, hsv2);
        for(int i = 0; i < 3; i++)
            hsv2[i] = lerp(hsv1[i], hsv2[i], ratio);
        return Color.HSVToColor(hsv2);
    }

    /**
     * Synchronized and re-entrant, because the preload steps call it again on the same thread. The
     * day's schedule reaches the views directly from the cache or later from the records callback.
     */
    private synchronized void loadDay(Calendar date){

        // Changes the caller's calendar too; when that is selectedDay, later equality checks
        // against startTime depend on this.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        long startTime = date.getTimeInMillis();
        Date d = date.getTime();
        // Cache key; every lookup, put and remove in this class builds it the same way from a
        // midnight instant.
        String formattedDate = DateHelper.formatDateMillis(d.getTime());

        Schedule cachedSchedule = dayCache.get(formattedDate);
        if(cachedSchedule != null){
            Log.d(TAG, "Found in cache: " + dateFormat.format(d));
            dateView.post(() -> dateView.setText(DateHelper.getRelativeDayLabel(getContext(), d)));
            dayView.setSchedule(cachedSchedule, dayViewListener);
            setGoalProgress(morningLightGoal, (float) cachedSchedule.getMorningProgress());
            setGoalProgress(daylightGoal, (float) cachedSchedule.getDayProgress());
            sleepGoal.post(() -> sleepGoal.setProgress((int) cachedSchedule.getNightProgress()));
            // Only for the selected day: makes sure the previous day is cached, or if it already
            // is, the day before that.
            if(startTime == selectedDay.getTimeInMillis()){
                //Preload day before
                Calendar dayBefore = Calendar.getInstance();
                dayBefore.setTimeInMillis(startTime);
                dayBefore.add(Calendar.DAY_OF_MONTH, -1);
                Schedule dayBeforeSchedule = dayCache.get(DateHelper.formatDateMillis(dayBefore.getTime().getTime()));
                if(dayBeforeSchedule == null){
                    loadDay(dayBefore);
                }else{
                    // Moves a second day back from the same calendar, so this checks two days
                    // before the selected one.
                    dayBefore.add(Calendar.DAY_OF_MONTH, -1);
                    Schedule dayBeforeSchedule2 = dayCache.get(DateHelper.formatDateMillis(dayBefore.getTime().getTime()));
                    if(dayBeforeSchedule2 == null){
                        loadDay(dayBefore);
                    }
                }
            }

        }else {

            // Records run from this midnight to two midnights later, matching the 288 ten-minute
            // slots in buildSegments.
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTimeInMillis(startTime);
            nextDay.add(Calendar.DAY_OF_MONTH, 2);
            long nextDayMillis = nextDay.getTimeInMillis();

            // Everything below runs when the store hands back the records; from is compared with
            // the selected day so a late answer for a day the user has left does not overwrite the
            // screen.
            LYSApplication.getDataStore().loadSensorRecords(startTime, nextDayMillis, (from, records) -> {

                // Refreshes the shared sunrise and sunset fields before they go into the new
                // Schedule.
                updateSunTimes();
                int bedSeconds, wakeSeconds;
                // A saved DaySchedule for this date overrides each wake, bed and goal value;
                // without one, the SleepTimePrefs and Settings defaults apply.
                DaySchedule daySchedule = LYSApplication.getDataStore().getDaySchedule(formattedDate);
                if (daySchedule != null) {
                    wakeSeconds = SleepTimePrefs.slotsToSeconds(daySchedule.getMorningOffset());
                } else {
                    wakeSeconds = SleepTimePrefs.getWakeTime();
                }
                if (daySchedule != null) {
                    bedSeconds = SleepTimePrefs.slotsToSeconds(daySchedule.getNightOffset());
                } else {
                    bedSeconds = SleepTimePrefs.getBedTime();
                }
                Settings settings = LYSApplication.getDataStore().getSettings();
                int morningGoal, dayGoal, nightGoal;
                if (daySchedule != null) {
                    morningGoal = daySchedule.getMorningGoal();
                } else {
                    morningGoal = settings.getMorningGoalMinutes();
                }
                if (daySchedule != null) {
                    dayGoal = daySchedule.getDayGoal();
                } else {
                    dayGoal = settings.getDayGoalMinutes();
                }
                if (daySchedule != null) {
                    nightGoal = daySchedule.getNightGoal();
                } else {
                    nightGoal = settings.getNightGoalMinutes();
                }
                // Builds wake and bed instants from midnight, e.g. wake 25200 s gives 07:00. The
                // wake offset is then taken back off before the bed offset is added.
                Calendar wakeTimeCal = Calendar.getInstance();
                wakeTimeCal.setTimeInMillis(startTime);
                wakeTimeCal.set(Calendar.HOUR_OF_DAY, 0);
                wakeTimeCal.set(Calendar.MINUTE, 0);
                wakeTimeCal.set(Calendar.SECOND, 0);
                wakeTimeCal.set(Calendar.MILLISECOND, 0);
                wakeTimeCal.add(Calendar.SECOND, wakeSeconds);
                long wakeTime = wakeTimeCal.getTimeInMillis();
                wakeTimeCal.add(Calendar.SECOND, wakeSeconds * -1);
                wakeTimeCal.add(Calendar.SECOND, bedSeconds);
                // A bedtime earlier than wake means after midnight: bed 3600 s with wake 25200 s
                // gives 01:00, which moves to 01:00 the next day. A bedtime equal to wake is not
                // moved.
                if (wakeTimeCal.getTimeInMillis() < wakeTime) {
                    wakeTimeCal.add(Calendar.DAY_OF_MONTH, 1);
                }
                long bedTime = wakeTimeCal.getTimeInMillis();
                double morningProgress = SensorDataHelper.getMorningGoalPercentage(wakeTime, records, morningGoal);
                double dayProgress = SensorDataHelper.getDayGoalPercentage(wakeTime, bedTime, records, dayGoal);
                double nightProgress = SensorDataHelper.getNightGoalPercentage(bedTime, records, nightGoal);
                // Slots are built from the same two-day records as the progress values.
                Schedule.Slot[] slots = buildSegments(startTime, records);
                Log.d(TAG, "Added to cache: " + dateFormat.format(d) + " daylight goal: " + dayProgress);
                Schedule schedule = new Schedule(slots, sunrise, sunset, wakeSeconds, bedSeconds, morningProgress, nightProgress, dayProgress);
                // Cached before the view update, so a later hit for this date reuses it whatever
                // the selected day is.
                dayCache.put(formattedDate, schedule);
                //If start time is still the selected day, then update
                if (from == selectedDay.getTimeInMillis()) {
                    dateView.post(() -> dateView.setText(DateHelper.getRelativeDayLabel(getContext(), d)));
                    dayView.post(() -> dayView.setSchedule(schedule, dayViewListener));
                    setGoalProgress(morningLightGoal, (float) morningProgress);
                    setGoalProgress(daylightGoal, (float) dayProgress);
                    sleepGoal.post(() -> sleepGoal.setProgress((int) nightProgress));
                }
                // The selected day or the day before it each preload one more day back, so loading
                // runs two days behind the selected one.
                if (startTime == selectedDay.getTimeInMillis() || startTime == selectedDay.getTimeInMillis() - DateUtils.DAY_IN_MILLIS) {
                    //Preload day before
                    Calendar dayBefore = Calendar.getInstance();
                    dayBefore.setTimeInMillis(startTime);
                    dayBefore.add(Calendar.DAY_OF_MONTH, -1);
                    Date dayBeforeDate = dayBefore.getTime();
                    String formattedDate2 = DateHelper.formatDateMillis(dayBeforeDate.getTime());
                    Schedule dayBeforeSchedule = dayCache.get(formattedDate2);
                    if (dayBeforeSchedule == null) {
                        loadDay(dayBefore);
                    }
                }
            });
        }

    }

    /**
     * Averages the composite and secondary scores of each record into ten-minute slots from
     * startTime. Slots with no records stay null in the returned array.
     */
    private static Schedule.Slot[] buildSegments(long startTime, List<SleepRecord> records){

        int[] counts = new int[288];
        Integer[] compositeScores = new Integer[288];
        Integer[] environmentScores = new Integer[288];

        for(SleepRecord record : records){
            // 288 slots of ten minutes each
            int index = (int) Math.floor((record.getTimestamp() - startTime) / 600000L);
            // A record 25 minutes after startTime gives 1,500,000 / 600,000 = 2. Records outside
            // the 288 slots are logged and left out of the averages.
            if(index < 288 && index >= 0) {
                compositeScores[index] = compositeScores[index] == null ? (int) record.getCompositeScore() : compositeScores[index] + (int) record.getCompositeScore();
                environmentScores[index] = environmentScores[index] == null ? (int) record.getSecondaryScore() : environmentScores[index] + (int) record.getSecondaryScore();
                counts[index]++;
            }else{
                AppLogger.logError(TAG, "Wrong index: " + index);
            }
        }

        Schedule.Slot[] segments = new Schedule.Slot[counts.length];
        for(int i = 0; i < counts.length; i++) {
            // Integer division: composite scores 40 and 45 in one slot sum to 85 and average 42.
            Integer avgCompositeScore = counts[i] > 0 ? compositeScores[i] / counts[i] : null;
            Integer avgEnvironmentScore = counts[i] > 0 ? environmentScores[i] / counts[i] : null;
            if(avgCompositeScore != null && avgEnvironmentScore != null)
                segments[i] = new Schedule.Slot(SensorDataHelper.interpolateValue(avgCompositeScore, avgEnvironmentScore), SensorDataHelper.temperatureToHexColor(avgEnvironmentScore));
        }

        return segments;

    }

    private void highlightActiveGoal(){

        DietPeriod dietPeriod = DietTimeResolver.getCurrentPeriod();
        // Every label is reset to its plain text first, so the tracking text from an earlier
        // period does not stay.
        morningLabel.setText(R.string.day_awakelight_goal_label);
        daylightLabel.setText(R.string.day_daylight_goal_label);
        sleepLabel.setText(R.string.day_sleep_ready_goal_label);
        // The goal for the current period gets full opacity and its tracking label. The rest are
        // dimmed to half, with their plain labels. NONE dims all three.
        switch (dietPeriod) {
            case MORNING:
                morningLabel.setAlpha(1);
                daylightLabel.setAlpha(0.5f);
                sleepLabel.setAlpha(0.5f);
                morningLabel.setText(R.string.day_awakelight_goal_tracking);
                morningLightGoal.setAlpha(1f);
                daylightGoal.setAlpha(0.5f);
                sleepGoal.setAlpha(0.5f);
                break;
            case DAY:
                morningLabel.setAlpha(0.5f);
                daylightLabel.setAlpha(1);
                sleepLabel.setAlpha(0.5f);
                daylightLabel.setText(R.string.day_daylight_goal_label_tracking);
                morningLightGoal.setAlpha(0.5f);
                daylightGoal.setAlpha(1f);
                sleepGoal.setAlpha(0.5f);
                break;
            case NIGHT:
                morningLabel.setAlpha(0.5f);
                daylightLabel.setAlpha(0.5f);
                sleepLabel.setAlpha(1);
                sleepLabel.setText(R.string.day_sleep_ready_goal_label_tracking);
                morningLightGoal.setAlpha(0.5f);
                daylightGoal.setAlpha(0.5f);
                sleepGoal.setAlpha(1f);
                break;
            case NONE:
                morningLabel.setAlpha(0.5f);
                daylightLabel.setAlpha(0.5f);
                sleepLabel.setAlpha(0.5f);
                morningLightGoal.setAlpha(0.5f);
                daylightGoal.setAlpha(0.5f);
                sleepGoal.setAlpha(0.5f);
                break;
        }

    }

    private void setupTooltip(){

        // Returns when the view is gone, since each branch looks up tooltip views in it.
        View root = getView();
        if(root == null)
            return;

        TooltipManager tooltipManager = TooltipManager.getInstance();
        int currentTooltip = tooltipManager.getCurrentTooltip();
        // Each branch makes its tooltip dismiss on tap through fadeOutAndAdvance with the same
        // number it matched, then fades it in.
        switch(currentTooltip){

            case 600:
                TextView tooltipCircle = (TextView) getView().findViewById(R.id.tooltipCircle);
                tooltipCircle.setOnClickListener(view -> {
                    tooltipManager.fadeOutAndAdvance(tooltipCircle, 600);
                });
                tooltipManager.fadeIn(tooltipCircle);
                break;

            case 300:
                DietPeriod dietPeriod = DietTimeResolver.getCurrentPeriod();
                TextView tooltipGoalsTracking = (TextView) root.findViewById(R.id.tooltipGoal);
                // In MORNING and NIGHT the tooltip is moved to sit above and centred on that
                // period's goal view; DAY and NONE leave its layout position as it is.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tooltipGoalsTracking.getLayoutParams();
                switch (dietPeriod) {
                    case MORNING:
                        params.bottomToTop = R.id.morning_light_goal;
                        params.endToEnd = R.id.morning_light_goal;
                        params.startToStart = R.id.morning_light_goal;
                        tooltipGoalsTracking.requestLayout();
                        break;
                    case DAY:
                        break;
                    case NIGHT:
                        params.bottomToTop = R.id.sleep_goal;
                        params.endToEnd = R.id.sleep_goal;
                        params.startToStart = R.id.sleep_goal;
                        tooltipGoalsTracking.requestLayout();
                        break;
                    case NONE:
                        break;
                }
                tooltipGoalsTracking.setOnClickListener(view -> {
                    tooltipManager.fadeOutAndAdvance(tooltipGoalsTracking, 300);
                });
                tooltipGoalsTracking.setText(R.string.tooltip_goals_tracking);
                tooltipManager.fadeIn(tooltipGoalsTracking);
                break;

            case 200:
                TextView textView = (TextView) root.findViewById(R.id.tooltipGoal);
                textView.setOnClickListener(view -> {
                    tooltipManager.fadeOutAndAdvance(textView, 200);
                });
                tooltipManager.fadeIn(textView);
                break;

        }

    }

    @SuppressLint("MissingPermission")
    private void requestLocation(){

        if(getActivity() == null)
            return;

        final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Needs a manager, both location permissions and a network provider; if any is missing,
        // only a warning is logged.
        if (locationManager != null && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    AppLogger.logDebug(TAG, "onLocationChanged");
                    lastLocation = location;
                    AppLogger.logDebug(TAG, "Last known location: " + lastLocation);
                    // Days loaded before the fix were cached without sun times.
                    dayCache.clear();
                    loadDay(selectedDay);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    AppLogger.logDebug(TAG, "onStatusChanged: " + provider);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    AppLogger.logDebug(TAG, "onProviderEnabled: " + provider);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    AppLogger.logDebug(TAG, "onProviderDisabled: " + provider);
                }
            };
            // Asks for one fix only; a null looper means the listener is called on the calling
            // thread's looper.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, null);
        }else{
            Log.w(TAG, "LocationManager is null");
        }
    }

    private void updateSunTimes(){

        // With no fix yet, the sunrise and sunset fields keep whatever they held before.
        if(lastLocation != null) {

            GeoPoint geoPoint = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
            SunCalculator sunCalculator = new SunCalculator(geoPoint, TimeZone.getDefault());
            sunrise = sunCalculator.getSunrise(selectedDay);
            // Changing the time zone keeps the same instant and only changes how the calendar's
            // fields read.
            sunrise.setTimeZone(TimeZone.getTimeZone("UTC"));
            sunset = sunCalculator.getSunset(selectedDay);
            sunset.setTimeZone(TimeZone.getTimeZone("UTC"));

        }
    }

    public static DayFragment newInstance() {
        return new DayFragment();
    }

    private void setGoalProgress(GoalView goalView, float progress){

        // Posted, and skipped once the fragment is detached, because getResources needs a host.
        goalView.post(() -> {
            if (!isAdded())
                return;
            goalView.setProgress((int) progress);
            // At or below 75 the text is white; above 75 it is blended toward black by progress /
            // 100, e.g. 80 gives ratio 0.8, so there is a jump at 75.
            goalView.setProgressTextColor(progress > 75 ? blendColor(getResources().getColor(R.color.white), getResources().getColor(R.color.black), progress / 100)  : getResources().getColor(R.color.white));
        });

    }

    private final CircleDayView.ScheduleListener dayViewListener = new CircleDayView.ScheduleListener() {
        @Override
        public void onWakeDragged(int slot) {
            dayView.showChangeLabel(CircleDayView.DragTarget.WAKE_ICON, slot);
        }

        @Override
        public void onSleepDragged(int slot) {
            dayView.showChangeLabel(CircleDayView.DragTarget.SLEEP_ICON, slot);
        }

        @Override
        public void onWakeTapped(int slot) {
            if(getContext() == null)
                return;
            // Stored before the dialog opens; request code 1000 sends the answer to
            // onActivityResult's wake branch.
            pendingSlot = slot;
            String wakeTime = DayView.TIME_FORMAT.format(slotToDate(slot));
            // The dialog text carries a %1 token that is replaced with the formatted slot time.
            String message = getContext().getString(R.string.day_wake_change_dialog_message).replace("%1", wakeTime);
            DialogLauncher.showFragmentDialogWithMessage(DayFragment.this, R.string.day_wake_change_dialog_title, message, R.string.day_wake_change_dialog_yes_button, R.string.day_wake_change_dialog_no_button, 1000);
        }

        @Override
        public void onSleepTapped(int slot) {
            if(getContext() == null)
                return;
            // Same flow as a wake tap, with request code 1001 for the bed branch.
            pendingSlot = slot;
            String bedTime = DayView.TIME_FORMAT.format(slotToDate(slot));
            String message = getContext().getString(R.string.day_sleep_change_dialog_message).replace("%1", bedTime);
            DialogLauncher.showFragmentDialogWithMessage(DayFragment.this, R.string.day_sleep_change_dialog_title, message, R.string.day_sleep_change_dialog_yes_button, R.string.day_sleep_change_dialog_no_button, 1001);
        }
    };

    /**
     * Converts both slot offsets to hours. It returns true when the span from three hours after
     * wake to two and a half hours before sleep is under three hours. Wake 7 and sleep 23 give
     * 20.5 − 10 = 10.5, so false; wake 7 and sleep 15 give 12.5 − 10 = 2.5, so true.
     */
    private boolean isWithinGap(int startSlots, int endSlots){
        float wakeOffset = SleepTimePrefs.slotsToMinutes(startSlots) / 60f;
        float sleepOffset = SleepTimePrefs.slotsToMinutes(endSlots) / 60f;
        float dayEnd = sleepOffset - 2.5f;
        float dayStart = wakeOffset + 3f;
        float diff = dayEnd - dayStart;
        return diff < 3;
    }

    /**
     * Only seconds and milliseconds from the current clock remain after setting hour and minute;
     * the result is today's date plus the slot's minutes, used only for display.
     */
    private Date slotToDate(int slot){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.add(Calendar.MINUTE, SleepTimePrefs.slotsToMinutes(slot));
        return cal.getTime();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slot waiting for the dialog's answer outlives a recreated screen.
        if (savedInstanceState != null) {
            pendingSlot = (Integer) savedInstanceState.getSerializable("pendingMinutes");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingSlot may be null here, and that null is saved as it is.
        outState.putSerializable("pendingMinutes", pendingSlot);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_day, container, false);
    }

    public void updateDownloadProgress(double downloaded, int total){
        // Percentage rounded to a whole number, e.g. 30 of 120 gives "25".
        String formattedSample = String.format(Locale.getDefault(), "%.0f", (downloaded / (double) total) * 100);
        downloadProgress.setText(getString(R.string.day_downloading).replace("%1", formattedSample));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Midnight of the selected day; the branches add the slot's minutes to find the date key.
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTimeInMillis(selectedDay.getTimeInMillis());
        targetCal.set(Calendar.HOUR_OF_DAY, 0);
        targetCal.set(Calendar.MINUTE, 0);
        targetCal.set(Calendar.SECOND, 0);
        targetCal.set(Calendar.MILLISECOND, 0);
        // Runs for every request code, before the switch.
        dayView.showTimeLabels();

        switch (requestCode) {
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    // Wake branch: the slot's minutes are added to midnight only to find the date
                    // key of the day being edited.
                    targetCal.add(Calendar.MINUTE, SleepTimePrefs.slotsToMinutes(pendingSlot));
                    Log.d(TAG, "Change wakeup time: " + DayView.TIME_FORMAT.format(targetCal.getTime()));

                    String formattedDate = DateHelper.formatDateMillis(targetCal.getTime().getTime());
                    DaySchedule daySchedule = LYSApplication.getDataStore().getDaySchedule(formattedDate);
                    // The change is refused when bedtime and wake time are too close together.
                    // This returns before the schedule is saved or pendingSlot is cleared.
                    if(isWithinGap(pendingSlot, daySchedule == null ? SleepTimePrefs.getBedSlots() : daySchedule.getNightOffset()))
                        return;
                    if(daySchedule == null){
                        Settings settings = LYSApplication.getDataStore().getSettings();
                        daySchedule = new DaySchedule(formattedDate, pendingSlot, SleepTimePrefs.getBedSlots(), settings.getMorningGoalMinutes(), settings.getDayGoalMinutes(), settings.getNightGoalMinutes());
                    }else{
                        daySchedule.setMorningOffset(pendingSlot);
                    }
                    // Removed before the reload so loadDay misses the cache and rebuilds from the
                    // saved schedule.
                    dayCache.remove(formattedDate);
                    LYSApplication.getDataStore().saveDaySchedule(daySchedule);

                    SleepTimePrefs.setWakeTime(pendingSlot);
                    loadDay(selectedDay);
                    highlightActiveGoal();
                    // Rescheduled after the times change.
                    NotificationHelper.scheduleDailyNotifications(getContext());
                }
                break;
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    // Counts each slot as ten minutes here, where the wake branch uses
                    // slotsToMinutes.
                    targetCal.add(Calendar.MINUTE, pendingSlot * 10);
                    Log.d(TAG, "Change bedtime: " + DayView.TIME_FORMAT.format(targetCal.getTime()));
                    String formattedDate = DateHelper.formatDateMillis(targetCal.getTime().getTime());
                    DaySchedule daySchedule = LYSApplication.getDataStore().getDaySchedule(formattedDate);
                    if(isWithinGap(daySchedule == null ? SleepTimePrefs.getWakeSlots() : daySchedule.getMorningOffset(), pendingSlot))
                        return;
                    if(daySchedule == null){
                        Settings settings = LYSApplication.getDataStore().getSettings();
                        daySchedule = new DaySchedule(formattedDate, SleepTimePrefs.getWakeSlots(), pendingSlot, settings.getMorningGoalMinutes(), settings.getDayGoalMinutes(), settings.getNightGoalMinutes());
                    }else{
                        daySchedule.setNightOffset(pendingSlot);
                    }
                    dayCache.remove(formattedDate);
                    SleepTimePrefs.setBedTime(pendingSlot);
                    LYSApplication.getDataStore().saveDaySchedule(daySchedule);
                    loadDay(selectedDay);
                    highlightActiveGoal();
                    NotificationHelper.scheduleDailyNotifications(getContext());
                }
                break;
            default:
                // Other request codes are passed to the superclass, and pendingSlot is left
                // untouched.
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }

        // Reached after either dialog code, whether confirmed or not.
        pendingSlot = null;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case 1002:
                // requestLocation checks the permissions again itself, so a denial only logs a
                // warning.
                requestLocation();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with deleteObserver in onDestroyView.
        LYSApplication.getDataStore().addObserver(this);

        dateView = (TextView) view.findViewById(R.id.date);
        dateView.post(() -> dateView.setText(DateHelper.getRelativeDayLabel(getContext(), selectedDay.getTime())));
        downloadProgress = (TextView) view.findViewById(R.id.download_progress);
        downloadProgress.setVisibility(View.INVISIBLE);
        dayView = (DayView) view.findViewById(R.id.day_view);
        // Both buttons step selectedDay through shiftDay.
        view.findViewById(R.id.previous).setOnClickListener(v -> shiftDay(-1));
        nextButton = view.findViewById(R.id.next);
        nextButton.setOnClickListener(v -> shiftDay(1));

        View.OnClickListener morningGoalListener = v -> {
            if(getActivity() == null)
                return;
            DialogLauncher.showDialog(getActivity(), R.string.day_awakelight_goal_dialog_title, R.string.day_awakelight_goal_dialog_message, R.string.day_awakelight_goal_dialog_button);
        };
        morningLightGoal = (GoalView) view.findViewById(R.id.morning_light_goal);
        morningLightGoal.setOnClickListener(morningGoalListener);
        morningLabel = (TextView) view.findViewById(R.id.morning_light_goal_label);
        morningLabel.setOnClickListener(morningGoalListener);

        View.OnClickListener daylightGoalListener = v -> {
            if(getActivity() == null)
                return;
            DialogLauncher.showDialog(getActivity(), R.string.day_daylight_goal_dialog_title, R.string.day_daylight_goal_dialog_message, R.string.day_daylight_goal_dialog_button);
        };
        daylightGoal = (GoalView) view.findViewById(R.id.daylight_goal);
        daylightGoal.setOnClickListener(daylightGoalListener);
        daylightLabel = (TextView) view.findViewById(R.id.daylight_goal_label);
        daylightLabel.setOnClickListener(daylightGoalListener);

        View.OnClickListener sleepReadyGoalListener = v -> {
            if(getActivity() == null)
                return;
            DialogLauncher.showDialog(getActivity(), R.string.day_sleep_ready_goal_dialog_title, R.string.day_sleep_ready_goal_dialog_message, R.string.day_sleep_ready_goal_dialog_button);
        };
        sleepGoal = (GoalView) view.findViewById(R.id.sleep_goal);
        sleepGoal.setOnClickListener(sleepReadyGoalListener);
        sleepLabel = (TextView) view.findViewById(R.id.sleep_goal_label);
        sleepLabel.setOnClickListener(sleepReadyGoalListener);
        // Loaded once the goal views are found, as the records' callback writes to them.
        loadDay(selectedDay);

        if(getActivity() == null)
            return;
        // With both permissions granted the fix is requested now; otherwise the request uses code
        // 1002, which onRequestPermissionsResult handles.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        } else {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    1002);

        }

        TooltipManager tooltipManager = TooltipManager.getInstance();
        // The listener is registered only while this tooltip is active, and it rebuilds the
        // tooltip each time the manager advances.
        if(tooltipManager.isTooltipActive(600)){
            tooltipListener = currentTooltip -> setupTooltip();
            tooltipManager.addListener(tooltipListener);
            setupTooltip();
        }

        highlightActiveGoal();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the data store and tooltip manager, so their callbacks stop reaching
        // this fragment's released views.
        LYSApplication.getDataStore().deleteObserver(this);
        TooltipManager.getInstance().removeListener(tooltipListener);
    }

    public void showDownloadProgress(){
        downloadProgress.setText(getString(R.string.day_downloading).replace("%1", "0"));
        downloadProgress.setVisibility(View.VISIBLE);
    }

    public void hideDownloadProgress(){
        downloadProgress.setVisibility(View.INVISIBLE);
    }

    private void shiftDay(int count){
        // Moves the shared calendar in place by whole days.
        selectedDay.add(Calendar.DATE, count);
        Calendar now = Calendar.getInstance();
        boolean isToday = selectedDay.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && selectedDay.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        // The next button is hidden while today is shown, so the user cannot step forward from
        // today.
        nextButton.setVisibility(isToday ? View.INVISIBLE : View.VISIBLE);
        loadDay(selectedDay);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only notifications without data clear the cache and reload; any other notification is
        // ignored.
        if(data != null){
            return;
        }
        dayCache.clear();
        loadDay(selectedDay);
    }
}
