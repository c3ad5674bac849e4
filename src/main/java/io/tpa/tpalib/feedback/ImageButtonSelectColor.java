/*
 * An ImageButton that draws a border icon centered over itself, plus a copy of that icon's masked
 * area tinted with the chosen draw color. setTintColor rebuilds the tinted bitmap from the icon
 * and a mask and stores a multiply filter for the color. draw() then layers the plain icon and the
 * tinted bitmap on top of the normal button rendering.
 */
package io.tpa.tpalib.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageButton;

import io.tpa.tpalib.resources.R;

public class ImageButtonSelectColor extends ImageButton {

    /** Logging tag */
    private static final String LOG_TAG = "ImageButtonSelectColor";

    private Paint tintPaint;
    private Bitmap borderIcon;
    private Bitmap maskBitmap;
    private Bitmap tintedBitmap;

    public ImageButtonSelectColor(Context context) {
        this(context, null);
    }

    public ImageButtonSelectColor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here. tintedBitmap matches the icon's size so both can be drawn
     * at the same offset.
     */
    public ImageButtonSelectColor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_border_color_white_24dp);
        // load mask for the border
        maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_border_mask);
        // create bitmap, which will be tinted with the chosen color
        tintedBitmap = Bitmap.createBitmap(borderIcon.getWidth(), borderIcon.getHeight(), Bitmap.Config.ARGB_8888);
        // create paint for dyeing
        tintPaint = new Paint();
    }

    /**
     * Builds a bitmap holding the icon only where the mask allows, then tints it at draw time.
     */
    public void setTintColor(int color) {
        // create monochrome color filter
        ColorMatrix matrix = new ColorMatrix(new float[]{
            0,0,0,0,255,
            0,0,0,0,255,
            0,0,0,0,255,
            1,1,1,-1,0
        });
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        // DST_IN keeps the icon pixels already on the canvas only where the filtered mask has
        // alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Canvas canvas = new Canvas(tintedBitmap);
        // draw mask, make background transparent
        canvas.drawBitmap(borderIcon, 0, 0, null);
        canvas.drawBitmap(maskBitmap, 0, 0, paint);
        // MULTIPLY against the mostly white masked icon yields the chosen color there.
        tintPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Centers the icon. A 48 px wide button with a 24 px icon gives (48 - 24) >> 1 = 12.
        int left = (getWidth() - borderIcon.getWidth()) >> 1;
        int top = (getHeight() - borderIcon.getHeight()) >> 1;
        canvas.save();
        canvas.drawBitmap(borderIcon, left, top, null);
        canvas.drawBitmap(tintedBitmap, left, top, tintPaint);
        canvas.restore();
    }
}
