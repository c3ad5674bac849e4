/*
 * Draws a ring of 80 radial ticks on a square view and lights the ticks from the top, clockwise,
 * up to the stimulus value's share of its min–max range. It can also draw arcs for the current
 * DietPeriod. Layout attributes set the range, the starting value and both colors. setStimulus
 * later moves the value and briefly animates the length of the ticks whose state changed, through
 * tickFractions. startAnimation switches drawing to a looping fill-and-empty chase, kept in
 * segmentStates and advanced once per frame until stopAnimation clears the flag. onDraw reads the
 * center, radii and arc bounds that onSizeChanged sets.
 */
package uk.co.alverix.lys.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.helpers.DietPeriod;
import uk.co.alverix.lys.helpers.DietTimeResolver;
import uk.co.alverix.lys.helpers.DimensionHelper;

public class CircleStimulusView extends View {
    /**
     * Stimulus range from the attributes, 0 to 100 by default; every fraction below is measured
     * against it.
     */
    private int minStimulus;
    private int maxStimulus;
    private int activeColor;
    private int inactiveColor;
    /**
     * One entry per tick. 1 draws a full-length tick in the active color; 0 draws one trimmed by a
     * third in the inactive color. Each instance of this view keeps its own.
     */
    private final int[] segmentStates = new int[80];
    private RectF outerArcRect;
    private RectF innerArcRect;
    private Paint linePaint;
    private Paint arcPaint;
    private DietPeriod phase;
    private int centerX;
    private int centerY;
    private int innerRadius;
    private int outerRadius;
    /**
     * Share of the range the current stimulus covers: 0 at the minimum, 1 at the maximum. Outside
     * the chase, tick i is lit while i ≤ stimulusFraction × 80.
     */
    private float stimulusFraction;
    /**
     * True between startAnimation and stopAnimation. It selects the chase drawing in onDraw, ends
     * the tick loop once cleared, and makes setActiveColor ignore calls.
     */
    private boolean animating;
    private final Handler handler = new Handler();
    /**
     * Position in a 160-step chase cycle, wrapped back to 0 when it reaches 160.
     */
    private int animationStep = 0;
    /**
     * Each run rebuilds segmentStates from animationStep and asks for a redraw. Steps up to 80
     * fill the ring: at step 30, ticks 0 to 30 are lit. Later steps empty it from the top: at step
     * 100, 100 % 80 = 20, so ticks 1 to 19 go dim and ticks 20 to 79 stay lit.
     */
    private final Runnable animationTick = new Runnable() {
        @Override
        public void run() {
            if (animating) {
                // Tick 0 at the top stays lit through the whole cycle, which is why the loop below
                // starts at 1.
                segmentStates[0] = 1;

                for (int i = 1; i < segmentStates.length; i++) {
                    if (animationStep > 80) {
                        if (i < animationStep % 80) {
                            segmentStates[i] = 0;
                        } else {
                            segmentStates[i] = 1;
                        }
                    } else {

                        if (i <= animationStep) {
                            segmentStates[i] = 1;
                        } else {
                            segmentStates[i] = 0;
                        }
                    }
                }

                animationStep++;
                if (animationStep == 160) {
                    animationStep = 0;
                }

                invalidate();

                // The next run is queued through the view for the next animation frame, not
                // through handler, so the animating check above is what ends the loop.
                postOnAnimation(this);
            }
        }
    };

    /**
     * Arc placement in Canvas.drawArc degrees, where 0 is at three o'clock and angles grow
     * clockwise; applyPhase sets both.
     */
    private int arcStartAngle;
    private int arcSweepAngle;
    /**
     * Share of the inner-to-outer gap cut from each tick's outer end when not animating. 0.33
     * trims a third of the tick and 0 leaves it at full length.
     */
    private final float[] tickFractions = new float[80];

    public CircleStimulusView(Context context) {
        super(context);

        readAttributes(null, 0);
        initTicks();
    }

