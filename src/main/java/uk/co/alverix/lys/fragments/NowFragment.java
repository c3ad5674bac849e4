/*
 * Shows a live light reading as an animated stimulus value, a color temperature and time-of-day
 * advice. Readings come from one of two sources: SleepRecord objects pushed by the app's data
 * store while the fragment observes it, or the CameraView listener while the camera runs. Both
 * sources are posted to the main looper and funnel into applyReading. Starting the camera
 * unsubscribes from the data store and stopping it subscribes again, and onModeChanged, onDetach
 * and onDestroy also add or remove that subscription.
 */
package uk.co.alverix.lys.fragments;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.helpers.ActionCallback;
import uk.co.alverix.lys.helpers.DietPeriod;
import uk.co.alverix.lys.helpers.DietTimeResolver;
import uk.co.alverix.lys.helpers.NotificationHelper;
import uk.co.alverix.lys.helpers.SensorDataHelper;
import uk.co.alverix.lys.helpers.TooltipManager;
import uk.co.alverix.lys.utils.LYSApplication;
import uk.co.alverix.lys.views.BarStimulusView;
import uk.co.alverix.lys.views.CameraView;
import uk.co.alverix.lys.views.NowView;

public class NowFragment extends Fragment implements Observer {

    /**
     * The light and kelvin animators are each cancelled, with their listeners removed, before a
     * new one replaces them, so an old animation stops writing to the view.
     */
    private ValueAnimator lightAnimator, kelvinAnimator, alphaAnimator;
    private BarStimulusView stimulusView;
    private NowView nowView;
    private CameraView cameraView;
    private TextView adviceLabel, tooltipView;
    /**
     * Period seen by the last updateAdvice call; a change pulses the circle once.
     */
    private DietPeriod timeOfDay;
    /**
     * Set once the camera has started. It stops startCamera's reposting runnable, and stopCamera
     * does nothing while it is false.
     */
    private boolean cameraStarted = false;
    /**
     * Null until the first reading arrives. Unchanged values skip their animation, and onResume
     * replays the stored values.
     */
    private Integer lastStimulus, lastKelvin;

    /**
     * Camera callbacks are posted to the main looper. The composite score is the primary value,
     * and the secondary score, truncated to int, is used as the kelvin value.
     */
    private final CameraView.LuxListener cameraListener = val -> new Handler(Looper.getMainLooper()).post(() -> applyReading(val.getCompositeScore(), (int) val.getSecondaryScore()));

    private String adviceText(boolean insideGoalArea) {
        return insideGoalArea
                ? getString(R.string.now_light_stimulus_advice_inside_goal_area)
                : getString(R.string.now_light_stimulus_advice_outside_goal_area);
    }

    /**
     * Turns one reading into view updates. It stops the scanning animation, shows the stimulus,
     * converts primary and kelvin to a stimulus with SensorDataHelper.interpolateValue, animates
     * only the values that changed and then refreshes the advice text.
     */
    private void applyReading(long primary, int kelvin) {
        // The view may already be gone
        if (nowView == null) return;

        // NowView
        pauseNowView();
        nowView.showStimulus();

        int stimulus = SensorDataHelper.interpolateValue(primary, kelvin);

        // Animations
        if (lastStimulus == null || lastStimulus != stimulus)
            animateStimulus(stimulus);
        if (lastKelvin == null || lastKelvin != kelvin)
            animateKelvin(kelvin);

        // Stored after the animate calls because animateStimulus overwrites lastStimulus with its
        // start value.
        lastStimulus = stimulus;
        lastKelvin = kelvin;

        // Advice label
        updateAdvice(stimulus);
    }

    public static NowFragment newInstance() {
        return new NowFragment();
    }

