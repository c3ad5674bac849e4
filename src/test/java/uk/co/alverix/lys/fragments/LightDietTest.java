/*
 * Exercises the Light Diet tab and its related screens under Robolectric. It covers enabling the
 * start only once a device token is set, stepping through the onboarding pager and checking the
 * saved profile, answering a day's question, ending the diet early, and submitting a finished diet
 * to a local account server. Each test writes settings first, because the tab reads the stored
 * token and start date when the main screen launches. It then launches the main screen, taps the
 * tab and finds the tab's fragment. Dialogs are answered by feeding results back to the activity,
 * and asynchronous writes are awaited with waitFor before assertions.
 */
package uk.co.alverix.lys.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import standin.AccountServer;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.DialogActivity;
import uk.co.alverix.lys.activities.DietOnboardingActivity;
import uk.co.alverix.lys.activities.MainActivity;
import uk.co.alverix.lys.activities.QuestionNotificationActivity;
import uk.co.alverix.lys.backend.StandInServer;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.DietNudgeHelper;
import uk.co.alverix.lys.helpers.NotificationType;
import uk.co.alverix.lys.utils.LYSApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.alverix.lys.backend.StandInServer.waitFor;

/**
 * The Light Diet tab of the main screen: start, questionnaire, daily questions, ending and
 * submitting.
 */
@RunWith(RobolectricTestRunner.class)
public class LightDietTest {

    /**
     * The application context is used to resolve expected strings and to list the diet days.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Location permission, demo sensor mode and Bluetooth are set up front so the main screen
     * opens straight to its tabs.
     */
    @Before
    public void demoModeWithBluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LYSApplication.setSensorMode(Settings.AppVariant.DEMO);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // DateUtils.isToday reads Robolectric's clock: it shows the real time, as the app's Date does.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    private static void idle() {
        // Pending main-looper work, such as fragment transactions and posted view updates, is run
        // before the caller inspects views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Changes are read, edited and saved back in one step; a null start date means the diet has
     * not started.
     */
    private static void settings(String name, String token, Date start) {
        Settings settings = LYSApplication.getDataStore().getSettings();
        settings.setName(name);
        settings.setDeviceToken(token);
        settings.setDietStartDate(start);
        LYSApplication.getDataStore().saveSettings(settings);
    }

    /**
     * Gives 09:00 local time on the day `days` days before today; daysAgo(0) is 09:00 today.
     */
    private static Date daysAgo(int days) {
        Calendar calendar = DateHelper.getStartOfToday();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.add(Calendar.HOUR_OF_DAY, 9);
        return calendar.getTime();
    }