    public CircleStimulusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
        initTicks();
    }

    public CircleStimulusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
        initTicks();
    }

    /**
     * Writes fraction into the ticks between the old and new highlight counts. Going down from 40
     * to 20 it covers ticks 21 to 40, the ones that turn dim; going up from 20 to 40 it covers
     * ticks 20 to 40. Ticks outside the range keep their value.
     */
    private void setTickFractions(int fromTickHighlight, int toTickHighLight, float fraction) {
        for (int i = 0; i < tickFractions.length; i++) {
            if (fromTickHighlight > toTickHighLight) {
                if (i > toTickHighLight && i <= fromTickHighlight) {
                    tickFractions[i] = fraction;
                }
            } else {
                if (i >= fromTickHighlight && i <= toTickHighLight) {
                    tickFractions[i] = fraction;
                }
            }
        }
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        // When attrs is null, only defStyle and the theme can supply values, so the one-argument
        // constructor gets the defaults below.
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.CircleStimulusView, defStyle, 0);

        maxStimulus = typedArray.getInt(R.styleable.CircleStimulusView_maxStimulus, 100);
        minStimulus = typedArray.getInt(R.styleable.CircleStimulusView_minStimulus, 0);
        activeColor = typedArray.getColor(R.styleable.CircleStimulusView_activeColor, getResources().getColor(R.color.white));
        inactiveColor = typedArray.getColor(R.styleable.CircleStimulusView_inactiveColor, getResources().getColor(R.color.white25));

        // The int attribute is mapped into the range: stimulus 50 with min 0 and max 100 gives
        // 0.5.
        stimulusFraction = typedArray.getInt(R.styleable.CircleStimulusView_stimulus, 0);
        stimulusFraction -= minStimulus;
        stimulusFraction /= (maxStimulus - minStimulus);

        typedArray.recycle();

        // Paint for the ticks
        linePaint = new Paint();

        // Round caps give each tick rounded ends. Color and stroke width are set for each tick in
        // onDraw.
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void initTicks() {
        // Every tick starts trimmed by a third. setStimulus later animates ranges of ticks toward
        // 0 or back to 0.33.
        Arrays.fill(tickFractions, 0.33f);
        applyPhase();
    }

    /**
     * Reads the current period and, unless it is NONE, builds arcPaint and picks that period's
     * arc. Each sweep is a whole number of 4.5° tick gaps: 36° is 8 ticks, 108° is 24 and 72° is
     * 16. The morning and day arcs end at 270°, the top, and the night arc starts there. With
     * NONE, the old arc values stay, but onDraw skips the arcs.
     */
    public void applyPhase() {
        phase = DietTimeResolver.getCurrentPeriod();
        if (phase != DietPeriod.NONE) {
            arcPaint = new Paint();
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setStrokeWidth(DimensionHelper.dpToPx(1f));

            switch (phase) {
                case MORNING:
                    arcPaint.setColor(getResources().getColor(R.color.morningCircleWhite));
                    arcStartAngle = 234;
                    arcSweepAngle = 36;
                    break;
                case DAY:
                    arcPaint.setColor(getResources().getColor(R.color.dayCircleBlue));
                    arcStartAngle = 162;
                    arcSweepAngle = 108;
                    break;
                case NIGHT:
                    arcPaint.setColor(getResources().getColor(R.color.nightCirclePink));
                    arcStartAngle = -90;
                    arcSweepAngle = 72;
                    break;
            }
        }
    }

    public void startAnimation() {
        // This is set before animating turns true, because setActiveColor ignores calls while the
        // flag is set.
        setActiveColor(ContextCompat.getColor(getContext(), android.R.color.white));

        if (!animating) {
            animating = true;

            // Clearing first keeps to a single chain of ticks.
            handler.removeCallbacks(animationTick);
            handler.post(animationTick);
        }
    }

    public void stopAnimation() {
        animating = false;

        handler.removeCallbacks(animationTick);
        // A run queued through the view for the next frame is dropped too.
        removeCallbacks(animationTick);
    }

    /**
     * Twice the inner radius, the ring's inner edge: 320 for a view 400 px wide.
     */
    public int getDiameter() {
        return innerRadius * 2;
    }

    public int getStimulus() {
        // Reverses the mapping from readAttributes and truncates: fraction 0.505 on a range of 0
        // to 100 gives 50.
        return (int) (stimulusFraction * (maxStimulus - minStimulus) + minStimulus);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Tick i sits at angle 3π/2 + i·2π/80. With y growing downward, tick 0 points straight up
        // and the ticks run clockwise: tick 20 points right, 40 down and 60 left.
        for (int i = 0; i < 80; i++) {
            if (animating) {
                if (segmentStates[i] == 1) {
                    linePaint.setColor(activeColor);
                    linePaint.setStrokeWidth(DimensionHelper.dpToPx(1f));

                    canvas.drawLine(
                        (float) (centerX + (innerRadius * Math.cos(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                        (float) (centerY + (innerRadius * Math.sin(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                        (float) (centerX + (outerRadius * Math.cos(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                        (float) (centerY + (outerRadius * Math.sin(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                        linePaint
                    );
                } else {
                    linePaint.setColor(inactiveColor);
                    linePaint.setStrokeWidth(DimensionHelper.dpToPx(1f));

                    // During the chase, dim ticks are trimmed by a fixed third of the gap: radii
                    // 160 and 198 end them at about 185.5.
                    float inactiveOuterRadius = (outerRadius - (outerRadius - innerRadius) * 0.33f);

                    canvas.drawLine(
                        (float) (centerX + (innerRadius * Math.cos(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                        (float) (centerY + (innerRadius * Math.sin(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                        (float) (centerX + (inactiveOuterRadius * Math.cos(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                        (float) (centerY + (inactiveOuterRadius * Math.sin(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                        linePaint
                    );
                }
            } else {
                // The period arcs run along both tick ends, on the outer and inner circles, at the
                // same angles.
                if (phase != DietPeriod.NONE) {
                    canvas.drawArc(outerArcRect, arcStartAngle, arcSweepAngle, false, arcPaint);
                    canvas.drawArc(innerArcRect, arcStartAngle, arcSweepAngle, false, arcPaint);
                }

                // Tick 0 is lit even at fraction 0, and fraction 0.5 lights ticks 0 to 40.
                if (i <= stimulusFraction * 80) {
                    linePaint.setColor(activeColor);
                } else {
                    linePaint.setColor(inactiveColor);
                }
                linePaint.setStrokeWidth(DimensionHelper.dpToPx(1f));

                // The tick's length follows tickFractions, so ticks whose state just changed grow
                // or shrink while setStimulus's animator runs.
                float tickOuterRadius = (outerRadius - (outerRadius - innerRadius) * tickFractions[i]);

                canvas.drawLine(
                    (float) (centerX + (innerRadius * Math.cos(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                    (float) (centerY + (innerRadius * Math.sin(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                    (float) (centerX + (tickOuterRadius * Math.cos(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                    (float) (centerY + (tickOuterRadius * Math.sin(3 * (Math.PI / 2) + i * (2 * Math.PI / 80)))),
                    linePaint
                );
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();

        // Height copies the measured width, so the ring is sized by width alone.
        setMeasuredDimension(width, width); // Width = height, square.
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both center coordinates come from w, which holds because onMeasure makes the view
        // square.
        centerX = centerY = w / 2;

        // For w = 400: center 200, inner radius 160 and outer radius 198, leaving a 38 px band for
        // the ticks.
        innerRadius = (centerX - (w / 10));
        outerRadius = (centerY - (w / 200));

        // Made whatever the period, as applyPhase may bring an arc after layout.
        outerArcRect = new RectF(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
        innerArcRect = new RectF(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius);
    }

    public void setActiveColor(int color) {
        // Calls made while animating are dropped, so the chase keeps the white that startAnimation
        // set.
        if (!animating) {
            activeColor = color;
        }
    }

    public void setStimulus(int newStimulus) {
        // Uses the same range as readAttributes. The new fraction is stored before the animation
        // starts, so onDraw colors the ticks by it at once while their lengths catch up.
        float newStimulusFraction = (float) (newStimulus - minStimulus) / (maxStimulus - minStimulus);

        // The floors give the highest lit tick before and after the change: moving from 25 to 50
        // on a range of 0 to 100 gives 20 and 40.
        int fromTickHighlight = (int) Math.floor(stimulusFraction * 80);
        int toTickHighLight = (int) Math.floor(newStimulusFraction * 80);

        stimulusFraction = newStimulusFraction;

        // A drop animates the dimmed ticks from full length to trimmed by a third. A rise, or no
        // change, animates the range from trimmed to full length.
        float[] animationFractions = fromTickHighlight > toTickHighLight
                ? new float[]{0, 0.33f} : new float[]{0.33f, 0};
        ValueAnimator animator = ValueAnimator.ofFloat(animationFractions);
        // A 50 ms run. Each update writes the current animated fraction into the range and
        // redraws.
        animator.setDuration(50);
        animator.addUpdateListener(animation -> {
            setTickFractions(fromTickHighlight, toTickHighLight, (Float) animation.getAnimatedValue());
            invalidate();
        });
        animator.start();
    }
}