    private void animateKelvin(int val) {
        if (kelvinAnimator != null) {
            kelvinAnimator.removeAllUpdateListeners();
            kelvinAnimator.cancel();
            kelvinAnimator = null;
        }

        // Starts from the kelvin the view currently shows, or from 0 before it has one, and always
        // runs for 500 ms.
        kelvinAnimator = ValueAnimator.ofInt(nowView.getKelvin() != null ? nowView.getKelvin() : 0, val);
        kelvinAnimator.addUpdateListener(valueAnimator -> {
            nowView.setKelvin((int) valueAnimator.getAnimatedValue());
        });
        kelvinAnimator.setDuration(500L);
        kelvinAnimator.start();
    }

    /**
     * Animates from the value the view shows now, or from 0 when there was no earlier reading or
     * the view has none, so the first reading sweeps up from zero. Duration grows with distance:
     * going from 20 to 70 takes 50 / 100 * 2000 = 1000 ms, and a full 0 to 100 sweep takes 2000
     * ms.
     */
    private void animateStimulus(int val) {
        // Calculate last value important when starting the app
        lastStimulus = lastStimulus != null && nowView.getLightStimulus() != null ? nowView.getLightStimulus() : 0;

        // Proportional duration, max value width * 100%
        double lightStep = (Math.abs((double) val - lastStimulus) / 100d) * 2000d;

        if (lightAnimator != null) {
            lightAnimator.removeAllUpdateListeners();
            lightAnimator.cancel();
            lightAnimator = null;
        }
        lightAnimator = ValueAnimator.ofInt(lastStimulus, val);
        lightAnimator.addUpdateListener(valueAnimator -> {
            // Each frame moves the circle and the bar to the same value.
            nowView.setLightStimulus((int) valueAnimator.getAnimatedValue());
            stimulusView.setStimulus((Integer) valueAnimator.getAnimatedValue());
        });
        lightAnimator.setDuration((long) lightStep);
        lightAnimator.start();
    }

    private void updateAdvice(int stimulus) {
        // The period is re-read on every reading, so the first reading after crossing into a new
        // period pulses the circle.
        DietPeriod newTod = DietTimeResolver.getCurrentPeriod();
        String advice = "";
        if (timeOfDay != newTod) {
            if (nowView != null) {
                nowView.pulseCircle();
            }
            timeOfDay = newTod;
        }

        // Goal thresholds differ by period: morning needs at least 90, day at least 70, and night
        // at most 20. A stimulus of 75 is inside the goal by day but outside it in the morning. A
        // period without a case here leaves the label empty.
        switch (timeOfDay) {
            case MORNING:
                advice = adviceText(stimulus >= 90);
                break;
            case DAY:
                advice = adviceText(stimulus >= 70);
                break;
            case NIGHT:
                advice = adviceText(stimulus <= 20);
                break;
        }

        adviceLabel.setText(advice);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_now, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // 1011 is the code startCamera uses. Only the camera is requested, so only grantResults[0]
        // is checked.
        if (requestCode == 1011) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startCamera();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adviceLabel = view.findViewById(R.id.light_advice_label);

        nowView = view.findViewById(R.id.now_view);
        if (nowView != null) {
            nowView.setMode(LYSApplication.getSensor());
        }
        stimulusView = view.findViewById(R.id.bar_stimulus_view);
        cameraView = view.findViewById(R.id.cameraView);

        // Subscribes to the data store or unsubscribes from it according to the stored app
        // variant.
        onModeChanged(LYSApplication.getDataStore().getSettings().getAppVariant());

        NotificationHelper.scheduleDailyNotifications(getContext());

        // Show (optional) tooltip
        TooltipManager tm = TooltipManager.getInstance();
        // Tooltip 100 is shown only when it is both active and the current one; a click fades it
        // out and advances.
        if(tm.isTooltipActive(100)) {
            tooltipView = view.findViewById(R.id.tooltipEnergyBar);

            if(tm.getCurrentTooltip() == 100) {
                tooltipView.setOnClickListener(v -> {
                    tm.fadeOutAndAdvance(tooltipView, 100);
                });
                tm.fadeIn(tooltipView);
            }
        }


    }

