/*
 * Draws a 24-hour dial of 144 ten-minute slots, with slot 0 at the top and time running clockwise.
 * The dial holds a ring of intensity ticks coloured from each slot's label, morning, day and night
 * bands tied to the wake and sleep slots, dashed sunrise and sunset markers with icons, and time
 * labels. setSchedule fills the per-slot arrays and slot indexes, onMeasure rescales tick lengths
 * from the width, and onDraw recomputes the radii before each drawing pass reads them. Touch
 * events reach handleTouch from its caller; dragging a wake or sleep icon stores a temporary slot
 * and reports it to the ScheduleListener, while drawing records the handle icons' positions for a
 * HandlePosListener.
 */
package uk.co.alverix.lys.views;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.Schedule;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.DialogLauncher;
import uk.co.alverix.lys.helpers.DimensionHelper;
import uk.co.alverix.lys.helpers.SleepTimePrefs;

public class CircleDayView extends View {

    /**
     * There are 144 ten-minute slots in a day. Each CircleDayView keeps its own ticks, colours and
     * widths.
     */
    private final Integer[] intensities = new Integer[144];
    /**
     * Per-slot colour strings taken from each slot's label; drawTicks parses them with
     * Color.parseColor, so every slot with a non-null intensity needs a parseable colour here.
     */
    private final String[] colors = new String[144];
    /**
     * Per-slot tick stroke widths: 1dp everywhere except 2dp at the selected slot, as set by
     * setSelectedIndex.
     */
    private final float[] strokeWidths = new float[144];
    /**
     * Per-slot tick lengths in pixels beyond innerRadius, at least 1; setSchedule, onMeasure and
     * the selection animation write them.
     */
    private final float[] tickLengths = new float[144];
    /**
     * Radians per slot, 2π/144, which is 2.5 degrees. Every position adds 3π/2, so slot 0 sits at
     * the top and slot 36 at the right, running clockwise on screen where y grows downward.
     */
    private static final float angleStep = (float) (2 * Math.PI) / 144;

    private int centerX;
    private int centerY;
    /**
     * The radii and ringWidth are recomputed from the canvas width at the start of every onDraw:
     * with a 750px canvas, innerRadius is 130, ringWidth 160 and outerRadius 290. viewWidth
     * instead comes from onMeasure and only scales tick lengths.
     */
    private double innerRadius, outerRadius, ringWidth, viewWidth;
    private Paint tickPaint;
    private Bitmap sunriseIcon, sunsetIcon, wakeIcon, sleepIcon;
    /**
     * Slot indexes from 0 to 143, or null when absent. The dragged indexes are non-null only while
     * a drag is shown, and they are drawn in place of wakeIndex and sleepIndex.
     */
    private Integer sunriseIndex, sunsetIndex, wakeIndex, draggedWakeIndex, sleepIndex, draggedSleepIndex;
    private HandlePosListener handlePosListener;
    private Paint sunrisePaint, dashPaint;
    private Paint handlePaint, textPaint;
    private Paint iconPaint;
    private int morningColor, dayColor, nightColor;
    /**
     * Top-centre point of the wake and sleep handle icons. drawHandleIcon refreshes these during
     * drawing, and the getters return the arrays themselves.
     */
    private final float[] awakeHandlePos = new float[2];
    private final float[] bedHandlePos = new float[2];
    /**
     * Which icon the current gesture started on, or null when ACTION_DOWN landed elsewhere.
     */
    private DragTarget dragTarget = null;
    private Point lastPoint = null;
    /**
     * Top-left corners of the wake and sleep icons at their stored slots, written by
     * drawSleepSegments and used as hit boxes. They stay null until the first draw with that
     * index.
     */
    private Point wakeIconPos, sleepIconPos;
    private Integer selectedIndex;
    private ScheduleListener scheduleListener;

    public enum DragTarget {
        WAKE_ICON,
        SLEEP_ICON
    }

    /**
     * Receives slot indexes from handleTouch. The dragged methods fire on every move of an icon
     * drag; the tapped methods fire once on release, when the icon ends on a different slot from
     * its stored one.
     */
    public interface ScheduleListener {

        void onWakeDragged(int index);

        void onSleepDragged(int index);

        void onWakeTapped(int index);

        void onSleepTapped(int index);
    }

    /**
     * Told whenever drawing moves either handle icon's recorded position, so the caller can reread
     * getAwakeHandlePos or getBedHandlePos.
     */
    public interface HandlePosListener {

