package uk.co.alverix.lys.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * Camera preview image of CameraView. It is sized to the inner diameter of the stimulus ring, so
 * the picture is clipped to a circle that fits inside the ring.
 */
public class PreviewImageView extends ImageView {

    private final Path clipPath = new Path();

    public PreviewImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
