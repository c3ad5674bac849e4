/*
 * Hosts the main screen: a ViewPager with a Now page, a Day page and, when enabled, a Light Diet
 * page, switched by custom tab buttons. It also drives the shared Bluetooth device connection.
 * onCreate builds the pages and links tab taps and page swipes to one highlight routine. It also
 * registers with the data store so each StatusUpdate redraws the battery icon in the toolbar.
 * Between onResume and onStop the activity listens to the connection: a connect starts battery,
 * live-data and log fetching, while a disconnect or failure calls startConnecting again.
 * Permission request codes 4000 and 4001 resume screenshot sharing and connecting once the
 * permission is granted.
 */
package uk.co.alverix.lys.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.menu.FirmwareUpdateActivity;
import uk.co.alverix.lys.activities.menu.MenuActivity;
import uk.co.alverix.lys.adapters.PagerAdapter;
import uk.co.alverix.lys.connection.DeviceConnection;
import uk.co.alverix.lys.domain.StatusUpdate;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.domain.Window;
import uk.co.alverix.lys.fragments.DayFragment;
import uk.co.alverix.lys.fragments.LightDietFragment;
import uk.co.alverix.lys.fragments.NowFragment;
import uk.co.alverix.lys.helpers.ActionCallback;
import uk.co.alverix.lys.helpers.DialogLauncher;
import uk.co.alverix.lys.helpers.LogDataJobScheduler;
import uk.co.alverix.lys.helpers.PermissionHelper;
import uk.co.alverix.lys.helpers.ShareHelper;
import uk.co.alverix.lys.utils.LYSApplication;

