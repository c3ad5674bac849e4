/*
 * Drives MainActivity under Robolectric in the DEMO sensor mode with Bluetooth enabled. It checks
 * the tab bar and pager, the battery icon fed from the data store, screenshot sharing, pending
 * tasks opened at launch, and the firmware recovery dialog. Each test launches through launch(),
 * which idles the main looper so work posted during startup has run before any assertion.
 * nextStarted reads the activities started so far, one per call, from Robolectric's queue. The
 * LYSApplication data store keeps its contents across launches within a test, so tasks saved
 * before one launch are seen by the next.
 */
package uk.co.alverix.lys.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.menu.FirmwareUpdateActivity;
import uk.co.alverix.lys.activities.menu.MenuActivity;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.StatusUpdate;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.helpers.NotificationType;
import uk.co.alverix.lys.utils.LYSApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test, so every launch sees location access granted, the DEMO sensor mode
     * and an enabled Bluetooth adapter.
     */
    @Before
    public void demoModeWithBluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LYSApplication.setSensorMode(Settings.AppVariant.DEMO);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * setup() takes the activity through create, start and resume; idling the main looper
     * afterwards lets anything posted in those callbacks run before the caller asserts.
     */
    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sends a down and an up event at point (1, 1) with the same timestamps, so the view is
     * reached through its touch handling rather than performClick. The looper is then idled so the
     * pager move and label updates are applied.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call consumes one started intent from the shadow queue. If nothing was started,
     * getNextStartedActivity gives null and reading its component throws.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The tabs move the pager and highlight only their own label; the menu button opens the menu. */
    @Test
    public void tabsMovePagerAndMenuOpens() {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        TextView now = activity.findViewById(R.id.now_tv);
        TextView day = activity.findViewById(R.id.day_tv);
        TextView diet = activity.findViewById(R.id.light_diet_tv);
        // Tab order is Now, Day, Light diet for pages 0, 1 and 2, and launch leaves the pager on
        // page 0 with Now already bold.
        assertEquals(3, pager.getAdapter().getCount());
        assertSame(Typeface.DEFAULT_BOLD, now.getTypeface());

        // Tapping the Day button moves to page 1, makes only that label bold and returns Now to
        // the default face.
        tap(activity.findViewById(R.id.day_tv_button));
        assertEquals(1, pager.getCurrentItem());
        assertSame(Typeface.DEFAULT_BOLD, day.getTypeface());
        assertSame(Typeface.DEFAULT, now.getTypeface());

        tap(activity.findViewById(R.id.light_diet_tv_button));
        assertEquals(2, pager.getCurrentItem());
        assertSame(Typeface.DEFAULT_BOLD, diet.getTypeface());

        // Swiping back to Now moves the highlight with the page.
        pager.setCurrentItem(0);
        // Idling lets any page-change callbacks from setCurrentItem run before the typefaces are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Typeface.DEFAULT_BOLD, now.getTypeface());
        assertSame(Typeface.DEFAULT, diet.getTypeface());

        // nextStarted confirms that the click started MenuActivity as the next activity.
        activity.findViewById(R.id.toolbar_left_item).performClick();
        assertEquals(MenuActivity.class.getName(), nextStarted(activity));
    }

    /** A battery status from the store picks the icon: 45 % is half full, charging wins. */
    @Test
    public void batteryIconFollowsStatus() {
        MainActivity activity = launch();
        ImageView battery = activity.findViewById(R.id.toolbar_right_item);

        // The status goes into the data store, not the activity, so the looper is idled to let the
        // activity's update reach the image view; 45 % while not charging maps to the half icon.
        LYSApplication.getDataStore().setStatusUpdate(new StatusUpdate(45, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.half, shadowOf(battery.getDrawable()).getCreatedFromResId());

        // 10 % while charging shows the charging icon, so the charging flag decides the icon ahead
        // of the level.
        LYSApplication.getDataStore().setStatusUpdate(new StatusUpdate(10, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.charging, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    /** Share draws the visible page into a PNG and sends it through the FileProvider. */
    @Test
    public void shareSendsVisiblePageAsImage() {
        // Storage write permission is granted before launch so that the path which writes the PNG
        // can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        // The pager starts on page 0, so the first fragment's view is the page on screen; the
        // saved image must match its size.
        View page = activity.getSupportFragmentManager().getFragments().get(0).getView();

        activity.findViewById(R.id.toolbar_right_item_2).performClick();

        // The intent must be ACTION_SEND with a PNG type, a content URI under the app's
        // FileProvider authority, and the read grant flag so the receiving app may open it.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://uk.co.alverix.lys.fileprovider/pictures/Screenshot.png", uri.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file behind that URI is Screenshot.png in the app's external pictures directory.
        // Decoding it and comparing width and height shows the whole visible page was drawn.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Screenshot.png");
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        assertEquals(page.getWidth(), image.getWidth());
        assertEquals(page.getHeight(), image.getHeight());
    }

    /** A pending diet question opens the question screen, any other task the notification screen. */
    @Test
    public void pendingTaskOpensOnResume() {
        // A DIET_SLEEP task saved before launch is found when the activity resumes.
        Task question = new Task("How did you sleep?", NotificationType.DIET_SLEEP);
        LYSApplication.getDataStore().saveTask(question);
        MainActivity activity = launch();
        // The task travels as a Serializable extra under LYS_NOTIFICATION_KEY, so the labels are
        // compared instead of the instances.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuestionNotificationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(question.readLabel(), ((Task) opened.getSerializableExtra("LYS_NOTIFICATION_KEY")).readLabel());
        // Only one screen opens for the pending task, so the queue is empty afterwards.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Saving the question again as done, then adding a GOOD_MORNING task, makes the next
        // launch choose NotificationActivity.
        question.markDone(true);
        LYSApplication.getDataStore().saveTask(question);
        LYSApplication.getDataStore().saveTask(new Task("Good morning", NotificationType.GOOD_MORNING));
        activity = launch();
        assertEquals(NotificationActivity.class.getName(), nextStarted(activity));
    }

    /** A wearable found in its bootloader asks to recover the firmware; accepting opens the firmware update. */
    @Test
    public void firmwareRecoveryDialogLeadsToUpdate() {
        MainActivity activity = launch();
        // Calling the callback directly starts the recovery dialog for a result.
        activity.onBootloaderFound();

        // The TITLE and POSITIVE_BUTTON extras carry the recover strings, while a negative button
        // label is only required to exist.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(activity.getString(R.string.firmware_recover_dialog_title), dialog.getStringExtra("TITLE"));
        assertEquals(activity.getString(R.string.firmware_recover_dialog_ok_btn), dialog.getStringExtra("POSITIVE_BUTTON"));
        assertNotNull(dialog.getStringExtra("NEGATIVE_BUTTON"));

        // RESULT_OK with DIALOG_RESULT true is the accept answer; handling it starts
        // FirmwareUpdateActivity.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("DIALOG_RESULT", true));
        assertEquals(FirmwareUpdateActivity.class.getName(), nextStarted(activity));
    }
}