        void onHandlePosChange();
    }

    public CircleDayView(Context context) {
        super(context);
        init();
    }

    public CircleDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Loads the four icons and builds the paints once per instance; all three constructors run it.
     */
    private void init() {
        sunriseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sunrise);
        sunsetIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sunset);
        wakeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.wake);
        sleepIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sleep);

        float strokeWidth = DimensionHelper.dpToPx(1);
        tickPaint = new Paint();
        tickPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeWidth(strokeWidth);

        morningColor = ContextCompat.getColor(getContext(), R.color.morningCircleWhite);
        dayColor = ContextCompat.getColor(getContext(), R.color.dayCircleBlue);
        nightColor = ContextCompat.getColor(getContext(), R.color.nightCirclePink);

        sunrisePaint = new Paint();
        sunrisePaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        sunrisePaint.setStyle(Paint.Style.STROKE);
        sunrisePaint.setPathEffect(new DashPathEffect(new float[]{DimensionHelper.dpToPx(2), DimensionHelper.dpToPx(2)}, 0));
        sunrisePaint.setStrokeWidth(strokeWidth);

        dashPaint = new Paint();
        dashPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{DimensionHelper.dpToPx(2), DimensionHelper.dpToPx(2)}, 0));
        dashPaint.setStrokeWidth(strokeWidth);

        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        handlePaint.setShadowLayer(DimensionHelper.dpToPx(2), 0, 0, ContextCompat.getColor(getContext(), android.R.color.white));

        textPaint = new Paint();
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.simplon_bp_regular);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(DimensionHelper.dpToPx(10));
        textPaint.setColor(Color.WHITE);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(ContextCompat.getColor(getContext(), R.color.white60));

        // handlePaint carries a shadow layer, and the software layer type lets that shadow render
        // on the circles drawn with it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, handlePaint);

        // Starts every tick at 1dp; setSelectedIndex later widens one.
        for (int n = 0; n < strokeWidths.length; n++) {
            strokeWidths[n] = DimensionHelper.dpToPx(1);
        }

    }

    /**
     * Widens the chosen tick to 2dp and plays a short pulse on its length; calling again with the
     * same index does nothing. index must lie within 0 to 143, since it indexes the slot arrays
     * directly.
     */
    public void setSelectedIndex(int index) {
        if (selectedIndex == null || selectedIndex != index) {
            for (int n = 0; n < strokeWidths.length; n++) {
                strokeWidths[n] = n == index ? DimensionHelper.dpToPx(2) : DimensionHelper.dpToPx(1);
            }
            selectedIndex = index;
            // Uses the same length rule as setSchedule: the intensity is a percentage of 0.2133 of
            // the view width. With viewWidth 750 and intensity 50, the tick is 750 × 0.2133 × 0.5
            // = 80px and pulses to 92px; an empty slot stays at 1px.
            final float originalTickLength = Math.max(1, intensities[index] == null ? 1 : (float) (viewWidth * 0.21333333333333335 * intensities[index] / 100.0));
            final float selectedTickLength = 1.15f * originalTickLength;
            ValueAnimator scaleUpAnim = ValueAnimator.ofFloat(originalTickLength, selectedTickLength);
            scaleUpAnim.setDuration(75);
            // Each frame writes the length and redraws. When a frame reports exactly the end
            // value, a 75ms scale-down starts from there back to the original length.
            scaleUpAnim.addUpdateListener(valueAnimator -> {
                tickLengths[index] = (float) valueAnimator.getAnimatedValue();
                invalidate();
                if (tickLengths[index] == selectedTickLength) {
                    ValueAnimator scaleDownAnim = ValueAnimator.ofFloat(selectedTickLength, originalTickLength);
                    scaleDownAnim.setDuration(75);
                    scaleDownAnim.addUpdateListener(animation -> {
                        tickLengths[index] = (float) animation.getAnimatedValue();
                        invalidate();
                    });
                    scaleDownAnim.start();
                }
            });
            scaleUpAnim.start();
        }
    }

    /**
     * Once a selection exists, draws a small glowing dot 4dp inside innerRadius on the selected
     * slot's angle.
     */
    private void drawSelectedDot(Canvas canvas) {
        if (selectedIndex != null) {
            double selectedRadius = innerRadius - DimensionHelper.dpToPx(4);
            float x = (float) (centerX + selectedRadius * Math.cos(angleStep * selectedIndex + (float) (Math.PI * 3 / 2)));
            float y = (float) (centerY + selectedRadius * Math.sin(angleStep * selectedIndex + (float) (Math.PI * 3 / 2)));
            canvas.drawCircle(x, y, DimensionHelper.dpToPx(2), handlePaint);
        }
    }

    /**
     * Centres the bitmap on the slot's point at the given radius. For the wake and sleep icons,
     * matched by identity against the fields, it also stores the icon's top-centre and notifies
     * handlePosListener only when that point changed, so redraws at the same place stay silent.
     */
    private void drawHandleIcon(Canvas canvas, Bitmap bitmap, int index, double radius) {
        float x = (float) (centerX + radius * Math.cos(angleStep * index + (float) (Math.PI * 3 / 2))) - (bitmap.getWidth() / 2);
        float y = (float) (centerY + radius * Math.sin(angleStep * index + (float) (Math.PI * 3 / 2))) - (bitmap.getHeight() / 2);

        if (bitmap == wakeIcon) {
            float handleX = x + (wakeIcon.getWidth() / 2);
            if (awakeHandlePos[0] != handleX || awakeHandlePos[1] != y) {
                awakeHandlePos[0] = handleX;
                awakeHandlePos[1] = y;
                if (handlePosListener != null) {
                    handlePosListener.onHandlePosChange();
                }
            }
        } else if (bitmap == sleepIcon) {
            float handleX = x + (sleepIcon.getWidth() / 2);
            if (bedHandlePos[0] != handleX || bedHandlePos[1] != y) {
                bedHandlePos[0] = handleX;
                bedHandlePos[1] = y;
                if (handlePosListener != null) {
                    handlePosListener.onHandlePosChange();
                }
            }
        }
        canvas.drawBitmap(bitmap, x, y, null);
    }

    /**
     * Draws one radial tick per slot, running outward from innerRadius by its tickLengths entry
     * with that slot's stroke width. Empty slots use a fixed colour instead of their label.
     */
    private void drawTicks(Canvas canvas) {
        for (int n = 0; n < intensities.length; n++) {
            tickPaint.setStrokeWidth(strokeWidths[n]);
            int color = intensities[n] == null ? Color.parseColor("#4DFFFFFF") : Color.parseColor(colors[n]);
            tickPaint.setColor(color);
            canvas.drawLine(
                    (float) (centerX + innerRadius * Math.cos(angleStep * n + (float) (Math.PI * 3 / 2))),
                    (float) (centerY + innerRadius * Math.sin(angleStep * n + (float) (Math.PI * 3 / 2))),
                    (float) (centerX + (innerRadius + tickLengths[n]) * Math.cos(angleStep * n + (float) (Math.PI * 3 / 2))),
                    (float) (centerY + (innerRadius + tickLengths[n]) * Math.sin(angleStep * n + (float) (Math.PI * 3 / 2))),
                    tickPaint
            );
            // Restores the 1dp stroke after the selected tick; the next iteration sets its own
            // width anyway.
            if (selectedIndex != null && n == selectedIndex) {
                tickPaint.setStrokeWidth(DimensionHelper.dpToPx(1));
            }
        }
    }

    /**
     * Draws the dashed wake and sleep lines with their icons, then three bands on the ring:
     * morning after wake, night before sleep, and day between them. Canvas arc angles run
     * clockwise from the right in degrees, so each start adds 270 to turn the top-based slot angle
     * into that frame.
     */
    private void drawSleepSegments(Canvas canvas) {
        float inset = DimensionHelper.dpToPx(2);
        double sleepRadius = innerRadius + inset;
        // With a 750px canvas, the icons sit 336px from the centre, and the dashed line runs from
        // 2dp outside innerRadius to 14dp short of the icons.
        double handleIconRadius = canvas.getWidth() * 0.448;
        double wakeSleepIconInset = DimensionHelper.dpToPx(14);
        double sleepHandleRadius = handleIconRadius - wakeSleepIconInset;

        int wakeArc = 0;
        if (wakeIndex != null) {
            // While dragging, the line and icon follow the dragged slot, but drawIconAt records no
            // handle position, so the stored position stays at the committed slot.
            if (draggedWakeIndex != null) {
                drawRadialLine(canvas, dashPaint, draggedWakeIndex, sleepRadius, sleepHandleRadius);
                drawIconAt(canvas, wakeIcon, draggedWakeIndex, handleIconRadius);
            } else {
                drawRadialLine(canvas, dashPaint, wakeIndex, sleepRadius, sleepHandleRadius);
                drawHandleIcon(canvas, wakeIcon, wakeIndex, handleIconRadius);
            }
            // The hit box is computed from wakeIndex rather than from the dragged slot, so the
            // release test in handleTouch checks the icon's committed place.
            int x = (int) (centerX + handleIconRadius * Math.cos(angleStep * wakeIndex + (float) (Math.PI * 3 / 2))) - (wakeIcon.getWidth() / 2);
            int y = (int) (centerY + handleIconRadius * Math.sin(angleStep * wakeIndex + (float) (Math.PI * 3 / 2))) - (wakeIcon.getHeight() / 2);
            wakeIconPos = new Point(x, y);

            float percentage = 0.1f;
            Point center = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2);
            // The morning band takes the outer 10% of the ring; with a 750px canvas it spans
            // radius 274 to 290.
            int bandInnerRadius = (int) (outerRadius - (ringWidth / 100 * (percentage * 100)));
            int bandOuterRadius = (int) outerRadius;
            // Integer degrees for the wake slot: wakeIndex 42 gives 42 × 360 / 144 = 105, plus 270
            // makes 375, which wraps to 15.
            int startAngle = ((wakeIndex * 360 / 144) + 270) % 360;
            // 45 degrees equals 18 slots, or three hours. wakeArc keeps this value so the day band
            // starts where this band ends.
            int sweepAngle = 45;
            RectF ovalOuter = new RectF(center.x - bandOuterRadius, center.y - bandOuterRadius, center.x + bandOuterRadius, center.y + bandOuterRadius);
            RectF ovalInner = new RectF(center.x - bandInnerRadius, center.y - bandInnerRadius, center.x + bandInnerRadius, center.y + bandInnerRadius);
            Path path = new Path();
            path.arcTo(ovalOuter, startAngle, sweepAngle);
            // Draws the outer arc forward and the inner arc backward, then closes the path,
            // producing a filled ring segment.
            path.arcTo(ovalInner, startAngle + sweepAngle, -sweepAngle);
            path.close();
            Paint arcPaint = new Paint();
            arcPaint.setColor(morningColor);
            canvas.drawPath(path, arcPaint);
            wakeArc = sweepAngle;
        }

        int sleepAngle = 0;
        if (sleepIndex != null) {
            if (draggedSleepIndex != null) {
                drawRadialLine(canvas, dashPaint, draggedSleepIndex, sleepRadius, sleepHandleRadius);
                drawIconAt(canvas, sleepIcon, draggedSleepIndex, handleIconRadius);
            } else {
                drawRadialLine(canvas, dashPaint, sleepIndex, sleepRadius, sleepHandleRadius);
                drawHandleIcon(canvas, sleepIcon, sleepIndex, handleIconRadius);
            }


            int x = (int) (centerX + handleIconRadius * Math.cos(angleStep * sleepIndex + (float) (Math.PI * 3 / 2))) - (sleepIcon.getWidth() / 2);
            int y = (int) (centerY + handleIconRadius * Math.sin(angleStep * sleepIndex + (float) (Math.PI * 3 / 2))) - (sleepIcon.getHeight() / 2);
            sleepIconPos = new Point(x, y);

            double percentageSleepStart = 0.2;
            Point center = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2);
            // The night band covers the inner 20% of the ring, starting at innerRadius. Here
            // bandOuterRadius is the larger radius.
            int bandOuterRadius = (int) (innerRadius + ringWidth * percentageSleepStart);
            int bandInnerRadius = (int) innerRadius;
            // The night arc ends at the sleep handle
            int startAngle = ((sleepIndex * 360 / 144) + 270) % 360 - 37;
            // The band covers the 37 degrees before the sleep angle. The start can be negative:
            // sleepIndex 40 gives (100 + 270) % 360 - 37 = -27, which Canvas measures
            // counterclockwise from the right.
            int sweepAngle = 37;
            RectF ovalOuter = new RectF(center.x - bandOuterRadius, center.y - bandOuterRadius, center.x + bandOuterRadius, center.y + bandOuterRadius);
            RectF ovalInner = new RectF(center.x - bandInnerRadius, center.y - bandInnerRadius, center.x + bandInnerRadius, center.y + bandInnerRadius);
            Path path = new Path();
            path.arcTo(ovalOuter, startAngle, sweepAngle);
            path.arcTo(ovalInner, startAngle + sweepAngle, -sweepAngle);
            path.close();
            Paint arcPaint = new Paint();
            arcPaint.setColor(nightColor);
            canvas.drawPath(path, arcPaint);
            // sleepAngle holds the night band's start, not the sleep slot's angle, so the day band
            // stops where the night band begins.
            sleepAngle = startAngle;

        }

        // Fill day arc
        if (wakeIndex != null && sleepIndex != null) {
            Point center = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2);
            int startAngle = ((wakeIndex * 360 / 144) + 270) % 360;
            // The day band takes the outer 30% of the ring, sharing radii with the morning band
            // but not its angles.
            int bandInnerRadius = (int) (outerRadius - (ringWidth / 100 * (30)));
            int bandOuterRadius = (int) outerRadius;
            // Sweeps from the end of the morning band to the start of the night band, wrapping
            // past 360 when needed. With wakeIndex 42 and sleepIndex 132, the start is 15 + 45 =
            // 60 and sleepAngle is 240 - 37 = 203, so the sweep is 143. If sleepAngle were 30, the
            // sweep would be 30 + 360 - 60 = 330.
            int sweepAngle = startAngle + wakeArc <= sleepAngle ? sleepAngle - (startAngle + wakeArc) : sleepAngle + (360 - (startAngle + wakeArc));
            RectF ovalOuter = new RectF(center.x - bandOuterRadius, center.y - bandOuterRadius, center.x + bandOuterRadius, center.y + bandOuterRadius);
            RectF ovalInner = new RectF(center.x - bandInnerRadius, center.y - bandInnerRadius, center.x + bandInnerRadius, center.y + bandInnerRadius);
            Path path = new Path();
            path.arcTo(ovalOuter, startAngle + wakeArc, sweepAngle);
            path.arcTo(ovalInner, startAngle + wakeArc + sweepAngle, -sweepAngle);
            path.close();
            Paint arcPaint = new Paint();
            arcPaint.setColor(dayColor);
            canvas.drawPath(path, arcPaint);
        }
    }

    /**
     * Strokes one straight segment along a slot's angle between two radii; its radius parameters
     * shadow the fields of the same name.
     */
    private void drawRadialLine(Canvas canvas, Paint paint, int index, double innerRadius, double outerRadius) {
        Path path = new Path();
        path.moveTo(
                (float) (centerX + innerRadius * Math.cos(angleStep * index + (float) (Math.PI * 3 / 2))),
                (float) (centerY + innerRadius * Math.sin(angleStep * index + (float) (Math.PI * 3 / 2)))
        );
        path.lineTo(
                (float) (centerX + outerRadius * Math.cos(angleStep * index + (float) (Math.PI * 3 / 2))),
                (float) (centerY + outerRadius * Math.sin(angleStep * index + (float) (Math.PI * 3 / 2)))
        );
        canvas.drawPath(path, paint);
    }

    /**
     * Centres a bitmap on the slot point with no paint and, unlike drawHandleIcon, records
     * nothing.
     */
    private void drawIconAt(Canvas canvas, Bitmap bitmap, int index, double radius) {
        drawBitmapAt(canvas, bitmap, null, index, radius);
    }

    /**
     * Places the bitmap's centre on the slot's point at the given radius, drawing through the
     * given paint.
     */
    private void drawBitmapAt(Canvas canvas, Bitmap bitmap, Paint paint, int index, double radius) {
        float x = (float) (centerX + radius * Math.cos(angleStep * index + (float) (Math.PI * 3 / 2))) - (bitmap.getWidth() / 2);
        float y = (float) (centerY + radius * Math.sin(angleStep * index + (float) (Math.PI * 3 / 2))) - (bitmap.getHeight() / 2);
        canvas.drawBitmap(bitmap, x, y, paint);
    }

    /**
     * Positions text at a slot point, shifting its anchor by fractions of the text's measured
     * bounds that change with the slot's quarter of the dial.
     */
    private void drawLabelAt(Canvas canvas, String text, int index, Paint paint, double radius) {
        // Offset angle so that 12 is at the top rather than East
        int offsetIndex = (index + (144 / 4)) % 144;

        // Quarter circles
        float alignmentOff = (offsetIndex % (144 / 2)) / (float) (144 / 2);
        // Fraction through the current half of the day, 0 at slots 0 and 72 and rising toward 1
        // just before them; it drives the vertical shift.
        float alignmentDownUp = (index % (144 / 2)) / (float) (144 / 2);

        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);

        // Fix the width and height of the X and Y axes depending on the quarter circle
        int xShift, yShift;

        // Slots 36 to 107 shift left by alignmentOff of the text width; the rest shift by 1 -
        // alignmentOff. Slot 36 gives 0, so the text starts at the point. Slots 0 and 72 give half
        // the width, so the text is centred. Slot 108 gives the full width, so the text ends at
        // the point.
        if (index >= (144 / 4) && index < (3 * (144 / 4))) {
            xShift = (int) (rect.width() * alignmentOff);
        } else {
            xShift = (int) (rect.width() * (alignmentOff != 0 ? (1 - alignmentOff) : 1));
        }

        // The baseline drops by alignmentDownUp of the text height on slots 1 to 72, and by 1 -
        // alignmentDownUp elsewhere. Slots 0 and 72 both get the full height; slots 36 and 108 get
        // half of it.
        if (index > 0 && index <= 144 / 2) {
            yShift = (int) (rect.height() * (alignmentDownUp != 0 ? alignmentDownUp : 1));
        } else {
            yShift = (int) (rect.height() * (1 - alignmentDownUp));
        }

        float x = (float) (centerX + radius * Math.cos(angleStep * index + (float) (Math.PI * 3 / 2)) - xShift);
        float y = (float) (centerY + radius * Math.sin(angleStep * index + (float) (Math.PI * 3 / 2)) + yShift);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Labels the wake and sleep slots with times offset from them, both on a radius of 0.4107 of
     * the width. The sleep label sits 15 slots before the sleep slot; the wake label sits 18 slots
     * after the wake slot, at the morning band's far end.
     */
    private void drawLabels(Canvas canvas) {
        if (sleepIndex != null) {
            // -2.5 hours, wrapped into the day: a 00:30 bedtime gives 22:00.
            int sleepMinutes = (int) (SleepTimePrefs.slotIndexToMinutes(sleepIndex) - 150f + 1440) % 1440;
            int hours = sleepMinutes / 60;
            int minutes = sleepMinutes % 60;
            String sleepStr = String.format(Locale.getDefault(), "%02d", hours) + ":" + String.format(Locale.getDefault(), "%02d", minutes);
            drawLabelAt(canvas, sleepStr, sleepIndex - 15, textPaint, (canvas.getWidth() * 0.4106666666666667));
        }

        if (wakeIndex != null) {
            // Wrapped at 1440 minutes: if the wake slot gives 1320 minutes, 1320 + 180 = 1500
            // wraps to 60, and the label reads 01:00.
            int wakeMinutes = (int) (SleepTimePrefs.slotIndexToMinutes(wakeIndex) + 180f) % 1440; // +3 hours
            int hours = wakeMinutes / 60;
            int minutes = wakeMinutes % 60;
            String wakeStr = String.format(Locale.getDefault(), "%02d", hours) + ":" + String.format(Locale.getDefault(), "%02d", minutes);
            drawLabelAt(canvas, wakeStr, wakeIndex + 18, textPaint, (canvas.getWidth() * 0.4106666666666667));
        }
    }

    /**
     * Drops the dragged slots so the icons return to wakeIndex and sleepIndex, then redraws.
     */
    public void clearDragState() {
        draggedWakeIndex = null;
        draggedSleepIndex = null;
        invalidate();
    }

    /**
     * Stores the listener and clears sunrise, sunset and any drag, then copies the schedule's 144
     * slots into the per-slot arrays and derives the wake, sleep, sunrise and sunset slots. A null
     * schedule, null slots or a slot count other than 144 returns before redrawing. In those cases
     * wakeIndex, sleepIndex and the slot arrays keep the previous schedule's values, while sunrise
     * and sunset are already cleared.
     */
    public void setSchedule(Schedule schedule, ScheduleListener scheduleListener) {
        this.scheduleListener = scheduleListener;

        sunriseIndex = null;
        sunsetIndex = null;

        draggedWakeIndex = null;
        draggedSleepIndex = null;

        if (schedule != null) {
            if (schedule.getSlots() == null) {
                return;
            }
            Schedule.Slot[] slots = schedule.getSlots();
            if (slots.length != 144) {
                Log.e("CircleDayView", "Unexpected number of intervals for CircleDayView: " + slots.length);
                return;
            }
            // Populate the intensity circular plot
            for (int n = 0; n < 144; n++) {
                // A null slot becomes an empty tick; otherwise the slot's index is the intensity
                // percentage, and its label is the colour string.
                intensities[n] = slots[n] == null ? null : slots[n].getIndex();
                colors[n] = slots[n] == null ? null : slots[n].getLabel();
                // Before the first measure viewWidth is 0, so every tick is 1px here.
                tickLengths[n] = Math.max(1, slots[n] == null ? 1 : (float) (viewWidth * 0.21333333333333335 * intensities[n] / 100.0));
            }

            // Sunrise and sunset are set only when the schedule has those times; otherwise they
            // stay cleared, and nothing is drawn for them.
            if (schedule.getStart() != null) {
                // The local minute of the day divided by ten gives the time-of-day slot: 07:30 is
                // minute 450, slot 45.
                sunriseIndex = DateHelper.getMinuteOfDay(schedule.getStart().getTime()) / 10;
            }
            if (schedule.getEnd() != null) {
                sunsetIndex = DateHelper.getMinuteOfDay(schedule.getEnd().getTime()) / 10;
            }

            // Seconds are turned into milliseconds and divided by the 600000ms of one slot: 25200
            // seconds gives 25200000 / 600000 = slot 42.
            wakeIndex = (int) Math.floor((schedule.getMorningSeconds() * 1000) / 600000L);
            sleepIndex = (int) Math.floor((schedule.getNightSeconds() * 1000) / 600000L);
            invalidate();
        }
    }

    /**
     * Tests the event point against the bitmap's rectangle at the given top-left corner, edges
     * included. A null corner, as before the icon's first draw, never hits.
     */
    private boolean hitTest(MotionEvent motionEvent, Bitmap bitmap, Point bitmapPosition) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();

        if (bitmapPosition != null && x >= bitmapPosition.x && x <= bitmapPosition.x + bitmap.getWidth()
                && y >= bitmapPosition.y && y <= bitmapPosition.y + bitmap.getHeight()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles events passed in by its caller; this view does not override onTouchEvent. It claims
     * a gesture by returning true only when ACTION_DOWN lands on an icon, and it consumes later
     * events only while a drag target is set.
     */
    public boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            // Each new gesture forgets the previous target and dragged slots. The wake icon wins
            // when both hit boxes contain the point.
            case MotionEvent.ACTION_DOWN:
                dragTarget = null;
                draggedWakeIndex = null;
                draggedSleepIndex = null;
                if (hitTest(event, wakeIcon, wakeIconPos)) {
                    dragTarget = DragTarget.WAKE_ICON;
                } else if (hitTest(event, sleepIcon, sleepIconPos)) {
                    dragTarget = DragTarget.SLEEP_ICON;
                } else {
                    break;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragTarget != null) {
                    int midX = getWidth() / 2;
                    int midY = getHeight() / 2;
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Angle of the touch about the view centre, normalised to 0 to 2π, with 0 at
                    // the right and growing clockwise on screen.
                    double angle = Math.atan2(y - midY, x - midX);
                    if (angle < 0) {
                        angle += 2 * Math.PI;
                    }
                    // Rotate so that the top of the circle is zero
                    angle += 1.570796314870016;
                    // After the quarter-turn, the top of the dial is zero. A touch straight below
                    // the centre starts at about π/2 and ends near π, so progress is about 0.5 and
                    // the slot is about 72.
                    if (angle > 2 * Math.PI) {
                        angle -= 2 * Math.PI;
                    }
                    double progress = angle / (2 * Math.PI);
                    switch (dragTarget) {
                        case WAKE_ICON:
                            // The slot is the fraction of a turn times 144, truncated.
                            // scheduleListener must already be set through setSchedule.
                            draggedWakeIndex = (int) (progress * 144.0);
                            scheduleListener.onWakeDragged(draggedWakeIndex);
                            break;
                        case SLEEP_ICON:
                            draggedSleepIndex = (int) (progress * 144.0);
                            scheduleListener.onSleepDragged(draggedSleepIndex);
                            break;
                        default:
                            break;
                    }
                    invalidate();
                    return true;
                }
                break;
            // On release, a dialog opens only when the icon is released over its own hit box and
            // the dragged slot equals the stored one. A drag that ends on another slot reports it
            // through the tapped callback. A gesture with no ACTION_MOVE leaves the dragged slot
            // null, so neither branch runs.
            case MotionEvent.ACTION_UP:
                if (dragTarget != null) {
                    if (DragTarget.WAKE_ICON.equals(dragTarget)) {
                        if (hitTest(event, wakeIcon, wakeIconPos) && wakeIndex.equals(draggedWakeIndex)) {
                            // The context is cast to Activity, so the view must be hosted in one.
                            DialogLauncher.showDialog((Activity) getContext(), R.string.day_wake_icon_dialog_title, R.string.day_wake_icon_dialog_message, R.string.day_wake_icon_dialog_button);
                        } else if (draggedWakeIndex != null && !wakeIndex.equals(draggedWakeIndex)) {
                            scheduleListener.onWakeTapped(draggedWakeIndex);
                        }
                    }
                    if (DragTarget.SLEEP_ICON.equals(dragTarget)) {
                        if (hitTest(event, sleepIcon, sleepIconPos) && sleepIndex.equals(draggedSleepIndex)) {
                            DialogLauncher.showDialog((Activity) getContext(), R.string.day_sleep_icon_dialog_title, R.string.day_sleep_icon_dialog_message, R.string.day_sleep_icon_dialog_button);
                            return true;
                        }
                        if (draggedSleepIndex != null && !sleepIndex.equals(draggedSleepIndex)) {
                            scheduleListener.onSleepTapped(draggedSleepIndex);
                        }
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns the live internal array, updated in place whenever drawing moves the wake icon: [0]
     * is the icon's centre x and [1] its top y.
     */
    public float[] getAwakeHandlePos() {
        return awakeHandlePos;
    }

    /**
     * Same as getAwakeHandlePos, for the sleep icon.
     */
    public float[] getBedHandlePos() {
        return bedHandlePos;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Geometry is derived from the canvas width on every frame, so the radius fields hold real
        // values only after a draw, and the drawing helpers read them from here.
        innerRadius = canvas.getWidth() * 0.17333333333333334;
        outerRadius = innerRadius + canvas.getWidth() * 0.21333333333333335;
        ringWidth = (outerRadius - innerRadius);
        centerX = canvas.getWidth() / 2;
        centerY = canvas.getHeight() / 2;

        // Order sets the layering: bands and handles first, then sunrise and sunset, ticks and the
        // selection dot, with the labels on top.
        drawSleepSegments(canvas);
        drawSunriseSunset(canvas);
        drawTicks(canvas);
        drawSelectedDot(canvas);
        drawLabels(canvas);
    }

    /**
     * Dashed lines run from 2dp outside innerRadius to a third of the width, with icons at 0.36 of
     * the width drawn through iconPaint. With a 750px canvas, the lines reach 250px and the icons
     * sit at 270px.
     */
    private void drawSunriseSunset(Canvas canvas) {
        float inset = DimensionHelper.dpToPx(2);
        double innerRadius = this.innerRadius + inset;
        double outerRadius = canvas.getWidth() * 0.3333333333333333;
        double iconRadius = canvas.getWidth() * 0.36;
        if (sunriseIndex != null) {
            drawRadialLine(canvas, sunrisePaint, sunriseIndex, innerRadius, outerRadius);
            drawBitmapAt(canvas, sunriseIcon, iconPaint, sunriseIndex, iconRadius);
        }
        if (sunsetIndex != null) {
            drawRadialLine(canvas, sunrisePaint, sunsetIndex, innerRadius, outerRadius);
            drawBitmapAt(canvas, sunsetIcon, iconPaint, sunsetIndex, iconRadius);
        }
    }

    /**
     * Keeps the view square at the larger measured side. Tick lengths use the measured width
     * before squaring, so a view taller than it is wide scales its ticks by its width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get the width measurement
        viewWidth = getMeasuredWidth();
        // Tick lengths scale from the width, so a schedule set before measuring gets them here.
        for (int n = 0; n < 144; n++) {
            tickLengths[n] = Math.max(1, intensities[n] == null ? 1 : (float) (viewWidth * 0.21333333333333335 * intensities[n] / 100.0));
        }
        // Get the height measurement
        int viewHeight = getMeasuredHeight();
        // Make the view square using the larger dimension
        if (viewWidth < viewHeight) {
            setMeasuredDimension(viewHeight, viewHeight);
        } else {
            setMeasuredDimension((int) viewWidth, (int) viewWidth);
        }
    }

    /**
     * Only one listener is kept: a new call replaces it, and null stops notifications.
     */
    public void setOnHandlePosChangeListener(HandlePosListener listener) {
        handlePosListener = listener;
    }

}