public class MainActivity extends ToolbarAppCompatActivity implements Observer,
        DeviceConnection.DeviceConnectionListener, ActionCallback {

    private TextView dayTv;
    private TextView nowTv;
    private TextView lightDietTv;
    private View dayButton;
    private View nowButton;
    private View lightDietButton;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private NowFragment connectionFragment;
    private DayFragment summaryFragment;
    private LightDietFragment dietFragment;

    /**
     * Handler bound to the main looper; connect and scan calls and fragment updates made from
     * connection callbacks are posted through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ImageView batteryView;

    /**
     * Starts true. It is cleared only when the user accepts the firmware recovery dialog (result
     * 1008). The next onAction then pauses the Now view instead of reconnecting and sets it back
     * to true, so the skip happens once.
     */
    private boolean shouldConnect;

    public MainActivity() {
        this.shouldConnect = true;
    }

    /**
     * Shared by the three tab buttons. A press dims the touched tab's label, and a release
     * highlights that tab and moves the pager to it. It returns true so the button consumes the
     * whole gesture, and it calls performClick for every event it sees.
     */
    private View.OnTouchListener tabTouchListener = (view, motionEvent) -> {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (view.equals(dayButton)) {
                    dimTab(dayTv);
                } else if (view.equals(nowButton)) {
                    dimTab(nowTv);
                } else if (view.equals(lightDietButton)) {
                    dimTab(lightDietTv);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (view.equals(dayButton)) {
                    selectTab(Window.DAY);
                    // Window.getValue is used as the pager index, the mapping onPageSelected
                    // reverses with Window.fromValue. The enum values must therefore match the
                    // order in which onCreate adds the fragments.
                    viewPager.setCurrentItem(Window.DAY.getValue());
                } else if (view.equals(nowButton)) {
                    selectTab(Window.NOW);
                    viewPager.setCurrentItem(Window.NOW.getValue());
                } else if (view.equals(lightDietButton)) {
                    selectTab(Window.LIGHT_DIET);
                    viewPager.setCurrentItem(Window.LIGHT_DIET.getValue());
                }
                break;
        }

        view.performClick();

        return true;
    };

    /**
     * A selected tab is bold, 15sp and has the bottom-border drawable. resetTab returns it to
     * plain 14sp with no border, and dimTab does the same but uses the white25 colour.
     */
    private void highlightTab(TextView textView) {
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(15);
        textView.setBackground(getDrawable(R.drawable.text_view_bottom_border));
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    /**
     * The charging state takes precedence over the level. Otherwise a level below 20 shows the
     * empty icon, below 70 shows half, and 70 or more shows full; for example 19 gives empty, 69
     * gives half and 70 gives full. A present status fades the icon from its current alpha to 1
     * over 500 ms. A null status fades it from 1 to 0.3. The image change and the animation are
     * both posted to the view, so they run on the UI thread even when an observer notification
     * calls this.
     */
    private void updateBattery(StatusUpdate statusUpdate) {
        float from;
        float to;

        if (statusUpdate != null) {
            int progress = statusUpdate.getBatteryPercentage();
            Drawable imageDrawable;

            if (statusUpdate.isCharging()) {
                imageDrawable = ContextCompat.getDrawable(this, R.drawable.charging);
            } else if (progress < 20) {
                imageDrawable = ContextCompat.getDrawable(this, R.drawable.empty);
            } else if (progress < 70) {
                imageDrawable = ContextCompat.getDrawable(this, R.drawable.half);
            } else {
                imageDrawable = ContextCompat.getDrawable(this, R.drawable.full);
            }

            final Drawable drawable = imageDrawable;

            batteryView.post(() -> batteryView.setImageDrawable(drawable));

            from = batteryView.getAlpha();
            to = 1f;
        } else {
            // No status: fade the battery icon out
            from = 1f;
            to = 0.3f;
        }

        // The animator is created here but configured and started only inside the posted runnable.
        ValueAnimator va = ValueAnimator.ofFloat(from, to);

        batteryView.post(() -> {
            va.setDuration(500);
            va.addUpdateListener(animation -> batteryView.setAlpha((float) animation.getAnimatedValue()));
            va.start();
        });
    }

    /**
     * All three labels are reset first, so exactly one tab looks selected afterwards; the Light
     * Diet label is reset even while its button is hidden.
     */
    private void selectTab(Window window) {
        resetTab(nowTv);
        resetTab(dayTv);
        resetTab(lightDietTv);

        switch (window) {
            case NOW:
                highlightTab(nowTv);
                break;
            case DAY:
                highlightTab(dayTv);
                break;
            case LIGHT_DIET:
                highlightTab(lightDietTv);
                break;
        }
    }

    private void resetTab(TextView textView) {
        textView.setTypeface(Typeface.DEFAULT);
        textView.setTextSize(14);
        textView.setBackground(null);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    private void dimTab(TextView textView) {
        textView.setTypeface(Typeface.DEFAULT);
        textView.setTextSize(14);
        textView.setBackground(null);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white25));
    }

    /**
     * The menu button opens MenuActivity, and the share button shares a screenshot. The toolbar's
     * right image view becomes batteryView, so this must run before updateBattery, as it does in
     * onCreate.
     */
    private void initToolbar() {
        ImageButton leftItemButton = getLeftItemButton();
        batteryView = getRightItemView();
        ImageButton rightItemButton = getSecondRightItemButton();

        leftItemButton.setVisibility(View.VISIBLE);
        leftItemButton.setImageDrawable(getDrawable(R.drawable.ic_menu));
        leftItemButton.setOnClickListener(v -> {
            Intent i = new Intent(MainActivity.this, MenuActivity.class);
            startActivity(i);
        });

        batteryView.setVisibility(View.VISIBLE);
        batteryView.setImageDrawable(getDrawable(R.drawable.full));

        rightItemButton.setVisibility(View.VISIBLE);
        rightItemButton.setImageDrawable(getDrawable(R.drawable.share));
        rightItemButton.setOnClickListener(v -> {
            shareScreenshot();
        });
    }

    /**
     * Captures the view of the fragment on the current page, saves it as an image file and hands
     * it to the share helper. Without storage permission it requests code 4000 instead, and
     * onRequestPermissionsResult calls this again once the permission is granted. If the fragment
     * has no view yet, nothing happens.
     */
    private void shareScreenshot() {
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            View view = pagerAdapter.getItem(viewPager.getCurrentItem()).getView();

            if (view == null) {
                return;
            }

            Bitmap bitmap = ShareHelper.captureView(this, view);

            File imageFile = ShareHelper.saveImage(this, bitmap, "Screenshot");

            ShareHelper.shareFile(this, imageFile);
        } else {
            PermissionHelper.requestPermissions(this, 4000, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Returns at once if the device is already connected. With a stored address, it connects when
     * coarse location is granted and otherwise requests code 4001, whose grant calls this method
     * again. With no stored address it starts a scan without checking permission. Both connection
     * calls are posted to the main handler.
     */
    private void startConnecting() {
        Log.d("MainActivity", "startConnecting() called");

        // The device name is read from getDeviceAddress.
        String bleDeviceName = LYSApplication.getDataStore().getSettings().getDeviceAddress();

        if (LYSApplication.getDeviceConnection().isConnected()) {
            return;
        }

        if (bleDeviceName != null) {
            if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                handler.post(() -> {
                    LYSApplication.getDeviceConnection().connect(bleDeviceName);
                });
            } else {
                PermissionHelper.requestPermissions(this, 4001, Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else {
            handler.post(() -> {
                LYSApplication.getDeviceConnection().startScan();
            });
        }
    }

    /**
     * Reads the pending task from the data store. DIET_SLEEP and DIET_TODAY tasks open the
     * question screen, and every other goal type opens NotificationActivity. The task is passed
     * under "LYS_NOTIFICATION_KEY", the key both screens read back. This runs on each resume and
     * does nothing when there is no pending task.
     */
    private void openNotification() {
        Task notification = LYSApplication.getDataStore().getPendingTask();
        Intent intent;

        if (notification != null) {
            switch (notification.getGoalTypeEnum()) {
                case DIET_SLEEP:
                case DIET_TODAY:
                    intent = new Intent(MainActivity.this, QuestionNotificationActivity.class);
                    break;
                default:
                    intent = new Intent(MainActivity.this, NotificationActivity.class);
                    break;
            }

            intent.putExtra("LYS_NOTIFICATION_KEY", notification);

            startActivity(intent);
        }
    }

    /**
     * Forwards log-download progress to the Day page, which is null only before onCreate has built
     * it.
     */
    @Override
    public void onProgress(int progress, int total) {
        if (summaryFragment != null) {
            summaryFragment.updateDownloadProgress(progress, total);
        }
    }

    @Override
    public void onStateChanged(DeviceConnection.DeviceConnectionListener.ConnectionState state) {
        Log.d("MainActivity", "onConnectionStateChanged() called with: state = [" + state.toString() + "]");
        switch (state) {
            case CONNECTING:
                break;
            case CONNECTED:
                handler.post(() -> {
                    connectionFragment.onModeChanged(LYSApplication.getDataStore().getSettings().getAppVariant());

                    if (LYSApplication.getDataStore().getSettings().isRemindersEnabled()) {
                        connectionFragment.startCamera();
                    } else {
                        connectionFragment.stopCamera();
                    }
                });
                LYSApplication.getDeviceConnection().enableBatteryNotifications();
                LYSApplication.getDeviceConnection().startFetchingNowData();
                LYSApplication.getDeviceConnection().fetchLogData(false);

                LogDataJobScheduler.scheduleFetchLogDataJob(getApplicationContext());
                break;
            case DISCONNECTED:
                // Fades the battery icon, then falls into the FAILED case so a lost connection is
                // retried through startConnecting.
                updateBattery(null);
                // fall through
            case FAILED:
                startConnecting();
                break;
        }
    }

    @Override
    public void onModeChanged(DeviceConnection.DeviceConnectionListener.ServiceState state) {
        Log.d("MainActivity", "onScanStateChanged() called with: state = [" + state.toString() + "]");
        switch (state) {
            case STARTED:
                handler.post(() -> {
                    connectionFragment.resumeNowView();
                });
                break;
        }
    }

    @Override
    public void onAction(Fragment fragment) {
        if (connectionFragment != null) {
            if (LYSApplication.getDataStore().getSettings().isRemindersEnabled()) {
                connectionFragment.startCamera();
            } else {
                connectionFragment.stopCamera();
            }
        }

        if (!LYSApplication.getDeviceConnection().isConnected()) {
            if (shouldConnect) {
                startConnecting();
            } else {
                shouldConnect = true;
                handler.post(() -> {
                    connectionFragment.pauseNowView();
                });
            }
        }
    }

    @Override
    public void onDownloadStarted(int total) {
        if (summaryFragment != null) {
            summaryFragment.showDownloadProgress();
        }
    }

    @Override
    public void onDownloadFinished(int packageCount) {
        if (summaryFragment != null) {
            summaryFragment.hideDownloadProgress();
        }
    }

    @Override
    public void onDeviceFound() { }

    @Override
    public void onBatteryChanged() { }

    @Override
    public void onBootloaderFound() {
        DialogLauncher.showDialogForResultWithNegative(MainActivity.this,
                R.string.firmware_recover_dialog_title,
                R.string.firmware_recover_dialog_text,
                R.string.firmware_recover_dialog_ok_btn,
                R.string.firmware_recover_dialog_cancel_btn,
                1008);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1008:
                shouldConnect = false;

                Intent i = new Intent(MainActivity.this, FirmwareUpdateActivity.class);
                startActivity(i);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();
        dayTv = (TextView) findViewById(R.id.day_tv);
        nowTv = (TextView) findViewById(R.id.now_tv);
        lightDietTv = (TextView) findViewById(R.id.light_diet_tv);
        dayButton = findViewById(R.id.day_tv_button);
        nowButton = findViewById(R.id.now_tv_button);
        lightDietButton = findViewById(R.id.light_diet_tv_button);
        dayButton.setOnTouchListener(tabTouchListener);
        nowButton.setOnTouchListener(tabTouchListener);
        lightDietButton.setOnTouchListener(tabTouchListener);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ArrayList<Fragment> fragments = new ArrayList<>();

        connectionFragment = NowFragment.newInstance();
        summaryFragment = DayFragment.newInstance();

        fragments.add(connectionFragment);
        fragments.add(summaryFragment);

        if (LYSApplication.isLightDietEnabled()) {
            lightDietButton.setVisibility(View.VISIBLE);
            dietFragment = LightDietFragment.newInstance();
            fragments.add(dietFragment);
        } else {
            lightDietButton.setVisibility(View.GONE);
        }

        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        pagerAdapter.setFragments(fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) { selectTab(Window.fromValue(position)); }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        selectTab(Window.NOW);
        initToolbar();
        // Shows the last stored status at once; the observer registered next delivers later
        // updates until onDestroy removes it.
        updateBattery(LYSApplication.getDataStore().getStatusUpdate());
        LYSApplication.getDataStore().addObserver(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        connectionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        summaryFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (LYSApplication.isLightDietEnabled()) {
            dietFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        switch (requestCode) {
            case 4000:
                if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareScreenshot();
                }
                break;
            case 4001:
                if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    startConnecting();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bleAdapter != null && !bleAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1009);
            return;
        }

        LYSApplication.getDeviceConnection().addListener(this);

        openNotification();

        if (LYSApplication.isLightDietEnabled()) {
            dietFragment.closeFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        handler.post(() -> {
            connectionFragment.resumeNowView();
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        LYSApplication.getDeviceConnection().removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LYSApplication.getDataStore().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof StatusUpdate) {
            updateBattery((StatusUpdate) o);
        }
    }
}