    /**
     * DEMO stops data store readings and LYS starts them; any other variant only stops the
     * scanning animation.
     */
    public void onModeChanged(Settings.AppVariant appVariant) {
        // Avoid old animations
        if (nowView != null) nowView.stopScanning();

        switch (appVariant) {
            case DEMO:
                LYSApplication.getDataStore().deleteObserver(this);
                break;
            case LYS:
                LYSApplication.getDataStore().addObserver(this);
                break;
        }
    }

    public void startCamera() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A camera already started needs nothing more. While the views are not laid out
                // yet, the runnable reposts itself every 1000 ms.
                if (cameraStarted)
                    return;
                if (cameraView == null || nowView == null || !nowView.isLaidOut()) {
                    handler.postDelayed(this, 1000);
                    return;
                }

                // When the permission is missing, the runnable stops here. 1011 is the code
                // onRequestPermissionsResult checks before calling startCamera again.
                if (getActivity() != null && android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1011);
                    return;
                }

                if (getActivity() != null) {
                    cameraView.start();
                    cameraView.setListener(cameraListener);
                    // While the camera runs the fragment stops observing the data store, so only
                    // camera values reach applyReading.
                    LYSApplication.getDataStore().deleteObserver(NowFragment.this);
                    cameraStarted = true;

                    cameraView.setVisibility(View.VISIBLE);
                    // Fades the camera in over 1000 ms and stops the scanning animation once it is
                    // fully opaque.
                    alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    alphaAnimator.addUpdateListener(valueAnimator -> {
                        cameraView.setAlpha((float) valueAnimator.getAnimatedValue());

                        if (cameraView.getAlpha() >= 1.0f)
                            nowView.stopScanning();
                    });
                    alphaAnimator.setDuration(1000L);
                    alphaAnimator.start();

                    // The diameter is read from nowView, which the earlier check requires to be
                    // laid out.
                    cameraView.setDiameter(nowView.getDiameter());
                }
            }
        });
    }

    public void stopCamera() {
        // Only a camera that was started is torn down.
        if (!cameraStarted) return;
        if (cameraView == null) return;

        cameraView.setListener(null);
        // Subscribing again lets data store readings resume once the camera is off.
        LYSApplication.getDataStore().addObserver(this);
        cameraStarted = false;

        cameraView.stop();
        // The fade is cancelled so its listener stops touching the hidden camera view.
        if (alphaAnimator != null) {
            alphaAnimator.removeAllUpdateListeners();
            alphaAnimator.cancel();
            alphaAnimator = null;
        }
        cameraView.setVisibility(View.GONE);
    }

    public void resumeNowView() {
        if (nowView != null) nowView.startScanning();
    }

    public void pauseNowView() {
        if (nowView != null) nowView.stopScanning();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Also removed in onDestroy; Observable.deleteObserver does nothing for an observer that
        // isn't registered.
        LYSApplication.getDataStore().deleteObserver(this);
    }

    // Observer
    @Override
    public void update(Observable o, Object arg) {
        // Only SleepRecord arguments are handled. Posting to the main looper keeps view work on
        // the UI thread, whichever thread sent the notification.
        if (arg instanceof SleepRecord) {
            SleepRecord lux = (SleepRecord) arg;
            new Handler(Looper.getMainLooper()).post(() -> applyReading(lux.getCompositeScore(), ((int) lux.getSecondaryScore())));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the hosting activity implements ActionCallback, it is handed this fragment.
        if (getActivity() instanceof ActionCallback)
            ((ActionCallback) getActivity()).onAction(this);

        // Replays the last reading so the circle and bar animate back to it after a resume;
        // nothing runs before the first reading.
        if(lastStimulus != null && lastKelvin != null) {
            animateStimulus(lastStimulus);
            animateKelvin(lastKelvin);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen releases a running camera, and stopCamera then subscribes to the data
        // store again.
        stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LYSApplication.getDataStore().deleteObserver(this);
    }
}
