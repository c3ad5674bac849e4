/*
 * Shows the current light stimulus over a CircleStimulusView and switches to a scanning state.
 * Text changes fade in or out using 250 ms alpha animations that start from each view's current
 * alpha. startScanning shows the scanning text, starts the circle's animation and fades out the
 * stimulus. stopScanning does not bring the stimulus back, so callers must call showStimulus
 * themselves. The scanning flag, kelvin and lightStimulus are the only state kept; kelvin and
 * lightStimulus are null until first set.
 */
package uk.co.alverix.lys.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.connection.BleSensor;
import uk.co.alverix.lys.connection.DeviceConnection;
import uk.co.alverix.lys.helpers.SensorDataHelper;

/**
 * View that shows the current light stimulus and the scanning state.
 */
public class NowView extends ConstraintLayout {
    private TextView lightStimulusText;
    private Integer lightStimulus;
    private Integer kelvin;
    private boolean scanning;
    private CircleStimulusView circleView;
    private TextView lightStimulusLabel;
    private TextView scanningText;

    public NowView(Context context) {
        super(context);
        initViews();
    }

    public NowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // The children can only be looked up after inflation has added them to this layout.
        inflate(getContext(), R.layout.now_view, this);
        lightStimulusText = findViewById(R.id.light_stimulus);
        scanningText = findViewById(R.id.scanning);
        lightStimulusLabel = findViewById(R.id.light_stimulus_label);
        circleView = findViewById(R.id.circle_stimulus_view);
    }

    private void fadeOutStimulus() {
        // Returns only when both views are already fully transparent. Otherwise one animator,
        // starting from the stimulus text's alpha, drives both views to 0, so the label takes on
        // that value from the first frame.
        if (lightStimulusText.getAlpha() <= 0 && lightStimulusLabel.getAlpha() <= 0)
            return;

        ValueAnimator animator = ValueAnimator.ofFloat(lightStimulusText.getAlpha(), 0);
        animator.setDuration(250);
        animator.addUpdateListener(valueAnimator -> {
            lightStimulusText.setAlpha((float)valueAnimator.getAnimatedValue());
            lightStimulusLabel.setAlpha((float)valueAnimator.getAnimatedValue());
        });
        animator.start();
    }

    /**
     * Shows the scanning state on this view, hiding the stimulus if it is shown.
     */
    public void startScanning() {
        // The flag stops repeated calls from restarting the circle animation and the fades.
        if (scanning)
            return;

        // Fade in the 'Scanning' text.
        if (scanningText.getAlpha() < 1) {
            ValueAnimator animator = ValueAnimator.ofFloat(scanningText.getAlpha(), 1);
            animator.setDuration(250);
            animator.addUpdateListener(valueAnimator -> {
                scanningText.setAlpha((float)valueAnimator.getAnimatedValue());
            });
            animator.start();
        }

        scanning = true;
        circleView.startAnimation();
        fadeOutStimulus();
    }

    /**
     * The scanning text fades out even when not scanning, but the circle is stopped only if
     * scanning was on, so stopAnimation is never called twice in a row.
     */
    public void stopScanning() {
        // Fade out the 'Scanning' text
        if (scanningText.getAlpha() > 0) {
            ValueAnimator animator = ValueAnimator.ofFloat(scanningText.getAlpha(), 0);
            animator.setDuration(250);
            animator.addUpdateListener(valueAnimator -> {
                scanningText.setAlpha((float)valueAnimator.getAnimatedValue());
            });
            animator.start();
        }

        if (scanning) {
            scanning = false;
            circleView.stopAnimation();
        }
    }

    public void showStimulus() {
        // The text and the label are checked separately, so only a view below full opacity gets an
        // animator.
        if (lightStimulusText.getAlpha() < 1) {
            ValueAnimator animator = ValueAnimator.ofFloat(lightStimulusText.getAlpha(), 1);
            animator.setDuration(250);
            animator.addUpdateListener(valueAnimator -> lightStimulusText.setAlpha((float) valueAnimator.getAnimatedValue()));
            animator.start();
        }

        if (lightStimulusLabel.getAlpha() < 1) {
            ValueAnimator animator = ValueAnimator.ofFloat(lightStimulusText.getAlpha(), 1);
            animator.setDuration(250);
            animator.addUpdateListener(valueAnimator -> lightStimulusLabel.setAlpha((float) valueAnimator.getAnimatedValue()));
            animator.start();
        }
    }

    public void pulseCircle() {
        circleView.applyPhase();
    }

    public int getDiameter() {
        return circleView.getDiameter();
    }

    public Integer getKelvin() {
        return kelvin;
    }

    public Integer getLightStimulus() {
        return lightStimulus;
    }

    /**
     * The color temperature becomes a hex color string through SensorDataHelper; Color.parseColor
     * throws IllegalArgumentException if that string is not in a format it accepts.
     */
    public void setKelvin(int kelvin) {
        this.kelvin = kelvin;
        this.circleView.setActiveColor(Color.parseColor(SensorDataHelper.temperatureToHexColor(kelvin)));
    }

    /**
     * The value is stored for getLightStimulus, shown as text and also passed to the circle view.
     */
    public void setLightStimulus(Integer stimulus) {
        lightStimulus = stimulus;
        lightStimulusText.setText(String.valueOf(stimulus));

        circleView.setStimulus(stimulus);
    }

    public void setMode(DeviceConnection device) {
        // Only a BleSensor connection changes the label; for any other device the label keeps
        // whatever text it already has.
        if (device instanceof BleSensor) {
            lightStimulusLabel.setText(getContext().getText(R.string.now_light_stimulus));
        }
    }
}