    /** Opens the main screen and taps the Light Diet tab; returns the tab's view. */
    private static View dietTab(Activity main) {
        View button = main.findViewById(R.id.light_diet_tv_button);
        long now = SystemClock.uptimeMillis();
        // Both events reuse one timestamp, forming a tap at (1, 1) inside the button.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        // The tab's fragment is found by type among the manager's fragments, since the pager does
        // not expose it directly.
        for (Fragment fragment : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LightDietFragment) {
                return fragment.getView();
            }
        }
        // Reaching this point means tapping the button did not attach the diet fragment.
        throw new AssertionError("no Light Diet tab");
    }

    private static ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A full idle after setup lets the main screen finish attaching its fragments before a tab
        // is tapped.
        idle();
        return controller;
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /** The view of the onboarding page the pager shows. */
    private static View page(DietOnboardingActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Idling first completes the page change that the previous click requested.
        idle();
        // The adapter is asked for the item at the current index, and that fragment's view is
        // returned.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private static String title(Intent intent) {
        return intent.getStringExtra("TITLE");
    }

    /** Without a diet code the tab cannot start the diet; with one, continue opens the questionnaire. */
    @Test
    public void startNeedsDeviceToken() {
        View tab = dietTab(launchMain().get());
        // Without a token the continue button is shown but disabled, so the start state is visible
        // but cannot be used.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.continue_btn).getVisibility());
        assertFalse(tab.findViewById(R.id.continue_btn).isEnabled());

        settings("Fi", StandInServer.DIET_CODE, null);
        // A new main screen is launched so the tab reads the settings that now hold a diet code.
        MainActivity main = launchMain().get();
        click(dietTab(main), R.id.continue_btn);
        assertEquals(DietOnboardingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each answer moves on one page; the answers and the code are saved and the diet starts. */
    @Test
    public void onboardingSavesQuestionnaireAndStartsDiet() {
        settings("Fi", StandInServer.DIET_CODE, null);
        DietOnboardingActivity activity = Robolectric.buildActivity(DietOnboardingActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);

        click(page(activity), R.id.start_btn);
        View page = page(activity);
        // The greeting on the second page uses the stored settings name.
        assertEquals("Hi Fi, ready to start your light diet?", ((TextView) page.findViewById(R.id.title)).getText().toString());
        click(page, R.id.yes_btn);
        page = page(activity);
        ((NumberPicker) page.findViewById(R.id.hour_picker)).setValue(1);
        ((NumberPicker) page.findViewById(R.id.minute_picker)).setValue(30);
        click(page, R.id.continue_btn);
        int[] options = {R.id.option2, R.id.option3, R.id.option5, R.id.option1};
        for (int option : options) {
            page = page(activity);
            // Each option page keeps continue disabled until an option is chosen.
            assertFalse(page.findViewById(R.id.continue_btn).isEnabled());
            click(page, option);
            click(page, R.id.continue_btn);
        }
        // Pages 0 to 2 are start, greeting and time, and the four option pages take indices 3 to
        // 6, so the slider page is index 7.
        assertEquals(7, pager.getCurrentItem());
        page = page(activity);
        ((SeekBar) page.findViewById(R.id.energy_level1).findViewById(R.id.seekBar)).setProgress(8);
        click(page, R.id.continue_btn);
        click(page(activity), R.id.start_btn);

        // The last start closes the onboarding with RESULT_OK for the main screen.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The profile is written asynchronously, so the test waits until a pending upload exists.
        waitFor(() -> LYSApplication.getDataStore().getPendingUpload() != null);
        UserProfile saved = LYSApplication.getDataStore().getPendingUpload();
        assertEquals(StandInServer.DIET_CODE, saved.realmGet$label());
        assertTrue(saved.realmGet$introDone());
        assertEquals(90, saved.readMorningMinutes());
        assertEquals(2, saved.readDayMinutes());
        assertEquals(3, saved.readNightMinutes());
        assertEquals(5, saved.readWeightKg());
        assertEquals(1, saved.readHeightCm());
        assertEquals(8, saved.readAgeYears());
        assertEquals(5, saved.readWaistCm());

        View tab = dietTab(launchMain().get());
        assertEquals(View.GONE, tab.findViewById(R.id.continue_btn).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.restart_btn).getVisibility());
        // A started diet lists seven days, one row per diet day.
        assertEquals(7, ((ListView) tab.findViewById(R.id.days_list)).getAdapter().getCount());
    }

    /** A day's question opens the question screen; its rating lands on that day and the task is done. */
    @Test
    public void dayQuestionSavesRating() {
        // A diet started at 09:00 today makes today the first row of the days list.
        settings("Fi", StandInServer.DIET_CODE, daysAgo(0));
        ActivityController<MainActivity> controller = launchMain();
        ListView days = dietTab(controller.get()).findViewById(R.id.days_list);
        click(days.getChildAt(0), R.id.diet_day_today);
        Intent question = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(QuestionNotificationActivity.class.getName(), question.getComponent().getClassName());

        // The question screen is built from the intent the tab started, so it receives the same
        // extras the tab sent.
        QuestionNotificationActivity activity = Robolectric.buildActivity(QuestionNotificationActivity.class, question).setup().get();
        assertEquals(context.getString(R.string.diet_afternoon_rating_title),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Save stays disabled until a rating is chosen.
        assertFalse(activity.findViewById(R.id.save_btn).isEnabled());
        activity.findViewById(R.id.option3).performClick();
        activity.findViewById(R.id.save_btn).performClick();
        assertTrue(activity.isFinishing());

        // Option 3 is stored as today's diet value, a rating of 3, on today's schedule.
        assertEquals(3, LYSApplication.getDataStore().getDaySchedule(DateHelper.getTodayString()).getDietToday());
        // The task is marked done on another thread, so the test waits for it to appear in Realm.
        waitFor(() -> Realm.getDefaultInstance().where(Task.class).equalTo("done", true).findFirst() != null);
        assertEquals(NotificationType.DIET_TODAY, Realm.getDefaultInstance().where(Task.class).equalTo("done", true).findFirst().getGoalTypeEnum());

        // Back on the tab, today's evening question is answered and no longer opens.
        controller.pause().resume();
        idle();
        days = dietTab(controller.get()).findViewById(R.id.days_list);
        assertFalse(days.getChildAt(0).findViewById(R.id.diet_day_today).isEnabled());
        // Only the answered question is disabled; the sleep question for the same day stays open.
        assertTrue(days.getChildAt(0).findViewById(R.id.diet_day_sleep).isEnabled());
    }

    /** Ending the diet early asks first, then clears its start and shows the start state. */
    @Test
    public void endDietEarly() {
        // The start date two days ago makes the tab show the restart button that ends the diet.
        settings("Fi", StandInServer.DIET_CODE, daysAgo(2));
        MainActivity main = launchMain().get();
        click(dietTab(main), R.id.restart_btn);
        ShadowActivity.IntentForResult confirm = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(context.getString(R.string.diet_end_confirm_title), title(confirm.intent));

        // An OK result without extras confirms the end; the diet's start is then cleared.
        shadowOf(main).receiveResult(confirm.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertFalse(DietNudgeHelper.isLightDietStarted());
        assertEquals(View.VISIBLE, dietTab(main).findViewById(R.id.continue_btn).getVisibility());
    }

    /** A finished diet is submitted only with every day answered; the stand-in receives it. */
    @Test
    public void submitFinishedDiet() throws Exception {
        // Starts a local account server and signs a user in, so the submission has a server to
        // post to and can be read back there.
        AccountServer server = StandInServer.start();
        StandInServer.signIn(server, "fi@example.com", "secret", "Fi");
        // A start date eight days ago gives a diet whose seven days are all complete.
        Date start = daysAgo(8);
        settings("Fi", StandInServer.DIET_CODE, start);
        List<SleepRecord> records = new ArrayList<>();
        List<DaySchedule> days = DietNudgeHelper.getDietDays(context);
        for (DaySchedule day : days) {
            day.setDietValue(3, NotificationType.DIET_SLEEP);
            // The first day gets a rating of 0 for today's question, which the tab does not accept
            // as answered, so the first submit is refused.
            day.setDietValue(day == days.get(0) ? 0 : 2, NotificationType.DIET_TODAY);
            LYSApplication.getDataStore().saveDaySchedule(day);
            // One reading per day at its morning start yields the seven readings expected in the
            // body.
            records.add(new SleepRecord(day.getMorningStartTime().getTime(), 800, 5000));
        }
        LYSApplication.getDataStore().saveLogs(records);
        UserProfile questions = new UserProfile();
        questions.changeMorningMinutes(90);
        // Saving a profile with 90 morning minutes provides the onboarding answers that go into
        // the upload.
        LYSApplication.getDataStore().saveTask(questions);
        waitFor(() -> LYSApplication.getDataStore().getPendingUpload() != null);

        MainActivity main = launchMain().get();
        View tab = dietTab(main);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.submit_btn).getVisibility());
        click(tab, R.id.submit_btn);
        // With a day unanswered, submit opens only a dialog notice and no confirmation that would
        // send the diet.
        assertEquals(DialogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        DaySchedule first = DietNudgeHelper.getDietDays(context).get(0);
        // Setting the first day's rating to 4 completes every day, so the next submit asks for
        // confirmation.
        first.setDietValue(4, NotificationType.DIET_TODAY);
        LYSApplication.getDataStore().saveDaySchedule(first);
        click(tab, R.id.submit_btn);
        ShadowActivity.IntentForResult confirm = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(context.getString(R.string.diet_finished_popup_title), title(confirm.intent));
        shadowOf(main).receiveResult(confirm.intent, Activity.RESULT_OK, new Intent());

        // After submitting, the diet's start is cleared, which signals that the upload has
        // finished.
        waitFor(() -> !DietNudgeHelper.isLightDietStarted());
        assertEquals(1, server.getSubmittedDiets().size());
        JsonObject body = JsonParser.parseString(server.getSubmittedDiets().get(0)).getAsJsonObject();
        // Both arrays hold one entry per diet day, seven each.
        assertEquals(7, body.getAsJsonArray("readings").size());
        assertEquals(7, body.getAsJsonArray("awakeAsleep").size());
        // The profile's 90 morning minutes are sent as timeOutside in the first questionnaire
        // entry.
        assertEquals(90, body.getAsJsonArray("dietOnboardingQuestions").get(0).getAsJsonObject().get("timeOutside").getAsInt());
        server.stop();
    }
}
