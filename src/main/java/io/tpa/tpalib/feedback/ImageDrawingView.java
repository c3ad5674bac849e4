/*
 * Lets the user draw strokes over a screenshot. onTouchEvent starts a stroke with its own Paint on
 * each press and extends it on moves and on release. onDraw paints every stroke over the image,
 * and getDrawingBitmap replays the same strokes onto a copy of the bitmap given to setImageBitmap.
 */
package io.tpa.tpalib.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import io.tpa.tpalib.resources.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the screenshot and lets the user draw strokes over it, each in the colour chosen when
 * it began. Strokes are kept in view coordinates; getDrawingBitmap maps them onto the image.
 */
public class ImageDrawingView extends ImageView {

    /**
     * paths and paints are parallel lists: the Paint at index i draws the Path at index i. Every
     * add, undo and clear changes both lists together, so they keep the same length.
     */
    private final List<Path> paths = new ArrayList<Path>();
    private final List<Paint> paints = new ArrayList<Paint>();
    private Bitmap bitmap;
    private Path currentPath;
    /**
     * Until setDrawColor is called this is 0, which as an ARGB colour is fully transparent, so
     * strokes would not show.
     */
    private int drawColor;

    public ImageDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Kept because getDrawingBitmap needs the source pixels, which the ImageView does not hand
        // back.
        bitmap = bm;
    }

    public void setDrawColor(int color) {
        drawColor = color;
    }

    /** Removes the last stroke. */
    public void undo() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
            invalidate();
        }
    }

    /** Removes every stroke. */
    public void clear() {
        paths.clear();
        paints.clear();
        invalidate();
    }

    /** A new bitmap of the screenshot with the strokes drawn in; null without a screenshot. */
    public Bitmap getDrawingBitmap() {
        if (bitmap == null) {
            return null;
        }
        // The copy is mutable so the canvas can draw into it, while the shown screenshot stays
        // unmarked.
        Bitmap result = bitmap.copy(ScreenshotSaver.bitmapConfig, true);
        Canvas canvas = new Canvas(result);
        Matrix toImage = new Matrix();
        // The image matrix maps bitmap pixels to view coordinates; its inverse maps the strokes
        // back, undoing any scaling or offset the view applied to the image.
        getImageMatrix().invert(toImage);
        canvas.concat(toImage);
        drawPaths(canvas);
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPaths(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(getResources().getDimension(R.dimen.ui_draw_paint_width));
                paint.setColor(drawColor);
                currentPath = new Path();
                currentPath.moveTo(event.getX(), event.getY());
                paths.add(currentPath);
                paints.add(paint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The path is already in paths, so extending it here is enough for the next draw
                // to show the new segment.
                currentPath.lineTo(event.getX(), event.getY());
                break;
            default:
                // Other actions are not consumed, so no stroke is changed and no redraw is asked
                // for.
                return false;
        }
        invalidate();
        return true;
    }

    private void drawPaths(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }
}
